/*
 * Stand-in for the phone's camera (JSR-135 capture://, not served by MicroEmulator): a Player that is its own
 * VideoControl; the viewfinder is an lcdui ImageItem and getSnapshot returns a JPEG of a scene drawn in code.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

final class CameraPlayer implements Player, VideoControl
{
  private int state = UNREALIZED;

  public void realize()
  {
    if (state == UNREALIZED)
      state = REALIZED;
  }

  public void prefetch()
  {
    realize();
    if (state == REALIZED)
      state = PREFETCHED;
  }

  public void start()
  {
    prefetch();
    // Any state is moved to STARTED here, even after close; JSR-135 players throw
    // IllegalStateException when used after close.
    state = STARTED;
  }

  public void stop()
  {
    if (state == STARTED)
      state = PREFETCHED;
  }

  public void deallocate()
  {
    if (state > REALIZED)
      state = REALIZED;
  }

  public void close()
  {
    state = CLOSED;
  }

  public long setMediaTime(long now)
  {
    return 0;
  }

  public long getMediaTime()
  {
    return TIME_UNKNOWN;
  }

  public int getState()
  {
    return state;
  }

  public long getDuration()
  {
    return TIME_UNKNOWN;
  }

  public String getContentType()
  {
    return "image/jpeg";
  }

  public void setLoopCount(int count)
  {
  }

  /**
   * Listeners are dropped, so no player events are ever delivered, unlike JSR-135 players.
   */
  public void addPlayerListener(PlayerListener listener)
  {
  }

  public void removePlayerListener(PlayerListener listener)
  {
  }

  public Control getControl(String type)
  {
    return type.endsWith("VideoControl") ? this : null;
  }

  public Control[] getControls()
  {
    return new Control[] { this };
  }

  // the viewfinder: the scene the camera sees
  public Object initDisplayMode(int mode, Object arg)
  {
    // mode and arg are ignored: every mode gets an ImageItem, whereas JSR-135's USE_DIRECT_VIDEO
    // mode draws on a given Canvas and returns null.
    byte[] view = getSnapshot(null);
    return new ImageItem(null, Image.createImage(view, 0, view.length), ImageItem.LAYOUT_CENTER, "camera");
  }

  public void setDisplaySize(int width, int height)
  {
  }

  // "encoding=jpeg&width=W&height=H"; 160 x 120 when no size is given
  public byte[] getSnapshot(String imageType)
  {
    int width = size(imageType, "width=", 160);
    int height = size(imageType, "height=", 120);
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setPaint(new GradientPaint(0, 0, new Color(0x87ceeb), 0, height, new Color(0x2e8b57)));
    g.fillRect(0, 0, width, height);
    g.setColor(Color.YELLOW);
    g.fillOval(width * 3 / 4, height / 8, width / 8, width / 8);
    g.setColor(new Color(0x8b4513));
    g.fillRect(width / 4, height / 2, width / 4, height / 4);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      ImageIO.write(image, "jpeg", out);
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e.toString());
    }
    return out.toByteArray();
  }

  private static int size(String imageType, String name, int otherwise)
  {
    int at = imageType == null ? -1 : imageType.indexOf(name);
    if (at == -1)
      return otherwise;
    int end = imageType.indexOf('&', at);
    return Integer.parseInt(imageType.substring(at + name.length(), end == -1 ? imageType.length() : end));
  }
}
