/*
 * Holds one document as a vector of tokens, each a tag or a run of text, and derives from it the
 * title, link targets, image URLs still to fetch and one markup Attribute. setState scans the
 * tokens once; paint lays them out twice with the same routine, first to find where the focused
 * link sits so scroll keeps it visible, then to draw them with word wrap, cached inline images and
 * link highlighting. back and forward move the focus through links, and openLink resolves a href,
 * plays audio files directly or passes page URLs with an optional fragment to the PageManager.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Page
{
  public String url;
  public String anchor;
  public String title;
  public String link; // href of the focused link
  public Vector lines;
  public Vector pending; // image URLs still to fetch
  /**
   * Set by setState; until then paint shows only placeholder text.
   */
  public boolean loaded;
  public boolean cancelled;
  /**
   * True when setState found no images left to fetch.
   */
  public boolean complete;
  public long expires;
  public Attribute document;

  private PageManager manager;
  /**
   * hrefs as written in the document, resolved only when a link is opened.
   */
  private Vector links;
  /**
   * Index into links of the focused link.
   */
  private int focus;
  /**
   * Vertical scroll in pixels, adjusted by paint and reset by touch.
   */
  private int scroll;

  public Page(Display2 display, PageManager manager, String url, String anchor)
  {
    this.manager = manager;
    this.url = url;
    this.anchor = anchor;
    lines = new Vector();
    pending = new Vector();
    links = new Vector();
  }

  // the value of one attribute of a tag, or null
  private static String value(String tag, String name)
  {
    Vector attributes = Attribute.parseAttributes(tag);
    for (int i = 0; i < attributes.size(); i++)
    {
      String attribute = (String)attributes.elementAt(i);
      // The name matches regardless of case and the value is returned as written, so <A HREF="x">
      // with "href" gives "x".
      if (attribute.toLowerCase().startsWith(name + "=\""))
        return attribute.substring(name.length() + 2, attribute.length() - 1);
    }
    return null;
  }

  public final String resolve(String href)
  {
    if (href.indexOf("://") != -1)
      return href;
    int start = url.indexOf("://") + 3;
    int slash = url.indexOf('/', start);
    if (href.startsWith("/"))
      return (slash == -1 ? url : url.substring(0, slash)) + href;
    if (href.startsWith("#"))
      return url + href;
    return (slash == -1 ? url + "/" : url.substring(0, url.lastIndexOf('/') + 1)) + href;
  }

  public final void setState(int s)
  {
    // Ignores any value other than loadFlag. The derived data is rebuilt from nothing each time,
    // so calling it again adds no duplicates.
    if (s != Display2.loadFlag)
      return;
    StringBuffer markup = new StringBuffer();
    boolean inTitle = false;
    title = null;
    links.removeAllElements();
    pending.removeAllElements();
    for (int i = 0; i < lines.size(); i++)
    {
      String token = (String)lines.elementAt(i);
      String tag = token.toLowerCase();
      markup.append(token);
      if (tag.startsWith("<title"))
        inTitle = true;
      else if (tag.startsWith("</title"))
        inTitle = false;
      else if (inTitle)
        title = token.trim();
      else if (tag.startsWith("<a "))
      {
        String href = value(token, "href");
        if (href != null)
          links.addElement(href);
      }
      else if (tag.startsWith("<img "))
      {
        String src = value(token, "src");
        if (src != null)
          pending.addElement(resolve(src));
      }
    }
    // Every token joined in order, stored under id 2.
    document = new Attribute((short)2, markup.toString());
    focus = 0;
    // Focus goes back to the first link; link is null on a page without links.
    link = links.size() > 0 ? (String)links.elementAt(0) : null;
    loaded = true;
    complete = pending.size() == 0;
  }

  public final void paint(Graphics g)
  {
    // Clips to the content area below the title bar.
    g.setClip(0, Display2.topOffset, Display2.screenWidth, Display2.screenHeight - Display2.topOffset);
    g.setFont(Display2.font);
    if (!loaded)
    {
      g.setColor(Attribute.color(48));
      g.drawString(Attribute.text(238), Display2.screenWidth / 2, Display2.topOffset + 4, Graphics.HCENTER | Graphics.TOP);
      return;
    }
    // The first pass only measures. If focusY is 300, lineHeight 12 and contentHeight 200 with
    // scroll 0, scroll becomes 112 so the link's row ends at the bottom edge; the second pass then
    // draws with that scroll.
    int focusY = layout(g, false);
    if (focusY < scroll)
      scroll = focusY;
    else if (focusY + PageManager.lineHeight > scroll + PageManager.contentHeight)
      scroll = focusY + PageManager.lineHeight - PageManager.contentHeight;
    layout(g, true);
  }

  // places the tokens, drawing them when draw is set; returns the top of the focused link
  private int layout(Graphics g, boolean draw)
  {
    Font font = Display2.font;
    int left = 4;
    int right = left + PageManager.contentWidth;
    // Screen y of layout row 0, shifted up by scroll.
    int base = Display2.topOffset + 2 - scroll;
    // index counts <a tags, so index equal to focus marks the focused link.
    int x = left, y = 0, row = PageManager.lineHeight, focusY = 0, index = -1;
    boolean inLink = false, inTitle = false;
    for (int i = 0; i < lines.size(); i++)
    {
      String token = (String)lines.elementAt(i);
      String tag = token.toLowerCase();
      if (tag.startsWith("<title"))
        inTitle = true;
      else if (tag.startsWith("</title"))
        inTitle = false;
      else if (tag.startsWith("<a "))
      {
        inLink = true;
        if (++index == focus)
          focusY = y;
      }
      else if (tag.startsWith("</a"))
        inLink = false;
      else if (tag.startsWith("<br") || tag.startsWith("<p") || tag.startsWith("</p"))
      {
        // A new row starts at the left edge with the default height.
        x = left;
        y += row;
        row = PageManager.lineHeight;
      }
      else if (tag.startsWith("<img "))
      {
        String src = value(token, "src");
        MediaItem entry = src != null ? manager.getEntry(resolve(src)) : null;
        // An image whose frame is not cached yet takes no space until it arrives.
        if (entry != null && entry.frame != null)
        {
          Image image = entry.frame;
          // Wraps only when something is already on the row, so an item wider than the content
          // area still goes at the row start and overflows.
          if (x > left && x + image.getWidth() > right)
          {
            x = left;
            y += row;
            row = PageManager.lineHeight;
          }
          if (draw)
            g.drawImage(image, x, base + y, Graphics.LEFT | Graphics.TOP);
          x += image.getWidth() + 2;
          // The row grows to fit the tallest image plus 2 pixels.
          row = Math.max(row, image.getHeight() + 2);
        }
      }
      else if (!inTitle && !tag.startsWith("<"))
      {
        int start = 0;
        // Words end at any character up to ' '; end equal to the length acts as a final separator,
        // so the last word is placed too.
        for (int end = 0; end <= token.length(); end++)
        {
          if (end < token.length() && token.charAt(end) > ' ')
            continue;
          if (end > start)
          {
            String word = token.substring(start, end);
            int w = font.stringWidth(word);
            if (x > left && x + w > right)
            {
              x = left;
              y += row;
              row = PageManager.lineHeight;
            }
            if (draw)
            {
              // Words of the focused link get a fill in color 67 and text in 83, other link words
              // 48, plain text 84; every link word is underlined.
              boolean focused = inLink && index == focus;
              if (focused)
              {
                g.setColor(Attribute.color(67));
                g.fillRect(x - 1, base + y, w + 2, font.getHeight());
              }
              g.setColor(Attribute.color(focused ? 83 : inLink ? 48 : 84));
              g.drawString(word, x, base + y, Graphics.LEFT | Graphics.TOP);
              if (inLink)
                g.drawLine(x, base + y + font.getHeight() - 1, x + w, base + y + font.getHeight() - 1);
            }
            // Advances by the word width plus one space width.
            x += w + font.charWidth(' ');
          }
          start = end + 1;
        }
      }
    }
    return focusY;
  }

  public final void back()
  {
    // Stops at the first link, keeping link unchanged there.
    if (focus > 0)
      link = (String)links.elementAt(--focus);
  }

  public final void forward()
  {
    // Stops at the last link; with no links nothing moves.
    if (focus < links.size() - 1)
      link = (String)links.elementAt(++focus);
  }

  public final void openLink(String href)
  {
    // A null href, such as link on a page without links, does nothing.
    if (href == null)
      return;
    String target = resolve(href);
    String lower = target.toLowerCase();
    // The suffix check ignores case and runs after resolving; audio plays without leaving the
    // page.
    if (lower.endsWith(".wav") || lower.endsWith(".mid") || lower.endsWith(".mp3"))
    {
      new MediaItem(target).play();
      return;
    }
    String mark = null;
    int hash = target.indexOf('#');
    // A fragment is split off as the anchor, so "b.html#s" opens b.html at mark "s".
    if (hash != -1)
    {
      mark = target.substring(hash + 1);
      target = target.substring(0, hash);
    }
    manager.open(target, mark, false, true);
  }

  public final void reload()
  {
    manager.refreshPage();
  }

  public final void stop()
  {
    manager.cancelLoad();
  }

  public final void clear()
  {
    // title, loaded and complete are left as they were.
    lines.removeAllElements();
    pending.removeAllElements();
    links.removeAllElements();
    link = null;
  }

  public final int progress()
  {
    // The number of images still to fetch; 0 means none are pending.
    return pending.size();
  }

  public final void touch()
  {
    // Moves the view back to the top.
    scroll = 0;
  }

  public final String[] getLines()
  {
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }
}
