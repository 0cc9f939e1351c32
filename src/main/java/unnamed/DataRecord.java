package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Record whose fields are set by numeric field id through setAttribute(). Ids it does not know go
 * into the attributes table.
 */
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
	public DataRecord(String titleText,int displayMode,int depth, int val)
	{
		this.version=1;
		this.name=titleText;
		parentId = depth;
		status = (byte) displayMode;
	}
	/**
	 * Uses slot 0, so every unknown field id lands under attribute key "0".
	 */
	public final void setField(int fieldId, String value)
	{
		setAttribute(fieldId, value, 0, 0);
	}

	/**
	 * The numeric table is preferred whenever it exists, even when it is empty.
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
	 * Layout: sequence, parentId, then name, title, description, source and author as UTF strings,
	 * then the attribute count and pairs. Returns null if writing fails.
	 */
	public static final byte[] serialize(DataRecord data) throws IOException
	{
		ByteArrayOutputStream out = null;
		DataOutputStream stream = null;
		try {
			out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			stream = dos;
			dos.writeInt(data.sequence);
			dos.writeInt(data.parentId);
			// The marker written in place of null; a real value equal to it reads back the same.
			String name = (data.name==null) ? "¤" : data.name;
			dos.writeUTF(name);
			String title = (data.title==null) ? "¤" : data.title;
			dos.writeUTF(title);
			String desc = (data.description!=null) ? data.description : "¤";
			dos.writeUTF(desc);
			String source = (data.source!=null) ? data.source : "¤";
			dos.writeUTF(source);
			String author = (data.author!=null) ? data.author : "¤";
			dos.writeUTF(author);

			if(data.attributes!=null) {
				dos.writeInt(data.attributes.size());
				for (Enumeration e = data.attributes.keys(); e.hasMoreElements();)
				{
					String key = (String)e.nextElement();
					String value = (String)data.attributes.get(key);
					String strValue = (value == null) ? "¤" : value;
					// Value is written before key within each pair.
					dos.writeUTF(strValue);
					dos.writeUTF(key);
				}
			} else {
				dos.writeInt(0);
			}
			dos.flush();

		} catch(Exception ignored) {
			return null;
		} finally {
			if(out!=null) out.close();
			if(stream!=null) stream.close();
		}
		return out.toByteArray();
	}
	public final boolean hasContent()
	{
		if ((description == null) && ((attributes == null) || attributes.isEmpty()))
			return false;
		return true;
	}
	public final void adjustDepth(int dir, int style)
	{
		if (dir != 0)
			depth--;
		else
			depth++;
	}
	/**
	 * Returns -1 when the table or key is missing, or the value does not parse.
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
	 * A null value records a numeric attribute under userSlot, with userView limited to 1, 3, 4 or
	 * 99. Numeric field ids throw NumberFormatException for a non-numeric value.
	 */
	public final void setAttribute(int setListener, String value, int userSlot, int userView)
	{
		if (value == null)
		{
			if (numericAttributes == null)
				numericAttributes = new Hashtable();
			if ((userView != 1) && (userView != 4) && (userView != 3) && (userView != 99))
				userView = 99;
			numericAttributes.remove(String.valueOf(userSlot));
			numericAttributes.put(String.valueOf(userSlot), new Integer(userView));
			return;
		}
		switch (setListener)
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
			if ((status != 1) && (status != 4) && (status != 3) && (status != 99))
			{
				status = 99;
				break;
			}
			break;
		case 70:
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
				attributes.remove(String.valueOf(userSlot));
				attributes.put(String.valueOf(userSlot), value);
			}
			break;
		}
	}

}
