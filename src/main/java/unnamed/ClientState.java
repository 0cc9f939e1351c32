/*
 * Queues outgoing request packets, passes them one per tick to the SessionThread and routes the
 * answers back to the PageManager that asked. Each request gets a number carried in the packet
 * flags; the static requests table maps that number to its details and queue holds the packets not
 * yet sent, both changed under a lock on requests. Until a 200 answer arrives, liteMode stays
 * false and tick sends a 200 handshake with the client version in place of the queued packet;
 * after that, queued packets go out themselves. dispatch caches returned pages or images, or
 * records failures, and then moves the manager on to its next pending load or prefetch.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public final class ClientState
{
  public static boolean liteMode;
  public static String logPrefix;
  public static String host;
  public static String port;
  public static String baseUrl;

  private static Display2 display;
  private static Vector queue = new Vector(); // packets not sent yet
  /**
   * Each value is an Object[] of url, anchor, Integer kind, PageManager and Integer via, in that
   * order.
   */
  private static Hashtable requests = new Hashtable(); // request number -> {url, anchor, kind, page manager, via}
  /**
   * A short counter, so numbers wrap to negative after 32767 and repeat after 65536 requests.
   */
  private static short lastRequest;

  public boolean retryEnabled = true;
  /**
   * While set, tick sends nothing, so at most one handshake is outstanding.
   */
  private boolean waiting; // a 200 is out, its answer not in yet

  public ClientState(Display2 d)
  {
    display = d;
  }

  public final void request(int kind, String url, String anchor, String post, PageManager pm, int via)
  {
    // Items: 2 is the URL, 3 the optional post body, 5 the optional anchor, 6 the kind as a
    // four-byte int.
    PacketBundle packet = new PacketBundle((short)922);
    packet.addItem(new Attribute((short)2, url));
    if (post != null)
      packet.addItem(new Attribute((short)3, post));
    if (anchor != null)
      packet.addItem(new Attribute((short)5, anchor));
    packet.addItem(new Attribute((short)6, kind));
    // Numbering, registering and queuing happen under one lock, so isQueued and end never see a
    // packet without its table entry.
    synchronized (requests)
    {
      packet.flags = ++lastRequest;
      requests.put(new Short(packet.flags), new Object[] { url, anchor, new Integer(kind), pm, new Integer(via) });
      queue.addElement(packet);
      display.browser.idleTicks++;
    }
  }

  public final void fetch(String url, PageManager pm)
  {
    // Kind 2 is the case that dispatch and fetchRange treat as an image rather than a page.
    request(2, url, null, null, pm, 2);
  }

  /**
   * Compares the packet id, not the request number in flags.
   */
  public final boolean isQueued(short type)
  {
    synchronized (requests)
    {
      for (int i = 0; i < queue.size(); i++)
        if (((PacketBundle)queue.elementAt(i)).packetId == type)
          return true;
      return false;
    }
  }

  public final void tick()
  {
    if (queue.size() == 0 || waiting)
      return;
    SessionThread thread = SessionThread.getInstance(this);
    PacketBundle packet = (PacketBundle)queue.firstElement();
    try
    {
      if (Display2.mode == 2 && !thread.isConnected())
      {
        if (host != null)
          return; // scheduleRetry connects again
        int colon = baseUrl.lastIndexOf(':');
        thread.connect(baseUrl.substring(9, colon), baseUrl.substring(colon + 1));
      }
      Object[] request = (Object[])requests.get(new Short(packet.flags));
      int via = request != null ? ((Integer)request[4]).intValue() : 0;
      // Not yet in lite mode: the queued packet stays in the queue and a 200 carrying the same
      // flags is sent instead, with via forced to 0.
      if (!liteMode)
      {
        short flags = packet.flags;
        packet = new PacketBundle((short)200);
        packet.flags = flags;
        packet.addItem(new Attribute((short)1, Display2.version));
        waiting = true;
        via = 0;
      }
      else
        queue.removeElement(packet);
      // A null answer leaves waiting as set, so nothing more is sent until dispatch or
      // scheduleRetry clears it.
      PacketBundle[] answer = thread.exchange(packet, via);
      if (answer != null)
      {
        waiting = false;
        dispatch(answer);
      }
    }
    catch (Exception e)
    {
      waiting = false;
      // Any failure becomes a made-up id-0 packet with the same flags and text 272, so dispatch
      // shows it and fails the request like any other error.
      PacketBundle error = new PacketBundle((short)0);
      error.flags = packet.flags;
      error.addItem(new Attribute((short)2, Attribute.text(272)));
      dispatch(new PacketBundle[] { error });
    }
  }

  public final void dispatch(PacketBundle[] ps)
  {
    for (int i = 0; ps != null && i < ps.length; i++)
    {
      PacketBundle packet = ps[i];
      if (packet.packetId == 200)
      {
        // A 200 ends the handshake: the session id is stored and later ticks send queued packets
        // directly.
        SessionThread.sessionId = packet.getString((short)1);
        liteMode = true;
        waiting = false;
        continue;
      }
      if (packet.packetId == 0)
      {
        waiting = false;
        if (packet.getString((short)2) != null)
          showError(packet.getString((short)2));
      }
      Object[] request = (Object[])requests.get(new Short(packet.flags));
      if (request == null)
        continue;
      String url = (String)request[0];
      String anchor = (String)request[1];
      PageManager pm = (PageManager)request[3];
      // Null when the packet has no item 1, as with an id-0 error packet, which then fails with
      // 503.
      Integer status = packet.getInteger((short)1);
      if (packet.packetId == 923 && status.intValue() == 200)
      {
        end(new Short(packet.flags));
        if (((Integer)request[2]).intValue() == 2)
        {
          // Images are cached with ttl -1 and the screen is redrawn so they appear at once.
          pm.cacheImage(url, -1, packet.getBytes((short)2));
          display.refresh();
        }
        else
          pm.cachePage(url, anchor, packet.getBytes((short)2), 300000);
      }
      else
      {
        // Any other answer ends every matching request and caches the status as the result; when
        // there is no status, no second alert is shown because the id-0 message was already shown.
        fetchRange(url, anchor, status != null ? status.intValue() : 503, 0, pm);
        if (status != null)
          showError(status + " " + url);
      }
      // When the manager has no pending load left, prefetching continues.
      if (!pm.loadNextPending())
        prefetchNext(pm);
    }
  }

  // opens in the background the next page to prefetch that is not cached yet
  public final void prefetchNext(PageManager pm)
  {
    // Each URL is resolved against the current page and opened in the background; a cached page
    // finishes at once so the loop goes on, while the first one that needs the network stops it
    // and leaves the rest queued.
    while (pm.prefetchUrls.size() > 0)
    {
      String next = pm.page.resolve((String)pm.prefetchUrls.firstElement());
      pm.prefetchUrls.removeElementAt(0);
      pm.open(next, null, true, true);
      if (!pm.cached)
        return;
    }
  }

  // drops a request from the table and the queue
  private static void end(Short key)
  {
    synchronized (requests)
    {
      // Returning early for an unknown key makes sure idleTicks is decremented once per request.
      if (requests.remove(key) == null)
        return;
      for (int i = 0; i < queue.size(); i++)
        if (((PacketBundle)queue.elementAt(i)).flags == key.shortValue())
          queue.removeElementAt(i);
      if (display.browser.idleTicks > 0)
        display.browser.idleTicks--;
    }
  }

  /**
   * Ends every request from pm for the same url and anchor; kind comes from the last match and
   * defaults to 1, a page. The status is cached as the page body in text form, so 404 becomes the
   * bytes "404"; an image gets a null body.
   */
  public static void fetchRange(String url, String anchor, int status, long ttl, PageManager pm)
  {
    int kind = 1;
    Vector ended = new Vector();
    synchronized (requests)
    {
      for (Enumeration keys = requests.keys(); keys.hasMoreElements(); )
      {
        Object key = keys.nextElement();
        Object[] request = (Object[])requests.get(key);
        if (request[3] == pm && url.equals(request[0]) && (anchor == null ? request[1] == null : anchor.equals(request[1])))
        {
          kind = ((Integer)request[2]).intValue();
          ended.addElement(key);
        }
      }
    }
    // Keys are collected first and ended after the enumeration, because end removes entries from
    // requests and takes the lock again.
    for (int i = 0; i < ended.size(); i++)
      end((Short)ended.elementAt(i));
    if (kind == 2)
      pm.cacheImage(url, ttl, null);
    else
      pm.cachePage(url, anchor, String.valueOf(status).getBytes(), ttl);
  }

  public final void showError(String text)
  {
    // Type 2 with timeout -1 shows an error alert that stays until dismissed.
    display.showAlert(text, Display2.alertKind, Attribute.text(120), Display2.alertTarget, 2, -1);
  }

  public final void handleFailure(boolean report)
  {
    // Resets to the handshake state, so the next tick sends a 200 again; clearing host lets socket
    // mode reconnect from baseUrl.
    liteMode = false;
    host = null;
    SessionThread.getInstance(this).closeSocket();
    display.browser.resetPending = true;
    if (report)
      showError(Attribute.text(274));
  }

  public final void scheduleRetry()
  {
    SessionThread thread = SessionThread.getInstance(this);
    thread.closeSocket();
    liteMode = false;
    // Clearing waiting here stops tick from staying blocked forever.
    waiting = false; // a 200 out on the closed socket gets no answer
    // A new one-shot Timer runs the reset action after 5000 ms; every call creates its own timer
    // thread.
    new Timer().schedule(new DeferredAction(thread, SessionThread.RESET_CLIENT), 5000L);
  }
}
