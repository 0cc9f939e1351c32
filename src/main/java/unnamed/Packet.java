/*
 * A set of PacketItems keyed by their short id, with a binary framing on each side. toBytes writes
 * the id byte 2, the type, the flags, the body length, and then an id, length and data for every
 * entry. readFrom checks the same framing and rebuilds the entries, and parseAll calls it
 * repeatedly to split a byte array into consecutive packets.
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

public final class Packet
{
	/**
	 * Holds one item per id; putting an item whose id is already present replaces the earlier one.
	 */
	private Hashtable entries = new Hashtable();
	public short type;
	public short flags;
	public PageManager loader;

	public Packet(short type)
	{
		this.type = type;
	}
	public Packet()
	{
	}
	private int computeSize()
	{
		int i = 0;
		for (Enumeration e = entries.elements(); e.hasMoreElements();)
		{
			PacketItem param = (PacketItem)e.nextElement();
			// Each entry adds 6 header bytes, 2 for the id and 4 for the length. For example,
			// entries of 3 and 10 bytes give a total of 25.
			i += param.dataLength() + 6;
		}
		return i;
	}
	public final int size()
	{
		return entries.size();
	}
	public final void put(PacketItem param)
	{
		entries.put(new Short(param.id()), param);
	}
	public final PacketItem get(short id)
	{
		return (PacketItem)entries.get(new Short(id));
	}
	public final Integer getInt(short id)
	{
		PacketItem param = get(id);
		if (param != null)
			return param.asInt();
		return null;
	}
	public final Byte getByte(short id)
	{
		PacketItem param = get(id);
		if (param != null)
			return param.asByte();
		return null;
	}
	public final Long getLong(short id)
	{
		PacketItem param = get(id);
		if (param != null)
			return param.asLong();
		return null;
	}
	public final Short getShort(short id)
	{
		PacketItem param = get(id);
		if (param != null)
			return param.asShort();
		return null;
	}
	public final byte[] getBytes(short id)
	{
		PacketItem param = get(id);
		if (param != null)
			return param.data();
		return null;
	}
	public final String getString(short id)
	{
		PacketItem param = get(id);
		if (param != null)
			return param.asString();
		return null;
	}
	public final String[] getStringArray(short id)
	{
		PacketItem param = get(id);
		if (param != null)
			return param.asStringArray();
		return null;
	}
	/**
	 * Reads packets until the buffer is used up. Empty input yields null rather than an empty
	 * array, and malformed data propagates the exception thrown by readFrom.
	 */
	public static Packet[] parseAll(byte[] input)
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(input);
		Vector packets = new Vector();
		while (bais.available() > 0)
		{
			Packet packet = new Packet();
			packet.readFrom(bais);
			packets.addElement(packet);
		}
		int count = packets.size();
		if (count != 0)
		{
			Packet pkts[] = new Packet[count];
			packets.copyInto(pkts);
			return pkts;
		}
		return null;
	}
	public final byte[] toBytes()throws IOException
	{
		// The extra 9 bytes cover the id byte (1), type (2), flags (2) and length (4), so the
		// initial capacity matches the output size exactly.
		ByteArrayOutputStream bs = new ByteArrayOutputStream(computeSize() + 9);
		DataOutputStream os = new DataOutputStream(bs);
		os.write(PKT_ID);
		os.writeShort(type);
		os.writeShort(flags);
		os.writeInt(computeSize());
		// Entries are written in Hashtable enumeration order, which is not necessarily the order
		// they were added.
		for (Enumeration e = entries.elements(); e.hasMoreElements();)
		{
			PacketItem entry = (PacketItem)e.nextElement();
			os.writeShort(entry.id());
			os.writeInt(entry.dataLength());
			byte rawBytes[] = entry.data();
			os.write(rawBytes, 0, rawBytes.length);
		}
		return bs.toByteArray();
	}
	/**
	 * Replaces any existing entries. Any failure is rethrown unchecked via sneakyThrow, so callers
	 * can receive an IOException that this method does not declare.
	 */
	public final void readFrom(InputStream input)
	{
		try
		{
			DataInputStream is = new DataInputStream(input);
			if (is.readByte() == PKT_ID)
			{
				type = is.readShort();
				flags = is.readShort();
				entries = new Hashtable();
				for (int i = is.readInt(); i > 0;)
				{
					short key = is.readShort();
					int entryLen = is.readInt();
					// Each entry, including its 6-byte header, must fit in the remaining body
					// length. For example, with 20 bytes remaining an entry length of 15 is
					// rejected because 15 is more than 14.
					if (entryLen < 0 || entryLen > i - 6)
						throw new IOException(
							(new StringBuffer("Invalid entry length:")).append(entryLen).toString());
					i -= entryLen + 6;
					byte entryData[] = readEntry(is, entryLen);
					put(new PacketItem(key, entryData));
				}
			}
			else
				throw new IOException(
					(new StringBuffer("Invalid packet id:")).append(PKT_ID).toString());
		}
		catch (Throwable throwable)
		{
			throw sneakyThrow(throwable);
		}
	}
	private static byte[] readEntry(DataInputStream is, int len) throws IOException
	{
		// Reads in chunks of at most 4096 bytes, since read can return fewer bytes than requested.
		// A negative return means the stream ended early.
		int chunk = Math.min(len, 4096);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte buf[] = new byte[chunk];
		while (len > 0)
		{
			int n = is.read(buf, 0, Math.min(len, buf.length));
			if (n < 0)
				throw new EOFException();
			out.write(buf, 0, n);
			len -= n;
		}
		return out.toByteArray();
	}
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
	{
		// Because T is erased, this cast is not checked, so the original throwable is thrown
		// without being wrapped.
		throw (T)throwable;
	}
	private static final byte PKT_ID = 2;
}
