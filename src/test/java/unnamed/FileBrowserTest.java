/*
 * Checks the file browser against a temporary file tree under the emulator's file system folder.
 * The tree holds a large image, a file too big to preview and a file that is not an image. open
 * moves the selection by key presses to a named entry and fires it, waiting for loading to finish
 * before and after. Private fields are read by reflection, and the Linux /proc/self/fd folder
 * shows whether a file is still held open. The methods run in name order and share one emulator,
 * so each test starts wherever the previous one left the browser.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the empty root list last
public final class FileBrowserTest
{
  private static Display2 canvas;
  private static File roots;

  @BeforeClass
  public static void start() throws Exception
  {
    canvas = Emulator.start(false);
    // Each folder under this one is a root, listed as "c/".
    roots = new File(Emulator.home, ".microemulator/filesystem");
    new File(roots, "c/pics").mkdirs();
    new File(roots, "c/empty").mkdirs();
    // 100 pixels larger than the screen both ways, so the preview can scroll in all four
    // directions.
    ImageIO.write(new BufferedImage(Display2.screenWidth + 100, Display2.screenHeight + 100, BufferedImage.TYPE_INT_RGB),
        "png", new File(roots, "c/pics/big.png"));
    // 160 KB of zeros, more than the 150 KB that the test name gives as the limit.
    Files.write(new File(roots, "c/huge.png").toPath(), new byte[160 * 1024]);
    Files.write(new File(roots, "c/bad.png").toPath(), "not an image".getBytes());
    // Opens the file browser once; the tests then work inside it.
    Emulator.command(canvas.filesCommand);
  }

  private static Object field(String name) throws Exception
  {
    Field field = FileBrowser.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(canvas.fileBrowser);
  }

  // whether this process holds the file open
  private static boolean held(File file) throws Exception
  {
    // Each entry in /proc/self/fd is a link to a file this process has open; canonical paths
    // resolve the links so that they can be compared with the file.
    try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd")))
    {
      for (Path descriptor : descriptors)
        if (file.getCanonicalPath().equals(new File(descriptor.toString()).getCanonicalPath()))
          return true;
    }
    return false;
  }

  // selects the entry of that title and opens it
  private static void open(String title) throws Exception
  {
    // loadState -1 is waited for before the entries are read and again after FIRE, so the next
    // step sees the new listing.
    Emulator.waitFor(() -> canvas.fileBrowser.loadState == -1);
    Vector entries = (Vector)field("entries");
    // Goes up to the first entry, then presses DOWN once for each entry before the one with the
    // title. For example, with the entries "...", "pics/", "big.png", reaching big.png takes two
    // presses.
    while (((Integer)field("selectedIndex")).intValue() > 0)
      Emulator.key(Canvas.UP);
    for (int i = 0; !((MediaItem)entries.elementAt(i)).title.equals(title); i++)
      Emulator.key(Canvas.DOWN);
    Emulator.key(Canvas.FIRE);
    Emulator.waitFor(() -> canvas.fileBrowser.loadState == -1);
  }

  @Test
  public void aFolderAndAPreviewScrolledFourWays() throws Exception
  {
    open("c/");
    open("pics/");
    // "..." goes up a level, so going back into pics/ checks that a folder can be left and entered
    // again.
    open("...");
    open("pics/");
    open("big.png");
    // Mode 1 is the preview, 0 the listing.
    assertEquals(1, canvas.fileBrowser.mode);
    assertNotNull(canvas.fileBrowser.previewData);
    Emulator.key(Canvas.RIGHT);
    Emulator.key(Canvas.DOWN);
    // Each arrow key scrolls the preview by 20 pixels, and the opposite key brings it back to 0.
    assertEquals(20, field("previewScrollX"));
    assertEquals(20, field("previewScrollY"));
    Emulator.key(Canvas.LEFT);
    Emulator.key(Canvas.UP);
    assertEquals(0, field("previewScrollX"));
    assertEquals(0, field("previewScrollY"));
    canvas.commandAction(canvas.backCommand, canvas);
    assertEquals(0, canvas.fileBrowser.mode);
    open("...");
    // Once the preview is left, the image file must no longer be open.
    assertFalse(held(new File(roots, "c/pics/big.png")));
  }

  @Test
  public void bFileOver150KbOrNotAnImageShowsTextInsteadOfAPreview() throws Exception
  {
    open("huge.png");
    // The oversized file gets no preview data, only the status text Attribute.text(125).
    assertNull(canvas.fileBrowser.previewData);
    assertEquals(Attribute.text(125), canvas.fileBrowser.statusText);
    canvas.commandAction(canvas.backCommand, canvas);
    open("bad.png");
    // previewData is saved while bad.png is shown and checked only after leaving, so the steps
    // after it still run.
    byte[] data = canvas.fileBrowser.previewData;
    canvas.commandAction(canvas.backCommand, canvas);
    open("...");
    assertNull(data);
  }

  @Test
  public void cAnEmptyRootListShowsTheNothingAlert() throws Exception
  {
    open("c/");
    // Moving the whole tree away and making the folder again leaves no roots to list.
    assertTrue(roots.renameTo(new File(Emulator.home, "away")) && roots.mkdirs());
    open("...");
    Emulator.key(Canvas.FIRE);
    Emulator.waitFor(() -> Emulator.current() instanceof Alert);
    // The alert shows the text Attribute.text(316).
    assertEquals(Attribute.text(316), ((Alert)Emulator.current()).getString());
    canvas.commandAction(canvas.backCommand, canvas);
    assertEquals(0, canvas.screen);
  }
}
