/*
 * Manages the current Page, a history stack of cache keys and one Hashtable caching both Pages and
 * MediaItems under keys built by makeKey. open reuses a cached page and walks its pending media
 * through loadNextPending, or creates a Page and asks the ClientState to fetch it. cachePage and
 * cacheImage store data handed in from outside. recentKeys orders keys by use, and trimRecent
 * evicts the oldest beyond 100. The thread repaints on a timer only under run's key check, and
 * otherwise waits until open notifies it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageManager extends Thread
{
  private ClientState fetcher;
  private Hashtable cache;

  private Vector recentKeys;

  public boolean cached;
  public static int sideWidth;
  public static int mainWidth;
  public static int rowHeight;
  public static int contentWidth;
  public static int contentHeight;
  public Vector prefetchUrls;
  public static int rowCount;
  public static int lineHeight;
  public static int menuHeight;
  public boolean finished;
  public Vector history;
  private Display2 display;
  public Page page;

  public final String[] getLines()
  {
    if (hasPage())
    {
      return page.getLines();
    }

    return null;
  }

  public final synchronized void reloadPage()
  {
    if (hasPage())
      page.reload();
  }

  public final synchronized void stopLoading()
  {
    if (hasPage())
      page.stop();
  }

  public final synchronized void goBack()
  {
    if (hasPage())
      page.back();
  }

  public final synchronized void goForward()
  {
    if (hasPage())
      page.forward();
  }

  public final synchronized void clearPage()
  {
    if (hasPage())
      page.clear();
  }

  public final synchronized Attribute getDocument()
  {
    if (hasPage())
    {
      return this.page.document;
    }

    return null;
  }

  public final synchronized int getProgress()
  {
    if (hasPage())
    {
      return this.page.progress();
    }
    return 1;
  }

  /**
   * Every delegating method acts only when a page exists and has finished loading; otherwise it
   * does nothing or returns a default.
   */
  private boolean hasPage()
  {
    if (this.page != null)
    {
      return this.page.loaded;
    }

    return false;
  }

  public final String getTitle()
  {
    if ((this.page == null) || (this.page.title == null))
    {
      return Attribute.text(193);
    }

    return this.page.title;
  }

  private static String makeKey(String url, String anchor)
  {
    if (anchor != null)
    {
      // With an anchor, the key is "P", the url, a space and the anchor: url "a" with anchor "b"
      // gives "Pa b". Without an anchor, the key is the bare url.
      return new StringBuffer().append("P").append(url).append(" ").append(anchor).toString();
    }

    return url;
  }

  public final void run()
  {
    while (true)
    {
      // Repaints every 500 ms only while Display2.lastKey is KEY_NUM0 and the current page is not
      // cancelled. Otherwise it blocks in wait() until open calls notify().
      if ((Display2.lastKey != Canvas.KEY_NUM0) || (this.page == null) || (this.page.cancelled))
      {
        synchronized (this)
        {
          try
          {
            wait();
          }
          catch (Exception ignored) {
          }
        }
      } else {
        try
        {
          sleep(500L);
        }
        catch (Exception ignored) {
        }
        this.display.refresh(128);
      }
    }
  }

  public final String popHistory()
  {
    synchronized (this.history)
    {
      // The first entry is never popped. With one entry, null is returned and the stack is
      // unchanged; with more, the top is dropped and the new top key returned.
      if (this.history.size() > 1)
      {
        this.history.removeElementAt(this.history.size() - 1);
        return this.history.lastElement().toString();
      }

      return null;
    }
  }

  public final synchronized void openUrl(String link)
  {
    if (hasPage())
      this.page.openLink(link);
  }

  public final boolean paint(Graphics graphics, boolean focused)
  {
    if (this.page != null)
      this.page.paint(graphics);

    return true;
  }

  private synchronized void putEntry(MediaItem item, String key)
  {
    if (this.cache.containsKey(key))
    {
      this.cache.remove(key);
    }

    this.cache.put(key, item);
    trimRecent();
  }

  private synchronized void updateRecent(String key, boolean add)
  {
    // Removes the key's first occurrence, then appends it when add is true, moving it to the
    // newest end; with add false the key is simply forgotten.
    for (int i = 0; i < this.recentKeys.size(); ++i)
    {
      if (((String)this.recentKeys.elementAt(i)).equals(key))
      {
        this.recentKeys.removeElementAt(i);
        break;
      }
    }

    if (add)
    {
      this.recentKeys.addElement(key);
    }
  }

  private synchronized void collectPrefetch()
  {
    for (int i = 0; i < this.page.lines.size(); ++i)
    {
      String line = (String)this.page.lines.elementAt(i);

      if (line.startsWith("<prefetch"))
      {
        Vector attributes = Attribute.parseAttributes(line);

        for (int j = 0; j < attributes.size(); ++j)
        {
          String attribute = (String)attributes.elementAt(j);

          // The substring skips url= plus one more character and drops the last one, so
          // url="a.png" yields a.png.
          if (attribute.toLowerCase().startsWith("url="))
            this.prefetchUrls.addElement(attribute.substring(5, attribute.length() - 1));
        }
      }
    }
  }

  private synchronized void trimRecent()
  {
    while (this.recentKeys.size() > 100)
    {
      String key = (String)this.recentKeys.firstElement();

      if (this.cache.containsKey(key))
      {
        this.cache.remove(key);
      }

      this.recentKeys.removeElementAt(0);
    }
  }

  public final synchronized void refreshPage()
  {
    if (this.page != null)
    {
      String key = makeKey(this.page.url, this.page.anchor);

      if (this.cache.containsKey(key))
      {
        this.cache.remove(key);
      }

      open(this.page.url, this.page.anchor, false, true);
    }
  }

  public final synchronized void cancelLoad()
  {
    if ((this.page != null) && (!this.page.cancelled))
    {
      // A page not yet loaded is handed to ClientState.fetchRange. A loaded page is marked
      // cancelled and complete, and its pending and prefetch lists are cleared, which also idles
      // the repaint loop in run.
      if (!this.page.loaded)
      {
        ClientState.fetchRange(this.page.url, this.page.anchor, 206, 0L, this);
      }
      else
      {
        this.page.cancelled = true;
        this.page.complete = true;
        this.page.pending.removeAllElements();
        this.prefetchUrls.removeAllElements();
      }
    }
  }

  private synchronized Page findPage(String url, String anchor, boolean checkExpiry)
  {
    String key = makeKey(url, anchor);

    if (this.cache.containsKey(key))
    {
      Page found = (Page)this.cache.get(key);

      if (checkExpiry)
      {
        // An expiry of 0 counts as already expired, so such a page is evicted and dropped from
        // recentKeys. A lookup without checkExpiry returns a cached page regardless of age.
        if ((found.expires == 0L) || (found.expires < System.currentTimeMillis()))
        {
          this.cache.remove(key);

          updateRecent(key, false);

          return null;
        }

        found.touch();
      }

      return found;
    }

    return null;
  }

  public final synchronized MediaItem getEntry(String key)
  {
    if (this.cache.containsKey(key))
    {
      MediaItem entry = (MediaItem)this.cache.get(key);

      // For media, the length field holds the expiry time. cacheImage sets it to -1 when ttl is
      // -1, which means the entry never expires.
      if ((entry.length == -1) || (entry.length > System.currentTimeMillis()))
      {
        return entry;
      }

      this.cache.remove(key);

      updateRecent(key, false);
    }

    return null;
  }

  public final synchronized boolean loadNextPending()
  {
    // Cached keys are dropped from pending and marked recent. The first uncached key is fetched
    // and removed, unless the fetcher already has 922 queued; then it stays for the next call.
    // Returns true after that one key, or false once pending is empty and the page is marked
    // complete.
    while (this.page.pending.size() > 0)
    {
      String key = this.page.pending.firstElement().toString();

      if (getEntry(key) != null)
      {
        this.page.pending.removeElement(this.page.pending.firstElement());
        updateRecent(key, true);
      }
      else
      {
        if (!this.fetcher.isQueued((short)922))
        {
          this.fetcher.fetch(key, this);
          this.page.pending.removeElement(this.page.pending.firstElement());
        }

        updateRecent(key, true);

        return true;
      }

    }

    this.page.complete = true;

    return false;
  }

  private synchronized void putPage(Page target)
  {
    String key = makeKey(target.url, target.anchor);

    if (this.cache.containsKey(key))
    {
      this.cache.remove(key);
    }

    this.cache.put(key, target);
    trimRecent();
  }

  public final synchronized void cacheImage(String key, long ttl, byte[] data)
  {
    Image image = null;

    // Null or undecodable data still caches an entry, with a null image.
    if (data != null)
      try
      {
        image = Image.createImage(data, 0, data.length);
      }
      catch (Exception e)
      {
        image = null;
      }

    long expiry = -1L;

    if (ttl != -1L)
      expiry = System.currentTimeMillis() + ttl;

    MediaItem item = new MediaItem(image, expiry);

    putEntry(item, key);
  }

  public final synchronized void cachePage(String url, String anchor, byte[] data, long ttl)
  {
    ByteArrayInputStream input = new ByteArrayInputStream(data, 0, data.length);

    Vector lines = Attribute.parse(new InputStreamReader(input));

    // Requires a current page. Data for the page on screen updates it in place; data for any other
    // key goes into a new Page that is only cached.
    if (!makeKey(url, anchor).equals(makeKey(this.page.url, this.page.anchor)))
    {
      Page loaded = new Page(this.display, this, url, null);

      loaded.expires = (System.currentTimeMillis() + ttl);

      loaded.lines = lines;

      loaded.setState(Display2.loadFlag);

      putPage(loaded);
    }
    else
    {
      this.page.expires = (System.currentTimeMillis() + ttl);

      this.page.lines = lines;

      this.page.setState(Display2.loadFlag);

      putPage(this.page);
    }

    this.display.refresh();
  }

  public final void open(String url, String anchor, boolean background, boolean checkExpiry)
  {
    // A foreground open starts a new prefetch list. A background open only checks the cache for
    // the url without an anchor, and sets cached to whether a page was found.
    if (!background)
    {
      this.prefetchUrls = new Vector();

      Page found = findPage(url, anchor, checkExpiry);

      if (found == null)
      {
        this.page = new Page(this.display, this, url, anchor);

        this.fetcher.request(1, url, anchor, null, this, 0);
      }
      else
      {
        this.page = found;

        this.display.refresh();

        collectPrefetch();

        // A false result means nothing is pending, so control passes to fetcher.prefetchNext.
        if (!loadNextPending()) this.fetcher.prefetchNext(this);
      }

      synchronized (this)
      {
        try
        {
          notify();
        }
        catch (Exception ignored)
        {
        }
      }

      String key = makeKey(url, anchor);

      // Pushes the key unless it equals the current top, so reopening the same page does not grow
      // history.
      if (this.history.size() != 0)
      {
        if (!key.equals(this.history.lastElement().toString()))
        {
          this.history.addElement(key);
        }
      }
      else
        this.history.addElement(key);
    }
    else
    {
      if (findPage(url, null, checkExpiry) == null)
      {
        this.fetcher.request(1, url, null, null, this, 0);
        this.cached = false;
      }
      else {
        this.cached = true;
      }
    }

    updateRecent(makeKey(url, anchor), true);
  }

  public PageManager(Display2 display, ClientState fetcher)
  {
    contentWidth = Display2.screenWidth - 4 - 4;
    contentHeight = Display2.screenHeight - Display2.topOffset - 4;

    lineHeight = rowHeight = Display2.font.getHeight() + 2;

    // Splits content height three fifths to two fifths: a height of 300 gives mainWidth 180 and
    // sideWidth 120. With a 14-pixel font, rows are 16 high and rowCount is (300 - 16) / 16 = 17.
    mainWidth = contentHeight / 5 * 3;

    sideWidth = contentHeight / 5 * 2;

    rowCount = (contentHeight - lineHeight) / rowHeight;

    menuHeight = 28;

    this.history = new Vector();

    this.cache = new Hashtable();

    this.recentKeys = new Vector();

    this.prefetchUrls = new Vector();

    this.display = display;
    this.fetcher = fetcher;

    start();
  }
}
