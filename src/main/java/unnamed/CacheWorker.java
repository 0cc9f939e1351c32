package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordFilter;

/**
 * One holder type built in many shapes; each constructor fills only the fields its role needs.
 * Only the no-argument constructor creates the queue and starts the background worker thread. As a
 * RecordFilter, matches() selects records by mode.
 */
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
     * Mode 1 decodes with the legacy decoder and matches when sequence equals value. Any other
     * mode matches when parentId equals count. A record that fails to decode never matches.
     */
    public boolean matches(byte[] style)
    {
        DataRecord rec = null;
        try
        {
            if (mode != 1)
                rec = RecordCodec.decodeRecord(style);
            else
                rec = RecordCodec.decodeLegacy(style);
        }
        catch (Exception e)
        {
            rec = null;
        }
        if (mode != 1 ? (rec != null && rec.parentId == count) : (
            rec != null && rec.sequence == value))
            return true;
        return false;
    }

    /**
     * Worker loop that never returns. Items are taken first-in, first-out. Only the dequeue runs
     * under the queue lock, so enqueue() is not blocked while a record is written or a packet is
     * handled.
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
                        queue.wait();
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }
            }
            if (body != null)
            {
                // For a Packet, field 1 is read as an int code and field 2 as a long amount.
                // Objects of any other type are dequeued and dropped.
                if ((body instanceof DataRecord))
                    RecordCodec.writeRecord((DataRecord)body);
                else if ((body instanceof Packet))
                {
                    int code = ((Packet)body).getInt((short)1).intValue();
                    long howMuch = ((Packet)body).getLong((short)2).longValue();
                    Context.handle(code, howMuch);
                }
            }
            try
            {
                // The pause follows every pass, including a wake-up with nothing queued. This
                // limits draining to about five items per second.
                Thread.sleep(200L);
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Locks on this instance, not on the queue, so ready checks never wait behind queue work.
     */
    public final synchronized boolean isReady()
    {
        return ready;
    }

    /**
     * Only an instance built with the no-argument constructor has a queue. notify() wakes the
     * worker if it is waiting. Always returns true.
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
	 * The key goes to whichever field matches() compares for this mode: value for mode 1, count
	 * otherwise.
	 */
	public CacheWorker(int msgType, int userKey, boolean userView)
	{
		this.mode=msgType;
		if(msgType != 1) {
			this.count = userKey;
			return;
		}
		value = userKey;
	}

	public CacheWorker(int i, ItemData box)
	{
		count = i;
		owner = box;
	}

	CacheWorker(String userKey, String userSlot)
	{
		title = userKey;
		label = userSlot;
	}

	CacheWorker(String userSlot, boolean userView)
	{
		label = userSlot;
		ready = userView;
	}

	public CacheWorker(int userSeed, int userSlot, String name_2, String auth_2)
	{
		value = userSeed;
		title = name_2;
		label = auth_2;
	}

	public CacheWorker(String name_3, String image_2, Image page)
	{
		index = -1;
		name = name_3;
		key = image_2;
		icon = page;
	}

	/**
	 * The queue must exist before the thread starts, because run() locks on it straight away.
	 */
	public CacheWorker()
	{
		queue=new Vector();
		new Thread(this).start();
	}

	public CacheWorker(byte typeStr, byte attr, String name_4, byte attr_2, String url_2)
	{
		type = (byte)(2);
		flags = attr;
		title = name_4;
		level = attr_2;
		label = url_2;
	}

	public CacheWorker(String key1, byte type, byte style, byte attr, byte attr_2)
	{
		this.key = key1;
		this.type = type;
		this.flags = style;
		this.level = attr;
		this.code = attr_2;
	}

	CacheWorker(String name_5, String type_3, String flags_1, boolean level_1, int keypad)
	{
		this.url = name_5;
		this.label = type_3;
		// fall back to the url when no name is given
		if(flags_1!=null) this.name=flags_1; else this.name=name_5;
		this.ready = level_1;
		this.mode = keypad;
	}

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

	public CacheWorker(String titleText, int period, byte kind, int itemCount, int modeValue)
	{
		items = new Vector();
		expiry = Timing.expiryFor(period);
		title = titleText;
		count = itemCount;
		mode = modeValue;
	}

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
		type = (byte)(1);
		code = codeValue;
		key = keyText;
		name = nameText;
		url = link;
		size = sizeValue;
	}

	CacheWorker(int itemCount, int row, int modeValue)
	{
		count = -1;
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
		index = -1;
		index = slot;
	}

	public CacheWorker(PageManager manager)
	{
		count = 7;
		loader = manager;
	}
}
