/*
 * Holds one page's metadata: fixed fields, an options table of integer types and an extras table
 * of free-form strings. setValue routes a field code and string to the matching field, records a
 * type when the value is null, and keeps unmatched fields in extras. serialize writes the ids,
 * five text fields and the extras into a byte array.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class PageInfo
{
  public Hashtable extras;
  public int priority;
  public byte category;
  public String keyword;
  public String url;
  public boolean hidden;
  public Hashtable options;
  public byte flags;
  public String iconUrl;
  public String mimeType;
  public String title;
  public String author;
  public int hits;
  public String description;
  public byte kind;
  public String charset;
  public int parentId;
  public int depth;
  public int version;
  public int pageId;
  public int slot;

  public PageInfo()
  {
    this.parentId = -1;
    this.pageId = -1;
    this.slot = -1;
  }

  public PageInfo(String url, int category, int parentId, int extra)
  {
    this.pageId = -1;
    this.slot = -1;
    this.version = 1;
    this.url = url;
    this.parentId = parentId;
    this.category = ((byte)category);
  }

  public PageInfo(String mimeType, int parentId, boolean flag, int extra)
  {
    this.pageId = -1;
    this.slot = -1;
    this.mimeType = mimeType;
    this.parentId = parentId;
  }

  public final void setField(int field, String value)
  {
    // Passes key 0, so any field code not matched in setValue lands in extras under "0", replacing
    // what an earlier unmatched field stored there.
    setValue(field, value, 0, 0);
  }

  public static final byte[] serialize(PageInfo info)
    throws IOException
  {
    ByteArrayOutputStream bytes = null;
    DataOutputStream out = null;
    try
    {
      bytes = new ByteArrayOutputStream();
      out = new DataOutputStream(bytes);

      out.writeInt(info.pageId);
      out.writeInt(info.parentId);

      String text;

      // A null text field is written as a fixed placeholder string, because writeUTF cannot encode
      // null.
      if (info.url != null)
      {
        text = info.url;
      }
      else
      {
        text = "¤";
      }

      out.writeUTF(text);

      if (info.title != null)
      {
        text = info.title;
      }
      else
      {
        text = "¤";
      }

      out.writeUTF(text);

      if (info.author != null)
      {
        text = info.author;
      }
      else
      {
        text = "¤";
      }

      out.writeUTF(text);

      if (info.charset != null)
      {
        text = info.charset;
      }
      else
      {
        text = "¤";
      }

      out.writeUTF(text);

      if (info.description != null)
      {
        text = info.description;
      }
      else
      {
        text = "¤";
      }

      out.writeUTF(text);

      // Extras are written as a count, then value-then-key pairs in Hashtable enumeration order;
      // with no table the count is 0.
      if (info.extras != null)
      {
        out.writeInt(info.extras.size());

        Enumeration keys = info.extras.keys();

        while (keys.hasMoreElements())
        {
          String key = (String)keys.nextElement();

          String value = (String)info.extras.get(key);

          if (value == null)
            value = "¤";

          out.writeUTF(value);
          out.writeUTF(key);
        }
      }
      else
      {
        out.writeInt(0);
      }
      out.flush();
    }
    catch (Exception e)
    {
      // Any failure while writing makes the method return null instead of throwing. This includes
      // a string too long for writeUTF's 65535-byte limit.
      if (bytes != null)
        bytes.close();
      if (out != null)
        out.close();

      return null;
    }
    finally
    {
      if (bytes != null)
        bytes.close();
      if (out != null) {
        out.close();
      }
    }

    bytes.close();
    out.close();

    return bytes.toByteArray();
  }

  public final Enumeration keys()
  {
    // Prefers options keys. Extras keys are returned only when there is no options table, and null
    // when neither table exists.
    if (this.options == null)
    {
      if (this.extras != null)
      {
        return this.extras.keys();
      }

      return null;
    }

    return this.options.keys();
  }

  public final String getString(String key)
  {
    try
    {
      if ((this.extras != null) && (this.extras.get(key) != null))
      {
        return this.extras.get(key).toString();
      }

      return null;
    }
    catch (Exception ignored) {
    }
    return null;
  }

  public final int getInt(String key)
  {
    // Also returns -1 when options is null or the value is not a decimal integer, since both
    // exceptions are caught.
    try
    {
      if (this.options.get(key) != null)
      {
        return Integer.parseInt(this.options.get(key).toString());
      }

      return -1;
    }
    catch (Exception ignored) {
    }
    return -1;
  }

  public final void adjustHits(int direction, int count)
  {
    if (direction == 0)
    {
      ++this.hits;
    }
    else
    {
      --this.hits;
    }
  }

  public final void setValue(int field, String value, int key, int type)
  {
    // A null value records a type rather than a field: the type is stored under the key in
    // options, and anything other than 1, 3 or 4 becomes 99.
    if (value == null)
    {
      if (this.options == null)
      {
        this.options = new Hashtable();
      }

      if ((type != 1) && (type != 4) && (type != 3))
      {
        type = 99;
      }

      this.options.remove(String.valueOf(key));
      this.options.put(String.valueOf(key), new Integer(type));

      return;
    }

    switch (field)
    {
    case 2:
      this.description = value;
      return;
    case 58:
      // Numeric codes go through Integer.parseInt. A non-numeric value throws
      // NumberFormatException to the caller and leaves the field unchanged.
      this.kind = ((byte)Integer.parseInt(value));
      return;
    case 70:
      this.flags = ((byte)Integer.parseInt(value));
      return;
    case 69:
      this.category = ((byte)Integer.parseInt(value));

      // The parsed int is narrowed to a byte first: "300" becomes 44, which is not 1, 3 or 4, so
      // category ends up 99.
      if ((this.category != 1) && (this.category != 4) && (this.category != 3))
      {
        this.category = 99;
        return;
      }

      return;
    case 55:
      this.mimeType = value;
      return;
    case 57:
      this.author = value;
      return;
    case 1:
      this.title = value;
      return;
    case 4:
      this.url = value;
      return;
    case 54:
      this.parentId = Integer.parseInt(value);
      return;
    case 53:
      this.pageId = Integer.parseInt(value);
      return;
    case 93:
      this.depth = Integer.parseInt(value);
      return;
    case 91:
      this.charset = value;
      return;
    case 92:
      this.priority = Integer.parseInt(value);
      return;
    }
    // A field code not listed above is kept in extras under the key argument, not under the field
    // code.
    if (this.extras == null)
    {
      this.extras = new Hashtable();
    }

    if (this.extras != null)
    {
      this.extras.remove(String.valueOf(key));
      this.extras.put(String.valueOf(key), value);
    }
  }

  public final boolean hasData()
  {
    // True when an author is set or extras holds at least one entry; no other field counts.
    if ((this.author == null) && ((this.extras == null) || (this.extras.isEmpty())))
    {
      return false;
    }

    return true;
  }
}
