/*
 * Starts the session server and a headless MicroEmulator running main.Main, then gives tests
 * static handles to both. start must run first: it sets the ports, the temporary home folder and
 * the canvas, which every other helper uses. Tests drive the app by calling the canvas's
 * keyPressed and commandAction directly and poll for results with waitFor.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import main.Main;
import server.SessionServer;

// Test helper: the stand-in server on free loopback ports, then main.Main in MicroEmulator without a window
// (once per JVM: surefire gives each test class a JVM of its own).
final class Emulator
{
  /**
   * Tests replace this with a new server on the same ports after closing it.
   */
  static SessionServer server;
  static int httpPort;
  static int socketPort;
  /**
   * A temporary folder made the JVM's user.home, so the emulator's files, such as its file system
   * folder, go there.
   */
  static File home;
  static Main main;
  /**
   * The browser canvas that was first on show after start.
   */
  static Display2 canvas;

  static Display2 start(boolean socket) throws Exception
  {
    // Each port comes from freePort, which binds port 0, reads the port it got and closes that
    // socket again.
    httpPort = freePort();
    socketPort = freePort();
    server = new SessionServer(httpPort, socketPort, "stubs/www");
    home = Files.createTempDirectory("home").toFile();
    System.setProperty("user.home", home.getPath());
    // The JAD supplies the MIDlet entry and the Server-URL and Home-URL properties that main.Main
    // reads.
    File jad = new File(home, "test.jad");
    try (FileWriter out = new FileWriter(jad))
    {
      out.write("MIDlet-1: Unnamed, , main.Main\nMIDlet-Name: Unnamed\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Unnamed\n");
      // With socket set, the app reaches the server through the socket port; otherwise it uses the
      // /session/ path on the HTTP port.
      out.write("Server-URL: " + (socket ? "socket://127.0.0.1:" + socketPort : "http://127.0.0.1:" + httpPort + "/session/") + "\n");
      out.write("Home-URL: " + site("index.html") + "\n");
    }
    // Runs with an in-memory record store, the system class loader and MicroEmulator's file system
    // implementation.
    Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--impl",
        "org.microemu.cldc.file.FileSystem", "main.Main", "--propertiesjad", jad.getPath() });
    main = (Main)MIDletBridge.getCurrentMIDlet();
    waitFor(() -> current() instanceof Display2);
    canvas = (Display2)current();
    return canvas;
  }

  static String site(String path)
  {
    return "http://127.0.0.1:" + httpPort + "/" + path;
  }

  static int freePort() throws Exception
  {
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    // Polls every 50 ms and gives up with an AssertionError after 20 seconds.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      Thread.sleep(50);
    }
  }

  static Displayable current()
  {
    return Display.getDisplay(main).getCurrent();
  }

  // the text of the alert on show, or null; the alert is dismissed
  static String alert()
  {
    if (!(current() instanceof Alert))
      return null;
    String text = ((Alert)current()).getString();
    // Dismisses the alert by putting the saved canvas back on show.
    Display.getDisplay(main).setCurrent(canvas);
    return text;
  }

  static void key(int gameAction)
  {
    // Turns a game action such as FIRE into the canvas's own key code before pressing it.
    canvas.keyPressed(canvas.getKeyCode(gameAction));
  }

  // Go with a typed URL
  static void go(String url)
  {
    // Go sent from the canvas brings up the URL box; the same command sent from the box then loads
    // what was typed.
    command(canvas.goCommand);
    canvas.urlBox.setString(url);
    canvas.commandAction(canvas.goCommand, canvas.urlBox);
  }

  static void command(javax.microedition.lcdui.Command command)
  {
    // The command is sent with whatever is on show as its source.
    canvas.commandAction(command, current());
  }
}
