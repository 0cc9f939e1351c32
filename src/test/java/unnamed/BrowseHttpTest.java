/*
 * Runs one emulator and one session server for all of its tests, so later tests see the cache and
 * history that earlier ones left behind. Each test starts from an idle browser with no alert
 * showing. It then drives the browser by key presses, typed URLs and commands, and checks three
 * things: page titles, how often the session server fetched a URL, and the alert text. Two tests
 * start their own small HTTP servers to produce a redirect and a slow answer; one closes the
 * session server to make a connection fail.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Collections;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import server.SessionServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the job's test first, on a new cache
public final class BrowseHttpTest
{
  /**
   * Shared by every test in the class; it is set once in start.
   */
  private static Display2 canvas;

  @BeforeClass
  public static void start() throws Exception
  {
    canvas = Emulator.start(false);
    // Start returns only after the home page's image has an entry in the page cache, so the first
    // test finds it loaded.
    Emulator.waitFor(() -> canvas.pageManager.getEntry(Emulator.site("photo.png")) != null);
  }

  @Before
  public void settle() throws Exception
  {
    // An earlier test may leave a load running or an alert on screen; waiting for idleTicks to
    // reach 0 and dismissing any alert gives each test the same start.
    Emulator.waitFor(() -> canvas.browser.idleTicks == 0);
    Emulator.alert();
  }

  private static int fetches(String path)
  {
    // Counts how many times the session server's fetched list holds this exact URL. For example,
    // after one prefetch and no further loads, fetches("second.html") is 1.
    return Collections.frequency(Emulator.server.fetched, Emulator.site(path));
  }

  private static void waitForTitle(String title) throws InterruptedException
  {
    Emulator.waitFor(() -> title.equals(canvas.pageManager.getTitle()) && canvas.browser.idleTicks == 0);
  }

  @Test
  public void browsesPagesLinksHistoryAndImages() throws Exception
  {
    waitForTitle("Home");
    assertNotNull(SessionThread.sessionId);
    assertNotNull(canvas.pageManager.getEntry(Emulator.site("photo.png")).frame);
    assertFalse(Emulator.server.fetched.contains(Emulator.site("photo.png"))); // straight from the web server

    Emulator.go(Emulator.site("index.html")); // cached: its prefetch page loads in the background
    // The prefetch is the only fetch of second.html so far.
    Emulator.waitFor(() -> fetches("second.html") == 1);
    Emulator.key(Canvas.DOWN);
    // One DOWN moves the focus from the second.html link to the next link; UP moves it back before
    // FIRE.
    assertEquals("missing.html", canvas.pageManager.page.link);
    Emulator.key(Canvas.UP);
    Emulator.key(Canvas.FIRE);
    waitForTitle("Second");
    // Following the link did not fetch second.html again: the page came from the prefetched copy.
    assertEquals(1, fetches("second.html"));
    // Paints the loaded page off screen only to check that drawing does not throw.
    canvas.paint(Image.createImage(Display2.screenWidth, Display2.screenHeight).getGraphics());

    Emulator.command(canvas.backCommand);
    waitForTitle("Home");
    // Back shows Home without a new fetch, while reload below must fetch index.html a second time.
    assertEquals(1, fetches("index.html"));
    Emulator.command(canvas.reloadCommand);
    Emulator.waitFor(() -> fetches("index.html") == 2);
    waitForTitle("Home");
  }

  @Test
  public void imageAnsweredWith307EndsWithThatStatusAndAnAlert() throws Exception
  {
    HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // HTML pages get a 200 page holding an image; every other path gets a 307 whose Location
    // points at the session site.
    site.createContext("/", exchange -> {
      boolean page = exchange.getRequestURI().getPath().endsWith(".html");
      byte[] body = (page ? "<title>Moved</title><img src=\"i.png\">" : "moved").getBytes();
      exchange.getResponseHeaders().set("Location", Emulator.site("logo.png"));
      exchange.sendResponseHeaders(page ? 200 : 307, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    site.start();
    String base = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
    Emulator.go(base + "p.html");
    Emulator.waitFor(() -> Emulator.current() instanceof Alert);
    // The image load ends with the 307 itself: the alert shows the status and the image URL
    // resolved against the page's base, with no jump to the Location.
    assertEquals("307 " + base + "i.png", Emulator.alert());
    site.stop(0);
  }

  @Test
  public void missingPageEndsWithItsStatusAndAnAlert() throws Exception
  {
    Emulator.go(Emulator.site("missing.html"));
    Emulator.waitFor(() -> Emulator.current() instanceof Alert);
    assertTrue(Emulator.alert().startsWith("404"));
    // The page text of a failed load begins with the status code.
    assertEquals("404", canvas.pageManager.getLines()[0]);
  }

  @Test
  public void cachedPageIsFetchedAgainWhenItsTimeRunsOut() throws Exception
  {
    Emulator.go(Emulator.site("second.html"));
    waitForTitle("Second");
    int before = fetches("second.html");
    Emulator.go(Emulator.site("index.html"));
    Emulator.go(Emulator.site("second.html"));
    waitForTitle("Second");
    // Within its expiry time, a revisited page is served from the cache and the fetch count stays
    // the same.
    assertEquals(before, fetches("second.html"));
    // Puts the current page's expiry in the past, so the next visit must fetch it again: the count
    // rises by exactly one.
    canvas.pageManager.page.expires = System.currentTimeMillis() - 1;
    Emulator.go(Emulator.site("index.html"));
    Emulator.go(Emulator.site("second.html"));
    Emulator.waitFor(() -> fetches("second.html") == before + 1);
  }

  @Test
  public void stopEndsAPageNotYetLoadedWith206AndTheActivityMarkGoesOff() throws Exception
  {
    HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    slow.createContext("/", exchange -> {
      try
      {
        // The answer is held back for three seconds, so the page is still loading when stop is
        // pressed half a second later.
        Thread.sleep(3000);
      }
      catch (InterruptedException e)
      {
      }
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    slow.start();
    Emulator.go("http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.html");
    // idleTicks is 1 right after the go, while the load runs.
    assertEquals(1, canvas.browser.idleTicks);
    Thread.sleep(500);
    Emulator.command(canvas.stopCommand);
    // Stopping a page that has not loaded yet marks it 206, and the activity count drops back to
    // 0.
    assertEquals("206", canvas.pageManager.getLines()[0]);
    assertEquals(0, canvas.browser.idleTicks);
    slow.stop(0);
  }

  @Test
  public void whenTheServerIsNotRunningTheConnectionAlertShows() throws Exception
  {
    // With the session server closed, the load cannot connect and must end in the connection
    // alert.
    Emulator.server.close();
    try
    {
      Emulator.go(Emulator.site("second.html#x"));
      Emulator.waitFor(() -> Emulator.current() instanceof Alert);
      // The alert begins with the text that Attribute.text(272) returns.
      assertTrue(Emulator.alert().startsWith(Attribute.text(272)));
      Emulator.waitFor(() -> canvas.browser.idleTicks == 0);
    }
    finally
    {
      // Starts a new session server on the same ports even if the test fails, so the tests that
      // run after it still have one.
      Emulator.server = new SessionServer(Emulator.httpPort, Emulator.socketPort, "stubs/www");
    }
  }
}
