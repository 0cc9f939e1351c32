/*
 * Checks the camera screen. The camera form first holds just the viewfinder. Capture then produces
 * a 320 by 240 JPEG and a scaled snapshot, the browser canvas comes back on show, and back returns
 * it to screen 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public final class CameraTest
{
  @Test
  public void captureShowsTheSnapshotAtThreeFifthsOfTheScreen() throws Exception
  {
    Display2 canvas = Emulator.start(false);
    Emulator.command(canvas.cameraCommand);
    Emulator.waitFor(() -> Emulator.current() == canvas.cameraForm);
    // Before capture, the form holds one item.
    assertEquals(1, canvas.cameraForm.size()); // the viewfinder
    canvas.commandAction(canvas.captureCommand, canvas.cameraForm);
    // The test waits until camera.state reaches 2 before it reads the snapshot.
    Emulator.waitFor(() -> canvas.camera.state == 2);
    Image taken = Image.createImage(canvas.camera.snapshotData, 0, canvas.camera.snapshotData.length);
    // The camera stub gives 160 by 120 when no size is asked for, so these 320 by 240 dimensions
    // come from the size that the capture requested.
    assertEquals(320, taken.getWidth());
    assertEquals(240, taken.getHeight());
    Field snapshot = VideoCapture.class.getDeclaredField("snapshot");
    snapshot.setAccessible(true);
    // Reads the private snapshot image; its width must be three fifths of the screen width, with
    // integer division.
    assertEquals(3 * Display2.screenWidth / 5, ((Image)snapshot.get(canvas.camera)).getWidth());
    Emulator.waitFor(() -> Emulator.current() == canvas);
    canvas.paint(Image.createImage(Display2.screenWidth, Display2.screenHeight).getGraphics());
    canvas.commandAction(canvas.backCommand, canvas);
    assertEquals(0, canvas.screen);
    assertSame(canvas, Emulator.current());
  }
}
