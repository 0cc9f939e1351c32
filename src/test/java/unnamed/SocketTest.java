/*
 * Runs the browser with its session over a socket. It checks that after the server goes away and
 * comes back the client connects again and loads pages, even when the first new connection is
 * dropped.
 */
package unnamed;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import server.SessionServer;

public final class SocketTest
{
  @Test
  public void pagesLoadOverASocketThatIsConnectedAgainAfterADrop() throws Exception
  {
    Display2 canvas = Emulator.start(true);
    Emulator.waitFor(() -> "Home".equals(canvas.pageManager.getTitle())
        && canvas.pageManager.getEntry(Emulator.site("photo.png")) != null);
    // Restarting the server breaks the client's open socket.
    Emulator.server.close();
    Emulator.server = new SessionServer(Emulator.httpPort, Emulator.socketPort, "stubs/www");
    // Waits until ClientState.liteMode is false again before pressing FIRE.
    Emulator.waitFor(() -> !ClientState.liteMode);
    Emulator.key(Canvas.FIRE);
    Emulator.waitFor(() -> "Second".equals(canvas.pageManager.getTitle()));
    Emulator.waitFor(() -> Emulator.server.fetched.contains(Emulator.site("second.html")));

    // the server drops the next connection before the session opens: it is connected again too
    Emulator.server.close();
    Emulator.waitFor(() -> !ClientState.liteMode);
    Emulator.go(Emulator.site("index.html?again"));
    try (ServerSocket dropping = new ServerSocket())
    {
      // Reuse lets this listener bind the port the closed server had just used; the 20 second
      // timeout stops a missing connection from hanging the test.
      dropping.setReuseAddress(true);
      dropping.setSoTimeout(20000);
      dropping.bind(new InetSocketAddress("127.0.0.1", Emulator.socketPort));
      Socket connection = dropping.accept();
      connection.getInputStream().read(); // the session request
      // Reads one byte of the request, then closes, so the session never opens on this connection.
      connection.close();
    }
    Emulator.server = new SessionServer(Emulator.httpPort, Emulator.socketPort, "stubs/www");
    // The page arrives only if the client connects once more to the new server.
    Emulator.waitFor(() -> Emulator.server.fetched.contains(Emulator.site("index.html?again")));
  }
}
