/*
 * Stand-in for a JSR-135 capture player (the phone's camera; not served by MicroEmulator): what
 * Manager.createPlayer("capture://...") returns. A Player with a VideoControl whose viewfinder is an
 * lcdui CustomItem and whose getSnapshot("encoding=jpeg&width=W&height=H") gives a JPEG of W x H
 * (160 x 120 when no size is given) of a scene drawn in code.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

final class CameraPlayer implements Player, VideoControl, Runnable
{
  private static final int DEFAULT_WIDTH = 160;
  private static final int DEFAULT_HEIGHT = 120;
  private static final int MAX_SIZE = 2048;
  private static final long FRAME_MILLIS = 250;

  private final String locator;
  private final Vector listeners = new Vector();
  private int state = UNREALIZED;
  private Viewfinder viewfinder; // set by initDisplayMode
  private int displayWidth = DEFAULT_WIDTH;
  private int displayHeight = DEFAULT_HEIGHT;
  private long mediaTime; // microseconds run before the last start
  private long startedAt; // System.currentTimeMillis() of the last start
  private int frame; // the scene moves on one step a frame while started
  private Thread ticker;

  CameraPlayer(String locator)
  {
    this.locator = locator;
    MIDletBridge.addMediaPlayer(this); // closed when the MIDlet ends
  }

  // ---- Player: UNREALIZED -> REALIZED -> PREFETCHED -> STARTED; CLOSED at any time ----

  public void realize() throws MediaException
  {
    synchronized (this) {
      checkNotClosed();
      if (state == UNREALIZED) {
        state = REALIZED;
      }
    }
  }

  public void prefetch() throws MediaException
  {
    realize();
    synchronized (this) {
      checkNotClosed();
      if (state == REALIZED) {
        state = PREFETCHED;
      }
    }
  }

  public void start() throws MediaException
  {
    prefetch();
    long time;
    synchronized (this) {
      checkNotClosed();
      if (state != PREFETCHED) {
        return; // already started
      }
      state = STARTED;
      startedAt = System.currentTimeMillis();
      time = mediaTime;
      ticker = new Thread(this, "camera viewfinder");
      ticker.setDaemon(true);
      ticker.start();
    }
    post(PlayerListener.STARTED, Long.valueOf(time));
  }

  public void stop() throws MediaException
  {
    long time;
    synchronized (this) {
      checkNotClosed();
      if (state != STARTED) {
        return;
      }
      halt();
      time = mediaTime;
    }
    post(PlayerListener.STOPPED, Long.valueOf(time));
  }

  public void deallocate()
  {
    boolean stopped = false;
    long time = 0;
    synchronized (this) {
      checkNotClosed();
      if (state == STARTED) {
        halt();
        stopped = true;
        time = mediaTime;
      }
      if (state == PREFETCHED) {
        state = REALIZED;
      }
    }
    if (stopped) {
      post(PlayerListener.STOPPED, Long.valueOf(time));
    }
  }

  public void close()
  {
    synchronized (this) {
      if (state == CLOSED) {
        return;
      }
      if (state == STARTED) {
        halt();
      }
      state = CLOSED;
    }
    MIDletBridge.removeMediaPlayer(this);
    post(PlayerListener.CLOSED, null);
    listeners.removeAllElements();
  }

  public long setMediaTime(long now) throws MediaException
  {
    synchronized (this) {
      checkRealized();
    }
    throw new MediaException("live capture: the media time cannot be set");
  }

  public synchronized long getMediaTime()
  {
    checkNotClosed();
    if (state == STARTED) {
      return mediaTime + (System.currentTimeMillis() - startedAt) * 1000;
    }
    return mediaTime;
  }

  public synchronized int getState()
  {
    return state;
  }

  public synchronized long getDuration()
  {
    checkNotClosed();
    return TIME_UNKNOWN; // a live source has no end
  }

  public synchronized String getContentType()
  {
    checkRealized();
    return "video/x-raw";
  }

  public synchronized void setLoopCount(int count)
  {
    checkNotClosed();
    if (state == STARTED) {
      throw new IllegalStateException("player started");
    }
    if (count == 0) {
      throw new IllegalArgumentException("loop count 0");
    }
    // a live source does not loop: nothing to keep
  }

  public synchronized void addPlayerListener(PlayerListener playerListener)
  {
    checkNotClosed();
    if (playerListener != null && !listeners.contains(playerListener)) {
      listeners.addElement(playerListener);
    }
  }

  public synchronized void removePlayerListener(PlayerListener playerListener)
  {
    checkNotClosed();
    listeners.removeElement(playerListener);
  }

  // ---- Controllable ----

  public synchronized Control[] getControls()
  {
    checkRealized();
    return new Control[] { this };
  }

  public synchronized Control getControl(String controlType)
  {
    if (controlType == null) {
      throw new IllegalArgumentException("control type is null");
    }
    checkRealized();
    if (controlType.equals("VideoControl")
        || controlType.equals("javax.microedition.media.control.VideoControl")) {
      return this;
    }
    return null;
  }

  // ---- VideoControl ----

  public Object initDisplayMode(int mode, Object arg)
  {
    synchronized (this) {
      checkNotClosed();
      if (viewfinder != null) {
        throw new IllegalStateException("display mode already set");
      }
      if (mode != USE_GUI_PRIMITIVE) {
        throw new IllegalArgumentException("display mode " + mode + " not supported");
      }
      if (arg != null && !"javax.microedition.lcdui.Item".equals(arg)) {
        throw new IllegalArgumentException("GUI primitive not supported: " + arg);
      }
      viewfinder = new Viewfinder(this);
      return viewfinder;
    }
  }

  public void setDisplaySize(int width, int height) throws MediaException
  {
    Viewfinder shown;
    synchronized (this) {
      checkNotClosed();
      checkDisplayMode();
      if (width <= 0 || height <= 0) {
        throw new IllegalArgumentException("display size " + width + " x " + height);
      }
      displayWidth = width;
      displayHeight = height;
      shown = viewfinder;
    }
    shown.resized();
  }

  public byte[] getSnapshot(String imageType) throws MediaException
  {
    int width = DEFAULT_WIDTH;
    int height = DEFAULT_HEIGHT;
    int step;
    synchronized (this) {
      checkNotClosed();
      checkDisplayMode();
      step = frame;
    }
    if (imageType != null) {
      String encoding = null;
      int w = -1;
      int h = -1;
      String rest = imageType;
      while (rest.length() > 0) {
        int amp = rest.indexOf('&');
        String pair = amp < 0 ? rest : rest.substring(0, amp);
        rest = amp < 0 ? "" : rest.substring(amp + 1);
        int eq = pair.indexOf('=');
        if (eq <= 0) {
          throw new MediaException("bad image type: " + imageType);
        }
        String key = pair.substring(0, eq);
        String value = pair.substring(eq + 1);
        if (key.equals("encoding")) {
          encoding = value;
        }
        else if (key.equals("width")) {
          w = size(value, imageType);
        }
        else if (key.equals("height")) {
          h = size(value, imageType);
        }
        // other keys (e.g. quality) are left to the encoder's defaults
      }
      if (encoding != null && !encoding.equalsIgnoreCase("jpeg")) {
        throw new MediaException("encoding not supported: " + encoding);
      }
      if (w > 0 && h > 0) {
        width = w;
        height = h;
      }
      else if (w > 0) { // one side given: the other keeps 4:3
        width = w;
        height = Math.max(1, w * DEFAULT_HEIGHT / DEFAULT_WIDTH);
      }
      else if (h > 0) {
        height = h;
        width = Math.max(1, h * DEFAULT_WIDTH / DEFAULT_HEIGHT);
      }
    }
    return jpeg(scene(width, height, step), width, height);
  }

  // ---- the viewfinder's ticker: moves the scene on while started ----

  public void run()
  {
    while (true) {
      Viewfinder shown;
      synchronized (this) {
        if (state != STARTED || ticker != Thread.currentThread()) {
          return;
        }
        frame++;
        shown = viewfinder;
      }
      if (shown != null) {
        shown.refresh();
      }
      try {
        Thread.sleep(FRAME_MILLIS);
      }
      catch (InterruptedException end) {
        return;
      }
    }
  }

  public String toString()
  {
    return "CameraPlayer[" + locator + "]";
  }

  // ---- inside ----

  private void halt() // STARTED -> PREFETCHED, called holding the lock
  {
    mediaTime += (System.currentTimeMillis() - startedAt) * 1000;
    state = PREFETCHED;
    if (ticker != null) {
      ticker.interrupt();
      ticker = null;
    }
  }

  private void checkNotClosed()
  {
    if (state == CLOSED) {
      throw new IllegalStateException("player closed");
    }
  }

  private void checkRealized()
  {
    checkNotClosed();
    if (state == UNREALIZED) {
      throw new IllegalStateException("player not realized");
    }
  }

  private void checkDisplayMode()
  {
    if (viewfinder == null) {
      throw new IllegalStateException("initDisplayMode not called");
    }
  }

  private void post(String event, Object data)
  {
    PlayerListener[] targets;
    synchronized (this) {
      targets = new PlayerListener[listeners.size()];
      listeners.copyInto(targets);
    }
    for (int i = 0; i < targets.length; i++) {
      targets[i].playerUpdate(this, event, data);
    }
  }

  private static int size(String value, String imageType) throws MediaException
  {
    int n;
    try {
      n = Integer.parseInt(value);
    }
    catch (NumberFormatException e) {
      throw new MediaException("bad size in image type: " + imageType);
    }
    if (n <= 0 || n > MAX_SIZE) {
      throw new MediaException("size not supported: " + value);
    }
    return n;
  }

  private synchronized int[] viewfinderSize()
  {
    return new int[] { displayWidth, displayHeight };
  }

  private synchronized int viewfinderFrame()
  {
    return frame;
  }

  private synchronized boolean isStarted()
  {
    return state == STARTED;
  }

  // JPEG bytes of the 0xRRGGBB pixels, w x h.
  private static byte[] jpeg(int[] pixels, int w, int h) throws MediaException
  {
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    image.setRGB(0, 0, w, h, pixels, 0, w);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      if (!ImageIO.write(image, "jpeg", out)) {
        throw new MediaException("no JPEG encoder");
      }
    }
    catch (IOException e) {
      throw new MediaException("JPEG encoding failed: " + e.getMessage());
    }
    return out.toByteArray();
  }

  /*
   * What the camera sees, as 0xRRGGBB pixels of w x h: sky, sun, a cloud that drifts with the
   * frame number, rolling hills, a house, and a little sensor noise. Proportional to the size.
   */
  static int[] scene(int w, int h, int frame)
  {
    int[] pixels = new int[w * h];
    int horizon = h * 62 / 100;
    int unit = Math.min(w, h);
    // sun
    int sunX = w * 78 / 100;
    int sunY = h * 20 / 100;
    int sunR = Math.max(2, unit * 10 / 100);
    // cloud: three round puffs, moving right and wrapping around
    int span = w + unit;
    int cloudX = (w / 5 + frame * Math.max(1, w / 80)) % span - unit / 2;
    int cloudY = h * 28 / 100;
    int puff = Math.max(2, unit * 8 / 100);
    // house
    int houseL = w * 16 / 100;
    int houseR = w * 40 / 100;
    int wallTop = h * 60 / 100;
    int wallBottom = h * 84 / 100;
    int roofTop = h * 44 / 100;
    int roofMid = (houseL + houseR) / 2;
    int doorL = houseL + (houseR - houseL) * 40 / 100;
    int doorR = houseL + (houseR - houseL) * 60 / 100;
    int doorTop = wallTop + (wallBottom - wallTop) * 40 / 100;
    int winL = houseL + (houseR - houseL) * 12 / 100;
    int winR = houseL + (houseR - houseL) * 32 / 100;
    int winTop = wallTop + (wallBottom - wallTop) * 20 / 100;
    int winBottom = wallTop + (wallBottom - wallTop) * 50 / 100;
    int[] ground = new int[w];
    for (int x = 0; x < w; x++) {
      ground[x] = horizon + (int) (h * 0.05 * Math.sin(x * 9.0 / Math.max(1, w) + 0.6));
    }
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int r, g, b;
        if (y < ground[x]) { // sky, lighter towards the horizon
          r = 70 + 120 * y / Math.max(1, horizon);
          g = 130 + 90 * y / Math.max(1, horizon);
          b = 210 + 40 * y / Math.max(1, horizon);
          int dx = x - sunX;
          int dy = y - sunY;
          int d2 = dx * dx + dy * dy;
          if (d2 <= sunR * sunR) {
            r = 255; g = 222; b = 70;
          }
          else if (d2 <= 4 * sunR * sunR) { // glow
            r = (r + 255) / 2; g = (g + 235) / 2; b = (b + 170) / 2;
          }
          if (inPuff(x, y, cloudX, cloudY, puff) || inPuff(x, y, cloudX + puff, cloudY - puff / 2, puff)
              || inPuff(x, y, cloudX + 2 * puff, cloudY, puff)) {
            r = 245; g = 248; b = 252;
          }
        }
        else { // grass, darker towards the bottom
          int depth = (y - ground[x]) * 60 / Math.max(1, h - horizon);
          r = 70 - depth / 2;
          g = 160 - depth;
          b = 70 - depth / 2;
        }
        // house: walls, window, door, roof
        if (x >= houseL && x < houseR && y >= wallTop && y < wallBottom) {
          r = 205; g = 95; b = 60;
          if (x >= winL && x < winR && y >= winTop && y < winBottom) {
            r = 250; g = 238; b = 150;
          }
          else if (x >= doorL && x < doorR && y >= doorTop) {
            r = 95; g = 62; b = 35;
          }
        }
        else if (y >= roofTop && y < wallTop) {
          int half = (roofMid - houseL + unit / 40) * (y - roofTop) / Math.max(1, wallTop - roofTop);
          if (x >= roofMid - half && x <= roofMid + half) {
            r = 125; g = 48; b = 40;
          }
        }
        // sensor noise
        int n = (int) (((x * 7919 + y * 104729 + frame * 31) * 2654435761L) >>> 27 & 15) - 8;
        pixels[y * w + x] = (clamp(r + n) << 16) | (clamp(g + n) << 8) | clamp(b + n);
      }
    }
    return pixels;
  }

  private static boolean inPuff(int x, int y, int cx, int cy, int r)
  {
    int dx = x - cx;
    int dy = y - cy;
    return dx * dx + dy * dy <= r * r;
  }

  private static int clamp(int c)
  {
    return c < 0 ? 0 : (c > 255 ? 255 : c);
  }

  /** The viewfinder Item: the live scene with frame marks and, while started, a red dot. */
  private static final class Viewfinder extends CustomItem
  {
    private final CameraPlayer camera;

    Viewfinder(CameraPlayer camera)
    {
      super(null);
      this.camera = camera;
    }

    protected int getMinContentWidth()
    {
      return camera.viewfinderSize()[0];
    }

    protected int getMinContentHeight()
    {
      return camera.viewfinderSize()[1];
    }

    protected int getPrefContentWidth(int height)
    {
      return camera.viewfinderSize()[0];
    }

    protected int getPrefContentHeight(int width)
    {
      return camera.viewfinderSize()[1];
    }

    protected void paint(Graphics g, int w, int h)
    {
      int[] size = camera.viewfinderSize();
      int vw = size[0];
      int vh = size[1];
      g.drawRGB(scene(vw, vh, camera.viewfinderFrame()), 0, vw, 0, 0, vw, vh, false);
      int arm = Math.max(4, Math.min(vw, vh) / 8);
      int m = 3;
      g.setColor(0xFFFFFF);
      g.drawLine(m, m, m + arm, m);
      g.drawLine(m, m, m, m + arm);
      g.drawLine(vw - 1 - m, m, vw - 1 - m - arm, m);
      g.drawLine(vw - 1 - m, m, vw - 1 - m, m + arm);
      g.drawLine(m, vh - 1 - m, m + arm, vh - 1 - m);
      g.drawLine(m, vh - 1 - m, m, vh - 1 - m - arm);
      g.drawLine(vw - 1 - m, vh - 1 - m, vw - 1 - m - arm, vh - 1 - m);
      g.drawLine(vw - 1 - m, vh - 1 - m, vw - 1 - m, vh - 1 - m - arm);
      int cx = vw / 2;
      int cy = vh / 2;
      g.drawLine(cx - arm / 2, cy, cx + arm / 2, cy);
      g.drawLine(cx, cy - arm / 2, cx, cy + arm / 2);
      if (camera.isStarted()) {
        g.setColor(0xE02020);
        g.fillArc(m + 4, m + 4, 6, 6, 0, 360);
      }
    }

    void resized()
    {
      invalidate();
    }

    void refresh()
    {
      repaint();
    }
  }
}
