/*
 * Reads and writes a binary packet: a 9-byte header followed by id-tagged attributes kept in a
 * Hashtable. readFrom parses one packet and rebuilds the table through addItem, and parseAll
 * repeats that over packets stored back to back. toBytes writes the same layout, using computeSize
 * for the header's length field. The typed getters look an attribute up by id and leave the
 * conversion to it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PacketBundle
{
  private Hashtable items;
  public short packetId;
  public short flags;
  public PageManager manager;

  /**
   * Like every typed getter here, this returns null when no attribute has this id; otherwise the
   * Attribute does the conversion.
   */
  public final Integer getInteger(short id)
  {
    Attribute item = getItem(id);

    if (item != null)
    {
      return item.getInteger();
    }

    return null;
  }

  public final Short getShort(short id)
  {
    Attribute item = getItem(id);

    if (item != null)
    {
      return item.getShort();
    }

    return null;
  }

  public final byte[] getBytes(short id)
  {
    Attribute item = getItem(id);

    if (item != null)
    {
      return item.getBytes();
    }

    return null;
  }

  public final Long getLong(short id)
  {
    Attribute item = getItem(id);

    if (item != null)
    {
      return item.getLong();
    }

    return null;
  }

  public final String getString(short id)
  {
    Attribute item = getItem(id);

    if (item != null)
    {
      return item.getString();
    }

    return null;
  }

  public final String[] getStringArray(short id)
  {
    Attribute item = getItem(id);

    if (item != null)
    {
      return item.getStringArray();
    }

    return null;
  }

  public final Byte getByte(short id)
  {
    Attribute item = getItem(id);

    if (item != null)
    {
      return item.getByte();
    }

    return null;
  }

  public final byte[] toBytes()
    throws IOException
  {
    // Capacity is the item bytes plus 9 header bytes: one marker byte, two shorts and one int.
    // Items of length 3 and 10 give 6+3+6+10 = 25 payload bytes, so 34 bytes in all.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(computeSize() + 9);
    DataOutputStream out = new DataOutputStream(bytes);

    out.write(2);
    out.writeShort(this.packetId);
    out.writeShort(this.flags);
    out.writeInt(computeSize());

    // Items are written in Hashtable enumeration order, which need not match the order they were
    // added or read.
    Enumeration elements = this.items.elements();

    while (elements.hasMoreElements())
    {
      Attribute item = (Attribute)elements.nextElement();

      out.writeShort(item.getId());
      out.writeInt(item.getLength());

      byte[] data = item.getBytes();

      out.write(data, 0, data.length);
    }

    return bytes.toByteArray();
  }

  private int computeSize()
  {
    int i = 0;

    Enumeration elements = this.items.elements();

    while (elements.hasMoreElements())
    {
      Attribute item = (Attribute)elements.nextElement();

      i += 6 + item.getLength();
    }

    return i;
  }

  public final int size()
  {
    return this.items.size();
  }

  public final Attribute getItem(short id)
  {
    return (Attribute)this.items.get(new Short(id));
  }

  public final void readFrom(InputStream stream)
  {
    try
    {
      DataInputStream in = new DataInputStream(stream);

      if (in.readByte() == 2)
      {
        this.packetId = in.readShort();
        this.flags = in.readShort();
        // A fresh table drops any items already held, so the bundle reflects only the packet just
        // read.
        this.items = new Hashtable();

        int remaining = in.readInt();

        while (remaining > 0)
        {
          short id = in.readShort();
          int length = in.readInt();

          // Rejects a negative length, or one that overruns the declared total after this item's
          // 6-byte header. With 25 bytes remaining, length 3 passes and leaves 16. With only 4
          // remaining, even length 0 fails, so a short trailing fragment is an error.
          if ((length < 0) || (length > remaining - 6))
          {
            throw new IOException("Invalid item length:" + length);
          }

          remaining -= 6 + length;

          byte[] data = readItemData(in, length);

          addItem(new Attribute(id, data));
        }
      }
      else
      {
        throw new IOException("Invalid packet id:2");
      }
    }
    catch (Throwable thrown)
    {
      // Rethrows the IOException or EOFException unchanged as an unchecked throw, because this
      // method declares no checked exceptions.
      throw sneakyThrow(thrown);
    }
  }

  public static PacketBundle[] parseAll(byte[] data)
  {
    ByteArrayInputStream input = new ByteArrayInputStream(data);
    Vector bundles = new Vector();

    while (input.available() > 0)
    {
      PacketBundle bundle = new PacketBundle();

      bundle.readFrom(input);

      bundles.addElement(bundle);
    }

    int i = bundles.size();

    if (i != 0)
    {
      PacketBundle[] result = new PacketBundle[i];

      bundles.copyInto(result);

      return result;
    }

    // Empty input yields null, not an empty array.
    return null;
  }

  private static byte[] readItemData(DataInputStream in, int length)
    throws IOException
  {
    // The initial buffer is capped at 4096, so a large declared length allocates nothing up front.
    // Chunks are read until length bytes arrive; if the stream ends first, EOFException is thrown.
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
    byte[] chunk = new byte[4096];

    while (length > 0)
    {
      int count = in.read(chunk, 0, Math.min(length, chunk.length));

      if (count < 0)
        throw new EOFException();

      out.write(chunk, 0, count);
      length -= count;
    }

    return out.toByteArray();
  }

  public final void addItem(Attribute item)
  {
    this.items.put(new Short(item.getId()), item);
  }

  public PacketBundle()
  {
    this.items = new Hashtable();
  }

  public PacketBundle(short packetId)
  {
    this.items = new Hashtable();
    this.packetId = packetId;
  }

  // passes checked exceptions through a method without a throws clause
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
