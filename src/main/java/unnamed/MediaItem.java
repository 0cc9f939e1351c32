/*
 * A multipurpose record object: its many constructors fill different subsets of the public fields,
 * and only the fields a constructor sets carry meaning for that use. It also acts as a
 * RecordFilter, selecting records whose parsed page id equals key (command 1) or whose parsed
 * parent id equals code. As a Runnable it plays a URL or in-memory data on its own thread. play
 * starts that thread and run creates and starts the player; run then clears playerThread, so
 * isIdle reports true and play can start again.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordFilter;

public final class MediaItem implements RecordFilter, Runnable  {

  /**
   * Thread started by play; volatile so that play and isIdle on other threads see run clear it.
   */
  private volatile Thread playerThread;
  /**
   * In-memory media set by the byte[] constructor; run plays it only when url is null.
   */
  private byte[] data;
  private Player player;
  public boolean selected;
  public long length;
  public String format;
  public int kind;
  public PageManager manager;
  public short flags;
  public PageManager source;
  public MediaItem nextItem;
  public byte variant;
  public Image frame;
  public int position;
  public byte attribute;
  public String title;
  public Image icon;
  public int code;
  public byte style;
  public String url;
  public Image thumbnail;
  public byte category;
  public int key;
  public Image largeIcon;
  public String description;
  public int command; // 1 = filter records by page id, else by parent id
  public String path;

  public MediaItem(int kind, PageManager source)
  {
    this.kind = kind;
    this.source = source;
  }

  public MediaItem(int command, String path)
  {
    this.command = command;
    this.path = path;
  }

  MediaItem(String path, boolean selected)
  {
    this.path = path;
    this.selected = selected;
  }

  public MediaItem(String format, String title, long length)
  {
    this.format = format;
    this.title = title;
    this.length = length;
  }

  public MediaItem(int code, int extra, String path, String title)
  {
    this.code = code;
    this.path = path;
    this.title = title;
  }

  public MediaItem(byte type, byte category, String title, String description, String path, int extra, short flags)
  {
    variant = 1;
    this.category = category;
    this.title = title;
    this.description = description;
    this.path = path;
    this.flags = flags;
  }

  public MediaItem(byte type, byte attribute, String url, byte style, String format)
  {
    variant = 2;
    this.attribute = attribute;
    this.url = url;
    this.style = style;
    this.format = format;
  }

  public MediaItem(String path, byte attribute, byte style, byte category, byte variant)
  {
    this.path = path;
    this.attribute = attribute;
    this.style = style;
    this.category = category;
    this.variant = variant;
  }

  MediaItem(String path, String format, String title, boolean selected, int code)
  {
    this.path = path;
    this.format = format;
    // A null title falls back to the path, so title is non-null whenever path is.
    if (title != null)
      this.title = title;
    else
      this.title = path;
    this.selected = selected;
    this.code = code;
  }

  public void run() 
  {
    // The body runs only on the thread play created; a direct call skips playback but still clears
    // playerThread.
    if (Thread.currentThread() == playerThread)
      try {
        // A URL source waits 5 seconds before creating the player; an existing, realized player is
        // reused and simply started again.
        if (url != null && data == null) {
          if (player == null || player.getState() == Player.UNREALIZED) {
            Thread.sleep(5000);
            player = Manager.createPlayer(url);
          }
        }
        else if (data != null && url == null)
          if (player == null || player.getState() == Player.UNREALIZED)
            if (data != null && path != null) // path holds the content type here
              player = Manager.createPlayer((InputStream) Display2.openStream(data)[1],path);
        // Any exception from the sleep, from creating the player or from starting it is swallowed.
        player.start();
      }
      catch (Exception e) 
      {
      }

     // Cleared on every exit, so isIdle turns true and play can start a new thread.
     playerThread = null;
   }

  /**
   * RecordFilter test: command 1 parses the record as a page and compares pageId with key; other
   * commands parse it as an entry and compare parentId with code. Records that fail to parse never
   * match.
   */
  public boolean matches(byte[] recordData) 
  {
    PageInfo track;
    try {
      if (command != 1) {
        track = Browser.parseEntry(recordData);
      }
      else {
        track = Browser.parsePage(recordData);
      }
    }
    catch(Exception x) {
      track = null; 
    }
    if (command == 1) {
      if (track == null || track.pageId != key) return(false);
    }
    else if(track == null || track.parentId != code) return(false);
    return(true);
  }

  /**
   * Filter constructor: id becomes key for command 1 and code otherwise, matching the field that
   * matches compares.
   */
  public MediaItem(int command, int id) 
  {
    this.command = command;
    if (command == 1) {
      key = id;
      return;
    }
    code = id;
  }

  public MediaItem(int key,int code,boolean updated) 
  {
     this.key = key;
     this.code = code;
  }

  public MediaItem(Image frame, long length)
  {
    this.frame = frame;
    this.length = length;
  }

  public MediaItem(String url)
  {
    this.url = url;
  }

  // starts the player thread unless it is already running
  public void play()
  {
    if(playerThread == null)
    {
      playerThread = new Thread(this);
      playerThread.start();
    }
  }

  public synchronized boolean isIdle() 
  {
    if(playerThread != null)
      return(false);
    return(true);
  }

  public final synchronized boolean getSelected() 
  {
    return(selected);
  }

  public final synchronized void setSelected(boolean state)
  {
    selected = state;
  }

  public MediaItem(PageManager manager)
  {
    kind = 7;
    this.manager = manager;
  }

  /**
   * Data source: path is set to the content type that run passes to createPlayer.
   */
  public MediaItem(byte[] data)
  {
    this.data = data;
    path = "audio/x-wav";
  }

  MediaItem(int command, int position, int kind)
  {
    this.command = command;
    this.position = position;
    this.kind = kind;
  }
}
