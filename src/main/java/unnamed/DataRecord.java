/*
 * A mutable record made of named fields plus two string-keyed tables: attributes, which holds free
 * text values, and numericAttributes, which holds Integer type codes. setAttribute takes a numeric
 * field id and either stores the value in a dedicated field or, for unknown ids, in attributes. A
 * null value instead records a type code. serialize writes the identifiers, five text fields and
 * the attributes table in a fixed binary order.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class DataRecord
{
	public String title;
	public String name;
	public int depth;
	public byte kind;
	public boolean hidden;
	public String label;
	public String description;
	public String path;
	public String tag;
	public byte status;
	public String source;
	public String author;
	/**
	 * A value of -1 means unset. CacheWorker.matches compares sequence and parentId with its
	 * filter values.
	 */
	public int sequence = -1;
	public int parentId = -1;
	public Hashtable numericAttributes;
	public int width;
	public int height;
	public Hashtable attributes;
	public byte priority;
	public int slot = -1;
	public int version;
	public DataRecord()
	{ }
	public DataRecord(String path, int parent, boolean expandable, int depth)
	{
		this.path = path;
		parentId = parent;
	}
	public DataRecord(String name,int status,int parentId, int extra)
	{
		this.version=1;
		this.name=name;
		this.parentId = parentId;
		this.status = (byte) status;
	}
	/**
	 * Passes key 0, so any id without a dedicated field is stored under "0" in attributes. For
	 * example, setField(7,"a") followed by setField(8,"b") leaves only "0" mapped to "b".
	 */
	public final void setField(int fieldId, String value)
	{
		setAttribute(fieldId, value, 0, 0);
	}

	/**
	 * numericAttributes takes precedence whenever it exists. Returns null when neither table has
	 * been created.
	 */
	public final Enumeration attributeKeys()
	{
		if (numericAttributes != null)
			return numericAttributes.keys();
		if (attributes != null)
			return attributes.keys();
		return null;
	}
	/**
	 * Layout: sequence and parentId as ints, then name, title, description, source and author as
	 * UTF strings, then the attribute count followed by a value and key pair for each attribute.
	 * Any exception, such as a string too long for writeUTF, makes the method return null.
	 */
	public static final byte[] serialize(DataRecord data) throws IOException
	{
		ByteArrayOutputStream out = null;
		DataOutputStream stream = null;
		try {
			out = new ByteArrayOutputStream();
			stream = new DataOutputStream(out);
			stream.writeInt(data.sequence);
			stream.writeInt(data.parentId);
			// A null field is written as the "¤" marker so that every string slot is present in
			// the output.
			String name = (data.name==null) ? "¤" : data.name;
			stream.writeUTF(name);
			String title = (data.title==null) ? "¤" : data.title;
			stream.writeUTF(title);
			String desc = (data.description!=null) ? data.description : "¤";
			stream.writeUTF(desc);
			String source = (data.source!=null) ? data.source : "¤";
			stream.writeUTF(source);
			String author = (data.author!=null) ? data.author : "¤";
			stream.writeUTF(author);

			if(data.attributes!=null) {
				stream.writeInt(data.attributes.size());
				for (Enumeration e = data.attributes.keys(); e.hasMoreElements();)
				{
					String key = (String)e.nextElement();
					String value = (String)data.attributes.get(key);
					String strValue = (value == null) ? "¤" : value;
					// Each attribute is written value first, then key.
					stream.writeUTF(strValue);
					stream.writeUTF(key);
				}
			} else {
				stream.writeInt(0);
			}
			stream.flush();

		} catch(Exception ignored) {
			return null;
		} finally {
			// Closing a ByteArrayOutputStream keeps its buffer, so toByteArray after the finally
			// block still returns the data.
			if(out!=null) out.close();
			if(stream!=null) stream.close();
		}
		return out.toByteArray();
	}
	/**
	 * Returns true when there is a description or at least one attribute.
	 */
	public final boolean hasContent()
	{
		if ((description == null) && ((attributes == null) || attributes.isEmpty()))
			return false;
		return true;
	}
	public final void adjustDepth(int dir, int style)
	{
		// Any nonzero dir decrements depth; zero increments it.
		if (dir != 0)
			depth--;
		else
			depth++;
	}
	/**
	 * Returns -1 when the key is absent, the value is not numeric, or the table has never been
	 * created (the resulting exception is caught).
	 */
	public final int getNumeric(String key)
	{
		try
		{
			if (numericAttributes.get(key) != null)
				return Integer.parseInt(numericAttributes.get(key).toString());
		}
		catch (Exception ex)
		{ }
		return -1;
	}
	public final String getAttribute(String key)
	{
		try
		{
			if ((attributes != null) && (attributes.get(key) != null))
				return attributes.get(key).toString();
		}
		catch (Exception ex)
		{
			return null;
		}
		return null;
	}
	/**
	 * A null value records a numeric attribute under key, with type limited to 1, 3, 4 or
	 * 99. Numeric field ids throw NumberFormatException for a non-numeric value.
	 */
	public final void setAttribute(int fieldId, String value, int key, int type)
	{
		if (value == null)
		{
			if (numericAttributes == null)
				numericAttributes = new Hashtable();
			// Unsupported codes are normalised, so type 2 is stored as 99.
			if ((type != 1) && (type != 4) && (type != 3) && (type != 99))
				type = 99;
			numericAttributes.remove(String.valueOf(key));
			numericAttributes.put(String.valueOf(key), new Integer(type));
			return;
		}
		// For the default branch the value is stored under String.valueOf(key), not under fieldId.
		// For example, setAttribute(100,"x",3,0) maps "3" to "x".
		switch (fieldId)
		{
		case 1:
			title = value;
			break;
		case 2:
			author = value;
			break;
		case 4:
			name = value;
			break;
		case 53:
			sequence = Integer.parseInt(value);
			break;
		case 54:
			parentId = Integer.parseInt(value);
			break;
		case 55:
			path = value;
			break;
		case 57:
			description = value;
			break;
		case 58:
			kind = (byte)Integer.parseInt(value);
			break;
		case 69:
			status = (byte)Integer.parseInt(value);
			// The byte cast comes before the check, so "257" becomes 1 and is kept, while "2"
			// becomes 99.
			if ((status != 1) && (status != 4) && (status != 3) && (status != 99))
			{
				status = 99;
				break;
			}
			break;
		case 70:
			// Byte casts wrap values outside -128 to 127; for example, "200" becomes -56.
			priority = (byte)Integer.parseInt(value);
			break;
		case 91:
			source = value;
			break;
		case 92:
			width = Integer.parseInt(value);
			break;
		case 93:
			height = Integer.parseInt(value);
			break;
		default:
			if (attributes == null)
				attributes = new Hashtable();
			if (attributes != null)
			{
				attributes.remove(String.valueOf(key));
				attributes.put(String.valueOf(key), value);
			}
			break;
		}
	}

}
