/*
 * Shows the camera viewfinder, takes one JPEG snapshot and displays it scaled down. The
 * constructor opens a capture player, attaches its video item to the owner's cameraForm and starts
 * it. run, executed on this thread, takes the snapshot with fallbacks to simpler parameters,
 * scales it, closes the player and makes the owner current again. It sets state to 2 on every
 * outcome except a SecurityException on the first snapshot attempt. paint draws a header bar and
 * then either a waiting message (state 1) or the scaled snapshot (state 2).
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class VideoCapture extends Thread
{
  private VideoControl videoControl;
  private Player player;
  private Image snapshot;
  private Display2 owner;
  private int topBarHeight;
  private int[] palette;
  private String sizeParams; // Size parameters of the snapshot for the chosen resolution.
  private int sourceWidth; // Size of the captured image
  private int sourceHeight;

  public byte[] snapshotData; // Snapshot captured using the mobile camera
  private int imageWidth, imageHeight; // Resized image width and height

  public int state; // 1 = video(camera) capture, 2 = captured image display

  public VideoCapture(Display2 d) throws Exception 
  {
    state = 1;
    owner = d;
    topBarHeight = Display2.topOffset;
    // Setting 8 chooses the snapshot size. Setting 0 uses 320x240 only when deviceType is 0;
    // otherwise sizeParams stays null and run asks for the default snapshot format. Values outside
    // 0 to 8 also leave it null.
    switch (Display2.getSetting(8)) {
      case 0: 
      if(Display2.deviceType == 0) {
      sizeParams = "&width=320&height=240"; 
      break;
      }
      else sizeParams = null;
      break;
      case 1: sizeParams = "&width=120&height=160"; break;
      case 2: sizeParams = "&width=240&height=320"; break;
      case 3: sizeParams = "&width=288&height=352"; break;
      case 4: sizeParams = "&width=480&height=640"; break;
      case 5: sizeParams = "&width=160&height=120"; break;
      case 6: sizeParams = "&width=320&height=240"; break;
      case 7: sizeParams = "&width=352&height=288"; break;
      case 8: sizeParams = "&width=640&height=480"; break;
    }
    // Initialise the colourway of gradient background.
    palette = Attribute.gradient(Attribute.color(62),Attribute.color(63),topBarHeight);
    
    try {
      try {
        // Falls back to the video capture locator when the image locator can't create a player.
        player = Manager.createPlayer("capture://image"); // create the player
      }
      catch (Exception err) {
        player = Manager.createPlayer("capture://video");
      }
      player.realize();
      videoControl = (VideoControl)player.getControl("VideoControl"); // get the video control of the player
      // USE_GUI_PRIMITIVE with a null argument returns an Item, so the viewfinder is appended to
      // the owner's camera form.
      owner.cameraForm.append((Item) videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE,null));
      // On deviceType 1 the viewfinder gets a fixed size, which is smaller for one specific
      // platform string.
      if(Display2.deviceType == 1) {
        if(Display2.platform.indexOf("EricssonW300c") >= 0) {
          videoControl.setDisplaySize(116,108);
        }
        else {
          videoControl.setDisplaySize(120, 160);
        }
      }
      player.start();
    }
    catch (Exception err) {
      // Any setup failure releases the player and is rethrown as a plain Exception with the same
      // message, so no half-open camera is left behind.
      stopPlayer();
      throw new Exception(err.getMessage());
    }
  }

  // Close the player
  public final void stopPlayer() 
  {
    try {
      if (player != null) {
        player.close();
      }// Destroy the player.
      player = null;
      videoControl = null;// destroy the video controller
    }
    catch (Exception ignore) {
    }
  }

  /**
   * Tries the size-specific JPEG snapshot first. On MediaException it retries with only
   * "encoding=jpeg", and on IllegalArgumentException it retries with null for the default format.
   * A failed retry shows an alert and produces no new snapshot, but state still becomes 2. A
   * SecurityException on the first attempt shows an alert and leaves state at 1.
   */
  public final void run()
  {
    snapshotData = null; 
    try {
      if (sizeParams != null) {
        snapshotData = videoControl.getSnapshot("encoding=jpeg" + sizeParams); // Take a JPEG encoded snapshot
      }
      else {
        snapshotData = videoControl.getSnapshot(null);
      }
      snapshot = scaleImage(Image.createImage(snapshotData, 0, snapshotData.length));
      state = 2;
    }
    catch (SecurityException err) {
      owner.showAlert(Attribute.text(353), 43, 
        Attribute.text(120), Display2.alertTarget, 1, -1);
    }
    catch (MediaException err) {
      snapshotData = null;
      try {
        snapshotData = videoControl.getSnapshot("encoding=jpeg");
      }
      catch (MediaException mErr) {
        owner.showAlert(mErr.toString(), Display2.alertKind, 
          Attribute.text(120), Display2.alertTarget, 2, -1);
      }
      catch (IllegalArgumentException iErr) {
        owner.showAlert(iErr.toString(), Display2.alertKind, 
          Attribute.text(120), Display2.alertTarget, 2, -1);
      }
      if (snapshotData != null)
        snapshot = scaleImage(Image.createImage(snapshotData, 0, snapshotData.length));
      state = 2;
    }
    catch (IllegalArgumentException err) {
      snapshotData = null;
      try {
        snapshotData = videoControl.getSnapshot(null);
      }
      catch (SecurityException inErr) {
        owner.showAlert(Attribute.text(353), 43, 
          Attribute.text(120), Display2.alertTarget, 1, -1);
      }
      catch (MediaException mErr) {
        owner.showAlert(mErr.toString(), Display2.alertKind, 
          Attribute.text(120), Display2.alertTarget, 2, -1);
      }
      catch (IllegalArgumentException iErr) {
        owner.showAlert(iErr.toString(), Display2.alertKind, 
          Attribute.text(120), Display2.alertTarget, 2, -1);
      }
      if (snapshotData != null)
        snapshot = scaleImage(Image.createImage(snapshotData, 0, snapshotData.length));
      state = 2;
    }
    catch (OutOfMemoryError err) {
      snapshotData = null;
      snapshot = null;
      owner.showAlert("TotalMEM: " + Runtime.getRuntime().totalMemory() + 
        " FreeMEM: " + Runtime.getRuntime().freeMemory(), 
        43, Attribute.text(120), Display2.alertTarget, 1, -1);
      state = 2;
    }
    finally {
      // Runs on every outcome: requests garbage collection, closes the camera and returns the
      // display to the owner before the repaint request.
      System.gc();
      stopPlayer();
      owner.display.setCurrent(owner);
    }
    owner.refresh(Integer.MAX_VALUE);
  }

  private Image scaleImage(Image sourceImage) // Scales the image to 3/5 of the screen, keeping its proportions.
  {
    sourceWidth = sourceImage.getWidth();
    sourceHeight = sourceImage.getHeight();
    // The longer side gets 3/5 of the matching screen dimension and the other side keeps the
    // aspect ratio. Example: a 240x320 source on a 240x320 screen gives height 192 and width
    // 192*240/320 = 144.
    if (sourceWidth <= sourceHeight) {
      imageHeight = 3 * Display2.screenHeight / 5; 
      imageWidth = (imageHeight * sourceWidth) / sourceHeight;// Generating the height and width of the image considering proportions.
    }
    else {
      imageWidth = 3 * Display2.screenWidth / 5; 
      imageHeight = (imageWidth * sourceHeight) / sourceWidth;
    }
    Image targetImage = Image.createImage(imageWidth, imageHeight);
    Graphics g = targetImage.getGraphics();
    // Nearest-neighbour scaling: each target pixel (j, i) becomes a 1x1 clip, and the whole source
    // is drawn shifted so that source pixel (j*sourceWidth/imageWidth, i*sourceHeight/imageHeight)
    // lands on it. Example: scaling 240 to 144, j 10 maps to source column 16, an offset of -6.
    for (int i = 0; i < imageHeight; i++) {
      for (int j = 0; j < imageWidth; j++) {
        g.setClip(j, i, 1, 1);
        int xoff = j - (j * sourceWidth) / imageWidth; 
        int yoff = i - (i * sourceHeight) / imageHeight;
        g.drawImage(sourceImage, xoff, yoff, Graphics.LEFT|Graphics.TOP);
      }
    }
    // Returns an immutable copy of the mutable drawing buffer.
    return Image.createImage(targetImage);
  }

  public final void paint(Graphics g) 
  {
    // Fills the background below the header, then resets the clip to the whole screen so the
    // gradient header can be drawn at the top.
    Attribute.fillBackground(g,0,topBarHeight,2,Display2.screenWidth,Display2.screenHeight-topBarHeight,
                false,false );
    g.setClip(0,0,Display2.screenWidth,Display2.screenHeight);
    //draws colourful background in gradient fashion
    for(int i=0; i<topBarHeight; i++){
      g.setColor(palette[i]);
      g.drawLine(0,i,Display2.screenWidth+1,i);
    }
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.setColor(Attribute.color(64));
    g.drawString(Attribute.text(292), Display2.screenWidth/2, 
                 topBarHeight/2-Display2.textHeight(g)/2, Graphics.HCENTER | Graphics.TOP);
    // State 1 shows a waiting text; state 2 shows the snapshot centered, or nothing if none was
    // made.
    if (state == 1) {
      g.setColor(Attribute.color(48));
      g.drawString(Attribute.text(238), Display2.screenWidth/2, 
                   Display2.screenHeight/2-(g.getFont().getHeight()+4)/2, Graphics.HCENTER | Graphics.TOP);
    }
    else if (state == 2 && snapshot != null) {
      g.drawImage(snapshot,Display2.screenWidth/2,Display2.screenHeight/2,Graphics.VCENTER | Graphics.HCENTER);
    }
    Attribute.drawOverlay(g,0,topBarHeight,2,Display2.screenWidth,Display2.screenHeight-topBarHeight);
  }
}
