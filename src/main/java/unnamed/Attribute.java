/*
 * Pairs a short id with a raw byte payload and decodes that payload as big-endian numbers, UTF-8
 * text or NUL-separated string lists. The encoding constructors mirror the decoders, so a value
 * written with the int constructor reads back unchanged through getInteger. Static helpers serve
 * the rest of the UI: id-to-text and id-to-color lookups loaded lazily from id=value resource
 * tables and then kept, a per-id icon cache, gradient and small shape drawing, text truncation,
 * URL normalisation and a small tag-attribute parser.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Attribute
{
  /**
   * Null until the first text call, then filled once from /texts.txt; it is read and set only
   * inside the synchronized text method.
   */
  private static Hashtable texts;
  private static Hashtable colors;
  /**
   * Holds only images that loaded successfully, so an id whose image is absent is tried again on
   * every call.
   */
  private static Hashtable icons = new Hashtable();

  private short id;
  private byte[] data;

  public Attribute(short id, byte[] data)
  {
    this.id = id;
    this.data = data;
  }

  public Attribute(short id, int value)
  {
    this.id = id;
    // Big-endian, most significant byte first: 0x01020304 becomes the bytes 1, 2, 3, 4.
    this.data = new byte[] { (byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value };
  }

  public Attribute(short id, String value)
  {
    this.id = id;
    try
    {
      this.data = value.getBytes("UTF-8");
    }
    catch (Exception e)
    {
      // Used only when the UTF-8 encoding name is rejected; getString falls back the same way.
      this.data = value.getBytes();
    }
  }

  public final short getId()
  {
    return id;
  }

  public final int getLength()
  {
    return data.length;
  }

  public final byte[] getBytes()
  {
    return data;
  }

  /**
   * Folds the first size bytes in big-endian order; masking with 0xff stops negative bytes from
   * sign-extending. For data {0x01, 0x02} and size 2 the result is 0x0102 = 258. Extra bytes are
   * ignored, and a payload shorter than size throws ArrayIndexOutOfBoundsException.
   */
  private long number(int size)
  {
    long value = 0;
    for (int i = 0; i < size; i++)
      value = (value << 8) | (data[i] & 0xff);
    return value;
  }

  public final Integer getInteger()
  {
    // The cast keeps the low 32 bits, so the bytes FF FF FF FF read as -1.
    return new Integer((int)number(4));
  }

  public final Short getShort()
  {
    return new Short((short)number(2));
  }

  public final Long getLong()
  {
    return new Long(number(8));
  }

  public final Byte getByte()
  {
    return new Byte(data[0]);
  }

  public final String getString()
  {
    try
    {
      return new String(data, "UTF-8");
    }
    catch (Exception e)
    {
      return new String(data);
    }
  }

  /**
   * Splits on NUL characters. A trailing NUL adds no empty last element, but two NULs in a row add
   * an empty string: "a\0\0b\0" gives ["a", "", "b"]. An empty payload gives an empty array.
   */
  public final String[] getStringArray()
  {
    Vector parts = new Vector();
    String all = getString();
    int start = 0;
    for (int end; (end = all.indexOf('\0', start)) != -1; start = end + 1)
      parts.addElement(all.substring(start, end));
    if (start < all.length())
      parts.addElement(all.substring(start));
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }

  // reads a table of id=value lines from a resource
  private static Hashtable table(String name)
  {
    Hashtable table = new Hashtable();
    try
    {
      InputStream in = Attribute.class.getResourceAsStream(name);
      Reader reader = new InputStreamReader(in, "UTF-8");
      StringBuffer line = new StringBuffer();
      // A read of -1 also flushes the line buffer, so a last line without a newline is still
      // stored before the loop ends.
      for (int c = 0; c != -1; )
      {
        c = reader.read();
        if (c == '\n' || c == -1)
        {
          String text = line.toString();
          int split = text.indexOf('=');
          // Lines with no '=' or with '=' first are skipped. The key is trimmed but the value is
          // kept as written. A non-numeric key throws, which ends reading and keeps the entries
          // stored so far.
          if (split > 0)
            table.put(new Integer(Integer.parseInt(text.substring(0, split).trim())), text.substring(split + 1));
          line.setLength(0);
        }
        else if (c != '\r')
          line.append((char)c);
      }
      reader.close();
    }
    catch (Exception e)
    {
      // Any failure is logged without an alert and the table read so far is returned, so lookups
      // then fall back to their defaults.
      Display2.logMessage("table " + name + ": " + e, false);
    }
    return table;
  }

  public static synchronized String text(int id)
  {
    // Synchronized, so the table is loaded at most once even when several threads ask first.
    if (texts == null)
      texts = table("/texts.txt");
    Object text = texts.get(new Integer(id));
    // A missing id shows as '#' plus the id, e.g. "#999".
    return text != null ? (String)text : "#" + id;
  }

  public static synchronized int color(int id)
  {
    if (colors == null)
      colors = table("/colors.txt");
    Object color = colors.get(new Integer(id));
    // Values are hex RGB, so "FF8800" gives 0xFF8800. A missing id gives 0; a value that is not
    // hex throws to the caller.
    return color != null ? Integer.parseInt(((String)color).trim(), 16) : 0;
  }

  /**
   * Interpolates each of R, G and B linearly and drops any alpha; entry i is a + (b - a) * i / (n
   * - 1). From 0x000000 to 0x0000FF with n = 3, the blue values are 0, 127 and 255. Math.max
   * avoids dividing by zero when n is 1, which yields just from.
   */
  public static int[] gradient(int from, int to, int n)
  {
    int[] colors = new int[n];
    for (int i = 0; i < n; i++)
    {
      int rgb = 0;
      for (int shift = 16; shift >= 0; shift -= 8)
      {
        int a = (from >> shift) & 0xff;
        int b = (to >> shift) & 0xff;
        rgb |= (a + (b - a) * i / Math.max(1, n - 1)) << shift;
      }
      colors[i] = rgb;
    }
    return colors;
  }

  public static void fillBackground(Graphics g, int x, int y, int style, int w, int h, boolean b1, boolean b2)
  {
    g.setColor(color(47));
    g.fillRect(x, y, w, h);
  }

  public static void drawOverlay(Graphics g, int x, int y, int style, int w, int h)
  {
    // Resets the clip to the full screen so the frame is not cut off by a narrower clip left by
    // the page painter; w - 1 and h - 1 keep the outline inside the w by h area.
    g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
    g.setColor(color(68));
    g.drawRect(x, y, w - 1, h - 1);
  }

  public static void drawBar(Graphics g, int x1, int x2, int y1, int y2, int c1, int c2, int c3)
  {
    // Gives one color per pixel row from y1 to y2 - 1; the outline then spans x1..x2 and y1..y2.
    int[] colors = gradient(c1, c2, y2 - y1);
    for (int i = 0; i < colors.length; i++)
    {
      g.setColor(colors[i]);
      g.drawLine(x1, y1 + i, x2, y1 + i);
    }
    g.setColor(c3);
    g.drawRect(x1, y1, x2 - x1, y2 - y1);
  }

  // the icon of that id from the resources, or null
  static Image icon(int id)
  {
    Integer key = new Integer(id);
    // A failed load returns null and stores nothing.
    if (!icons.containsKey(key))
    {
      try
      {
        icons.put(key, Image.createImage("/icons/" + id + ".png"));
      }
      catch (Exception e)
      {
        return null;
      }
    }
    return (Image)icons.get(key);
  }

  public static void drawIcon(Graphics g, int id, int x, int y, int anchor)
  {
    Image image = icon(id);
    if (image != null)
      g.drawImage(image, x, y, anchor);
  }

  public static void drawUpArrow(Graphics g, int x, int y)
  {
    // Each triangle is about seven pixels wide, centred on x, with its point three pixels from y.
    g.fillTriangle(x, y - 3, x - 3, y + 1, x + 3, y + 1);
  }

  public static void drawDownArrow(Graphics g, int x, int y)
  {
    g.fillTriangle(x, y + 3, x - 3, y - 1, x + 3, y - 1);
  }

  public static void drawLeftArrow(Graphics g, boolean filled, int x, int y)
  {
    // The tip sits at x and the body reaches four pixels right; unfilled, only a four-pixel line
    // is drawn.
    if (filled)
      g.fillTriangle(x, y, x + 4, y - 3, x + 4, y + 3);
    else
      g.drawLine(x, y, x + 4, y);
  }

  public static void drawRightArrow(Graphics g, boolean filled, int x, int y)
  {
    if (filled)
      g.fillTriangle(x, y, x - 4, y - 3, x - 4, y + 3);
    else
      g.drawLine(x, y, x - 4, y);
  }

  public static String fitText(String s, int width, Graphics g)
  {
    // Null and strings that already fit are returned as they are.
    if (s == null || g.getFont().stringWidth(s) <= width)
      return s;
    int end = s.length();
    // Drops one character at a time until the prefix plus "..." fits; when nothing fits, the loop
    // stops at zero and "..." alone is returned.
    while (end > 0 && g.getFont().stringWidth(s.substring(0, end) + "...") > width)
      end--;
    return s.substring(0, end) + "...";
  }

  public static String normalizeUrl(String url)
  {
    url = url.trim();
    if (url.indexOf("://") == -1)
      url = "http://" + url;
    return url;
  }

  public static Vector parse(Reader reader)
  {
    StringBuffer all = new StringBuffer();
    try
    {
      for (int c; (c = reader.read()) != -1; )
        all.append((char)c);
    }
    catch (Exception e)
    {
      // On a read error, the text read so far is still tokenized.
      Display2.logMessage("parse: " + e, false);
    }
    return SessionThread.tokenize(all.toString());
  }

  // the attributes of a tag as name="value" strings, the tag name left out
  public static Vector parseAttributes(String tag)
  {
    Vector attributes = new Vector();
    int n = tag.length();
    // Starting at 1 skips the '<'; the loop then skips the tag name.
    int i = 1;
    while (i < n && tag.charAt(i) > ' ' && tag.charAt(i) != '>')
      i++;
    while (i < n)
    {
      // Whitespace, '/' and '>' separate attributes and are skipped.
      while (i < n && (tag.charAt(i) <= ' ' || tag.charAt(i) == '/' || tag.charAt(i) == '>'))
        i++;
      int start = i;
      while (i < n && tag.charAt(i) != '=' && tag.charAt(i) > ' ' && tag.charAt(i) != '>')
        i++;
      // Ends at the end of the tag, or at an '=' with no name before it.
      if (i == start)
        break;
      String name = tag.substring(start, i);
      String value = "";
      if (i < n && tag.charAt(i) == '=')
      {
        // Takes the character after '=', or a space when '=' is the last character, which leads to
        // the unquoted branch and an empty value.
        char quote = ++i < n ? tag.charAt(i) : ' ';
        if (quote == '"' || quote == '\'')
        {
          int end = tag.indexOf(quote, i + 1);
          if (end == -1)
            end = n;
          value = tag.substring(i + 1, end);
          i = end + 1;
        }
        else
        {
          start = i;
          while (i < n && tag.charAt(i) > ' ' && tag.charAt(i) != '>')
            i++;
          value = tag.substring(start, i);
        }
      }
      // Every attribute is stored as name="value" with the name's case kept; a name without '='
      // gets an empty value, so <img src=a.png alt> gives src="a.png" and alt="".
      attributes.addElement(name + "=\"" + value + "\"");
    }
    return attributes;
  }
}
