/*
 * Keeps the run flags that other classes read and a bookmark list stored in the record store named
 * bookmarks. Bookmarks are serialized PageInfo records: addBookmark writes one, listBookmarks
 * reads each back with parsePage, and deleteBookmark removes the records picked out by a MediaItem
 * used as the record filter. Every store operation closes the store in a finally block. initialize
 * opens the home page taken from the Home-URL application property.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Browser
{
  /**
   * field turns this marker back into null when records are read.
   */
  private static final String NONE = "\u00a4"; // PageInfo.serialize writes it for a null field

  public boolean running;
  /**
   * ClientState.request increments it and ClientState.end decrements it without going below zero;
   * Display2.paint shows a blinking mark while it is positive.
   */
  public int idleTicks; // requests not answered yet
  public boolean resetPending;
  private Display2 display;

  public Browser(Display2 display)
  {
    this.display = display;
  }

  public final void initialize()
  {
    display.pageManager.open(Attribute.normalizeUrl(display.midlet.getAppProperty("Home-URL")), null, false, true);
  }

  private static String field(String value)
  {
    return NONE.equals(value) ? null : value;
  }

  /**
   * The read order must match PageInfo.serialize: two ints, five UTF strings, then a count and
   * that many value/key pairs.
   */
  public static PageInfo parsePage(byte[] data) throws IOException
  {
    DataInputStream in = (DataInputStream)Display2.openStream(data)[1];
    PageInfo info = new PageInfo();
    info.pageId = in.readInt();
    info.parentId = in.readInt();
    info.url = field(in.readUTF());
    info.title = field(in.readUTF());
    info.author = field(in.readUTF());
    info.charset = field(in.readUTF());
    info.description = field(in.readUTF());
    for (int n = in.readInt(); n > 0; n--)
    {
      String value = field(in.readUTF());
      String key = in.readUTF();
      // extras stays null only when the count is zero; a pair whose value is the null marker is
      // dropped but still creates the table.
      if (info.extras == null)
        info.extras = new Hashtable();
      if (value != null)
        info.extras.put(key, value);
    }
    return info;
  }

  /**
   * Reads only the two leading ints and ignores the rest of the record.
   */
  public static PageInfo parseEntry(byte[] data) throws IOException
  {
    DataInputStream in = (DataInputStream)Display2.openStream(data)[1];
    PageInfo info = new PageInfo();
    info.pageId = in.readInt();
    info.parentId = in.readInt();
    return info;
  }

  // stores the page in the saved pages, the record's id as its pageId
  public final void addBookmark(Page page) throws Exception
  {
    // Passing true creates the store if it does not exist yet.
    RecordStore store = RecordStore.openRecordStore("bookmarks", true);
    try
    {
      PageInfo info = new PageInfo(page.url, 1, -1, 0);
      info.title = page.title;
      // The next record id is read before addRecord in the same open session, so the stored pageId
      // equals the id the record receives, and deleteBookmark can match on it.
      info.pageId = store.getNextRecordID();
      byte[] data = PageInfo.serialize(info);
      store.addRecord(data, 0, data.length);
    }
    finally
    {
      store.closeRecordStore();
    }
  }

  public final Vector listBookmarks() throws Exception
  {
    Vector pages = new Vector();
    RecordStore store = RecordStore.openRecordStore("bookmarks", true);
    try
    {
      // No comparator is given, so the list comes back in the store's enumeration order, which is
      // not guaranteed to be insertion order.
      RecordEnumeration records = store.enumerateRecords(new MediaItem(0, -1), null, false);
      while (records.hasNextElement())
        pages.addElement(parsePage(records.nextRecord()));
      records.destroy();
    }
    finally
    {
      store.closeRecordStore();
    }
    return pages;
  }

  public final void deleteBookmark(int pageId) throws Exception
  {
    RecordStore store = RecordStore.openRecordStore("bookmarks", true);
    try
    {
      RecordEnumeration records = store.enumerateRecords(new MediaItem(1, pageId), null, false);
      // Ids are collected through the enumeration, which is not kept updated, while the matching
      // records are deleted.
      while (records.hasNextElement())
        store.deleteRecord(records.nextRecordId());
      records.destroy();
    }
    finally
    {
      store.closeRecordStore();
    }
  }
}
