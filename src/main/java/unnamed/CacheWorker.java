/*
 * Holds whichever public fields the chosen constructor fills, and in its no-argument form also
 * runs a background worker over a shared queue. enqueue appends an object under the queue lock and
 * wakes the worker thread. The worker removes items one at a time and handles each outside the
 * lock: a DataRecord goes to RecordCodec.writeRecord, and a Packet's int under id 1 and long under
 * id 2 go to Context.handle. As a RecordFilter, matches decodes stored bytes according to mode and
 * compares them with count or value. ready is read and written only through methods synchronized
 * on the instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordFilter;

public final class CacheWorker implements Runnable, RecordFilter
{
    public boolean ready;

    public Image pressedIcon;
    public String name;
    public int index;
    public String key;
    public int count;
    public String url;
    public int mode;
    public String label;
    public Vector items;
    public ItemData owner;
    public int value;
    public long expiry;
    public Image icon;
    public Image thumbnail;
    public boolean remote;
    public PageManager loader;
    public Image image;
    public short size;
    public int rowIndex;
    public byte flags;
    public Vector queue;
    public AudioPlayer listener;
    public String title;
    public byte type;
    public byte code;
    public byte level;

    /**
     * In mode 1 the bytes are decoded with decodeLegacy and the record's sequence must equal
     * value. In any other mode decodeRecord is used and parentId must equal count. For example,
     * mode 0 with count 5 accepts a record whose parentId is 5.
     */
    public boolean matches(byte[] recordData)
    {
        DataRecord rec = null;
        try
        {
            if (mode != 1)
                rec = RecordCodec.decodeRecord(recordData);
            else
                rec = RecordCodec.decodeLegacy(recordData);
        }
        catch (Exception e)
        {
            // A decode failure counts as no match, so a single unreadable record is skipped
            // instead of stopping the enumeration.
            rec = null;
        }
        if (mode != 1 ? (rec != null && rec.parentId == count) : (
            rec != null && rec.sequence == value))
            return true;
        return false;
    }

    /**
     * Only the dequeue happens under the queue lock; the slow write or handle runs after the lock
     * is released, so enqueue callers are not held up by it. After a wait, body stays null and the
     * loop goes round again to pick up the new item.
     */
    public void run()
    {
        while (true)
        {
            Object body = null;
            synchronized (queue)
            {
                if (queue.size() > 0)
                {
                    body = queue.elementAt(0);
                    queue.removeElementAt(0);
                }
                else
                {
                    try
                    {
                        // wait releases the queue monitor until notify in enqueue is called; a
                        // wake-up with nothing queued just loops back here.
                        queue.wait();
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }
            }
            if (body != null)
            {
                // Objects of any other type are taken off the queue and ignored.
                if ((body instanceof DataRecord))
                    RecordCodec.writeRecord((DataRecord)body);
                else if ((body instanceof Packet))
                {
                    // The packet must carry an int under id 1 and a long under id 2.
                    int code = ((Packet)body).getInt((short)1).intValue();
                    long howMuch = ((Packet)body).getLong((short)2).longValue();
                    Context.handle(code, howMuch);
                }
            }
            try
            {
                // The 200 ms pause after every pass limits the worker to roughly five items per
                // second.
                Thread.sleep(200L);
            }
            catch (Exception ex)
            {
            }
        }
    }

    public final synchronized boolean isReady()
    {
        return ready;
    }

    /**
     * Requires queue, which only the no-argument constructor creates. Always returns true.
     */
    public boolean enqueue(Object setup)
    {
        synchronized (queue)
        {
            queue.addElement(setup);
            queue.notify();
        }
        return true;
    }

    public final synchronized void setReady(boolean state)
    {
        ready = state;
    }

	/**
	 * Sets up a record filter. In mode 1 the id goes into value, which matches compares with
	 * sequence; otherwise it goes into count, which is compared with parentId.
	 */
	public CacheWorker(int mode, int id, boolean updated)
	{
		this.mode=mode;
		if(mode != 1) {
			this.count = id;
			return;
		}
		value = id;
	}

	public CacheWorker(int type, ItemData item)
	{
		count = type;
		owner = item;
	}

	CacheWorker(String title, String label)
	{
		this.title = title;
		this.label = label;
	}

	CacheWorker(String label, boolean ready)
	{
		this.label = label;
		this.ready = ready;
	}

	public CacheWorker(int value, int slot, String title, String label)
	{
		this.value = value;
		this.title = title;
		this.label = label;
	}

	public CacheWorker(String name, String key, Image icon)
	{
		index = -1;
		this.name = name;
		this.key = key;
		this.icon = icon;
	}

	/**
	 * This is the only constructor that creates the queue, and it starts the worker thread before
	 * returning.
	 */
	public CacheWorker()
	{
		queue=new Vector();
		new Thread(this).start();
	}

	public CacheWorker(byte marker, byte flags, String title, byte level, String label)
	{
		type = 2;
		this.flags = flags;
		this.title = title;
		this.level = level;
		this.label = label;
	}

	public CacheWorker(String key, byte type, byte flags, byte level, byte code)
	{
		this.key = key;
		this.type = type;
		this.flags = flags;
		this.level = level;
		this.code = code;
	}

	CacheWorker(String url, String label, String name, boolean ready, int mode)
	{
		this.url = url;
		this.label = label;
		// fall back to the url when no name is given
		if(name!=null) this.name=name; else this.name=url;
		this.ready = ready;
		this.mode = mode;
	}

	/**
	 * key is copied from the title.
	 */
	public CacheWorker(boolean isRemote, String titleText, int slot, String link)
	{
		remote = isRemote;
		title = titleText;
		index = slot;
		url = link;
		key = title;
	}

	public CacheWorker(boolean isRemote, boolean isReady, String titleText, int slot, String link)
	{
		remote = isRemote;
		title = titleText;
		index = 6;
		url = link;
		ready = isReady;
		key = title;
	}

	/**
	 * expiry is computed from period by Timing.expiryFor, and items starts as an empty vector.
	 */
	public CacheWorker(String titleText, int period, byte kind, int itemCount, int modeValue)
	{
		items = new Vector();
		expiry = Timing.expiryFor(period);
		title = titleText;
		count = itemCount;
		mode = modeValue;
	}

	/**
	 * remote is always true and index is fixed at 12.
	 */
	public CacheWorker(boolean enabled, int slot, int itemCount, int itemValue, Vector list, boolean visible, int modeValue, String link)
	{
		remote = true;
		index = 12;
		count = itemCount;
		items = list;
		mode = modeValue;
		value = itemValue;
		url = link;
	}

	public CacheWorker(byte marker, byte codeValue, String keyText, String nameText, String link, int slot, short sizeValue)
	{
		type = 1;
		code = codeValue;
		key = keyText;
		name = nameText;
		url = link;
		size = sizeValue;
	}

	CacheWorker(int itemCount, int row, int modeValue)
	{
		count = itemCount;
		rowIndex = row;
		mode = modeValue;
	}

	public CacheWorker(int modeValue, int itemValue)
	{
		mode = modeValue;
		value = itemValue;
	}

	public CacheWorker(int modeValue, String titleText)
	{
		mode = modeValue;
		title = titleText;
	}

	public CacheWorker(Image img, long expires)
	{
		icon = img;
		expiry = expires;
	}

	public CacheWorker(String titleText, String link, long expires)
	{
		title = titleText;
		url = link;
		expiry = expires;
	}

	public CacheWorker(String labelText, String nameText, boolean isRemote)
	{
		label = labelText;
		name = nameText;
		remote = isRemote;
	}

	public CacheWorker(int slot)
	{
		index = slot;
	}

	/**
	 * count is fixed at 7.
	 */
	public CacheWorker(PageManager manager)
	{
		count = 7;
		loader = manager;
	}
}
