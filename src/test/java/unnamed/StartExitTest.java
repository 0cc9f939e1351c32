/*
 * Starts the app, paints the home page and checks one pixel's colour. It then exits and checks
 * that the MIDlet ended and that the home page was fetched through the session server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public final class StartExitTest
{
  @Test
  public void startShowsTheBrowserAndExitEndsTheMidlet() throws Exception
  {
    Display2 canvas = Emulator.start(false);
    Emulator.waitFor(() -> "Home".equals(canvas.pageManager.getTitle()));
    Image image = Image.createImage(Display2.screenWidth, Display2.screenHeight);
    canvas.paint(image.getGraphics());
    int[] pixel = new int[1];
    image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
    // The top-left pixel, with its alpha masked off, must equal Attribute.color(62).
    assertEquals(Attribute.color(62), pixel[0] & 0xffffff);
    Emulator.command(canvas.exitCommand);
    // After exit, MicroEmulator no longer reports this MIDlet as the current one.
    assertNotSame(Emulator.main, MIDletBridge.getCurrentMIDlet());
    assertTrue(Emulator.server.fetched.contains(Emulator.site("index.html")));
  }
}
