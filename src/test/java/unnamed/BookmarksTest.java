/*
 * Drives the emulated browser through its bookmarks. It bookmarks the home page, follows the
 * focused link with FIRE to the second page and bookmarks that too. It then checks that both
 * titles are listed, opens one bookmark and deletes the other. The two helpers read and select
 * rows of the bookmark list that bookmarksCommand shows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public final class BookmarksTest
{
  private static String titles(Display2 canvas)
  {
    StringBuffer titles = new StringBuffer();
    // Each title is followed by ';', so "Home;" matches a whole entry and not just the start of a
    // longer title.
    for (int i = 0; i < canvas.bookmarkList.size(); i++)
      titles.append(canvas.bookmarkList.getString(i)).append(';');
    return titles.toString();
  }

  private static void choose(Display2 canvas, String title)
  {
    // Marks every row whose text equals the title; if none matches, the selection is left as it
    // was.
    for (int i = 0; i < canvas.bookmarkList.size(); i++)
      if (canvas.bookmarkList.getString(i).equals(title))
        canvas.bookmarkList.setSelectedIndex(i, true);
  }

  @Test
  public void pagesAreSavedListedOpenedAndDeleted() throws Exception
  {
    Display2 canvas = Emulator.start(false);
    Emulator.waitFor(() -> "Home".equals(canvas.pageManager.getTitle()) && canvas.pageManager.page.loaded);
    canvas.commandAction(canvas.bookmarkCommand, canvas);
    Emulator.key(Canvas.FIRE);
    Emulator.waitFor(() -> "Second".equals(canvas.pageManager.getTitle()) && canvas.pageManager.page.loaded);
    canvas.commandAction(canvas.bookmarkCommand, canvas);

    canvas.commandAction(canvas.bookmarksCommand, canvas);
    String listed = titles(canvas);
    assertEquals(2, canvas.bookmarkList.size());
    assertEquals(true, listed.contains("Home;") && listed.contains("Second;"));
    choose(canvas, "Home");
    // Open and delete act on the selected row of the list, so choose must run first.
    canvas.commandAction(canvas.openCommand, canvas.bookmarkList);
    Emulator.waitFor(() -> "Home".equals(canvas.pageManager.getTitle()));

    canvas.commandAction(canvas.bookmarksCommand, canvas);
    choose(canvas, "Second");
    canvas.commandAction(canvas.deleteCommand, canvas.bookmarkList);
    // Only Home is left, so the list must have been rebuilt after the deletion.
    assertEquals("Home;", titles(canvas));
  }
}
