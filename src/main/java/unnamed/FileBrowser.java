/*
 * Lets the user browse file system roots and directories and open image files as a scrollable
 * preview. A background thread (run) does all file I/O. It loops on loadState: it reads the roots
 * (0), lists currentPath (1) or loads currentPath as an image (2), then sets loadState to -1 and
 * waits on this object for up to 30 seconds. The input methods change selectedIndex, the scroll
 * offsets, mode and loadState while holding the object's lock, and openSelected wakes the thread
 * with notify. After every loop pass the owner is asked to refresh, and paint draws from entries,
 * preview and the scroll offsets.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FileBrowser extends Thread
{
  /**
   * Height of one list row and of the header bar, taken from the screen font height in the
   * constructor.
   */
  private int rowHeight;
  /**
   * Width for list text and for the preview viewport: screen width minus one rowHeight, which
   * leaves a column on the right for the scroll arrows.
   */
  private int textWidth;
  /**
   * Pixel offsets of the preview image. run resets both to 0 after each load, and the scroll
   * methods never move them past the image edge.
   */
  private int previewScrollX;
  private int previewScrollY;
  private Display2 owner;
  private int[] palette;
  /**
   * Height of the highlighted selected row: selected font height plus 4 pixels.
   */
  private int titleRowHeight;
  private int topBarHeight;
  private Vector entries;// entries of the current directory
  /**
   * Directory paths opened by the user, with the listed one last. A path is pushed on entering a
   * folder and popped by the up entry, and the whole stack is cleared when the roots are reread.
   */
  private Vector pathStack;
  private int selectedIndex;
  private String currentPath;

  /**
   * Bytes of the last image that decoded; paint uses non-null as the sign that preview holds an
   * image.
   */
  public byte[] previewData;
  /**
   * Message shown in preview mode when there is no image data: the initial loading text, replaced
   * by the exception message when a load fails.
   */
  public String statusText; 
  private Image preview;
  public int mode; 
  /* 0 = directory, 1 = preview of image file
  */
  public int loadState;
  /* 0 = roots, 1 = content of current directory
   * 2 = read current file, -1 = idle
  */
 
  public final void paint(Graphics g) 
  {
    // Clears the background, then limits drawing to a 2-pixel inset so rows and images stay off
    // the border.
    Attribute.fillBackground(g,0,0,2,Display2.screenWidth,Display2.screenHeight,false,false);
    g.setClip(2,2,Display2.screenWidth-4,Display2.screenHeight-4);
    g.setColor(Attribute.color(47));

    // Directory mode keeps the selected row centered vertically and draws the other rows outward
    // from it. Example with screenHeight 320, titleRowHeight 20 and rowHeight 16: the highlight
    // spans y 150 to 170, rows above start at 134 and step up by 16, and rows below start at 170
    // and step down.
    if (mode == 0 && entries.size() > 0) {
      int y = Display2.screenHeight/2-titleRowHeight/2; // selected row
      Attribute.drawBar(g,2,textWidth+2,y,y+titleRowHeight,
                  Attribute.color(66),Attribute.color(67),Attribute.color(68) );
      Attribute.drawIcon(g,((MediaItem)entries.elementAt(selectedIndex)).code,4,Display2.screenHeight/2-6,
                 Graphics.LEFT|Graphics.TOP);

      g.setFont(Display2.selectedFont);
      g.setColor(Attribute.color(83));
      // fitText shortens the title to textWidth-20 pixels, matching the x offset of 20 at which
      // the text starts.
      g.drawString(Attribute.fitText(((MediaItem)entries.elementAt(selectedIndex)).title,
        textWidth-8-12, g), 20, 
        Display2.screenHeight/2-g.getFont().getHeight()/2, Graphics.LEFT|Graphics.TOP);
      
      // Non-selected rows use the screen's normal font instead of the selected font.
      g.setFont(Display2.screenGraphics.getFont());
      if (selectedIndex > 0) {
        y -= rowHeight;
        for (int i=selectedIndex-1; i>=0; i--) {
          Attribute.drawIcon(g,((MediaItem)entries.elementAt(i)).code,4,y,
                     Graphics.LEFT|Graphics.TOP);
          g.setColor(Attribute.color(84));

          g.drawString(Attribute.fitText(((MediaItem)entries.elementAt(i)).title,
            textWidth-8-12, g), 20, y, Graphics.LEFT|Graphics.TOP);
          // Stops after the row that reaches the header band (y <= rowHeight), which drawHeader,
          // called later, paints over.
          if (y <= rowHeight)
            break;
          y -= rowHeight;
        }
        // The up arrow appears only when entries exist above the selection.
        Attribute.drawUpArrow(g,Display2.screenWidth-rowHeight/2 - 4,Display2.screenHeight/2-titleRowHeight/2 - 4);
      }

      y = Display2.screenHeight/2+titleRowHeight/2;
      if (selectedIndex < entries.size() - 1) {
        for (int i=selectedIndex+1; i<entries.size(); i++) {
          Attribute.drawIcon(g,((MediaItem)entries.elementAt(i)).code,4,y,
                     Graphics.LEFT|Graphics.TOP);
          g.setColor(Attribute.color(84));
          g.drawString(Attribute.fitText(((MediaItem)entries.elementAt(i)).title,
            textWidth-8-12, g), 20, y, Graphics.LEFT|Graphics.TOP);
          // Stops after the row that reaches the last rowHeight pixels of the screen.
          if (y >= Display2.screenHeight-rowHeight)
            break;
          y += rowHeight;
        }
          
        Attribute.drawDownArrow(g,Display2.screenWidth-rowHeight/2 - 4,Display2.screenHeight/2+titleRowHeight/2 + 4);
      }
      // The header is drawn after the content in each mode, so rows or image parts scrolled under
      // it are covered.
      drawHeader(g,Attribute.text(280));
    }
    
    else if (mode == 1) {
      // Without image data the status text is shown: the loading message or the last error.
      if (previewData == null) {
        g.setColor(Attribute.color(48));
        g.drawString(statusText, Display2.screenWidth/2, 
          Display2.screenHeight/2-(g.getFont().getHeight()+4)/2, Graphics.HCENTER|Graphics.TOP);
      }
      else {
        // The image starts below the header at y rowHeight and is shifted by the scroll offsets,
        // so scrolling moves it up and left.
        g.drawImage(preview,-previewScrollX,rowHeight-previewScrollY,
                   Graphics.LEFT|Graphics.TOP);
      }
      
      drawHeader(g,Attribute.text(292));

      if(previewData != null) {
        if (previewScrollY != 0)
          Attribute.drawUpArrow(g,textWidth+rowHeight/2,rowHeight+4);
        // Shows the down arrow only while image rows remain below the visible height (screenHeight
        // minus two row heights); moveDown uses the same test.
        if (previewScrollY + Display2.screenHeight - 2 * rowHeight < preview.getHeight())
          Attribute.drawDownArrow(g,Display2.screenWidth-rowHeight/2,Display2.screenHeight-2*rowHeight);
        if (previewScrollX > 0)
          Attribute.drawLeftArrow(g,true,2,Display2.screenHeight-2*rowHeight+6);
        // Shows the right arrow while columns remain beyond the textWidth-wide viewport;
        // scrollPreviewRight uses the same test.
        if (previewScrollX+textWidth < preview.getWidth())
          Attribute.drawRightArrow(g,true,textWidth,Display2.screenHeight-2*rowHeight+6);
      }
    }

    // The overlay is drawn last, over all content below the top bar.
    Attribute.drawOverlay(g,0,topBarHeight,2,Display2.screenWidth,Display2.screenHeight-topBarHeight);
  }

  private void drawHeader(Graphics g, String title)
  {
    // Rebuilds a gradient with one colour per pixel row of the header and draws it as one
    // horizontal line per row, then centers the title in the bar.
    palette = Attribute.gradient(Attribute.color(62),Attribute.color(63),rowHeight);
    for (int i=0; i<rowHeight; i++){
      g.setColor(palette[i]);
      g.drawLine(0,i,Display2.screenWidth+1,i);
    }

    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.setColor(Attribute.color(64));
    g.drawString(title, Display2.screenWidth/2, 
      rowHeight/2-Display2.textHeight(g)/2, Graphics.HCENTER|Graphics.TOP);
  }

  public final void moveUp()
  {
    // Shares this object's lock with the other input methods and openSelected.
    synchronized (this) {
      if (mode == 0) { // Directory shifting
        if (selectedIndex > 0)
          selectedIndex--;
      }
      else if (mode == 1) { // Preview shifting
        // Scrolls up 20 pixels per call and stops at 0; for example, an offset of 12 goes to 0.
        if (previewScrollY > 0) {
          if (previewScrollY > 20)
            previewScrollY -= 20;
          else
            previewScrollY = 0;
        }
      }
    }
  }

  public final void moveDown()
   {
    synchronized (this) {
      if (mode == 0) { // Directory shifting
        if (selectedIndex < entries.size() - 1)
          selectedIndex++;
        }
      else if (mode == 1) { // Preview shifting
        // Visible image height: the screen minus two row heights.
        int visibleRows = Display2.screenHeight - 2 * rowHeight;
        if (preview != null && preview.getHeight() > previewScrollY + visibleRows) {

          // Steps 20 pixels, but never past the point where the image bottom meets the viewport
          // bottom. Example: with image height 300, visibleRows 288 and offset 0, 12 pixels
          // remain, so the offset becomes 12 and further calls do nothing.
          if (preview.getHeight() - previewScrollY - visibleRows < 20)
            previewScrollY += preview.getHeight() - previewScrollY - visibleRows;
          else
            previewScrollY += 20;
        }
      }
    }
  }

  /**
   * Moves the preview 20 pixels left, stopping at 0, and returns whether it moved; returns false
   * outside preview mode or at the left edge.
   */
  public final boolean scrollPreviewLeft()
  {
    synchronized (this) {
      if (mode == 1) {
        if (previewScrollX > 0) {
          if (previewScrollX <= 20)
            previewScrollX = 0;
          else
            previewScrollX -= 20;
          return true;
        }
      }
      return false;
    }
  }
    
  /**
   * Moves right by 20 pixels, or by what remains up to the edge where previewScrollX + textWidth
   * equals the image width; returns false if nothing moved.
   */
  public final boolean scrollPreviewRight()
  {
    synchronized (this) {
      if (mode == 1) {
        if (preview != null && previewScrollX+textWidth < preview.getWidth()) {
          if (preview.getWidth()-previewScrollX-textWidth <= 20)
            previewScrollX += preview.getWidth()-previewScrollX-textWidth;
          else
            previewScrollX += 20;
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Acts on the selected entry according to its code and hands the work to the loader thread by
   * setting loadState and notifying it.
   */
  public final void openSelected()
  {
    synchronized (this) {
      // An empty list, for example when the roots could not be read, only shows an alert and
      // refreshes; no state changes and the thread is not woken.
      if (entries.size() == 0) {
        owner.showAlert(Attribute.text(316),43,Attribute.text(152),Display2.alertTarget,1,-1); 
        owner.refresh(Integer.MAX_VALUE);
        return;
      }
      
      // Codes 34 (mp3) and 35 (other) match no case, so only the notify below runs.
      switch (((MediaItem)entries.elementAt(selectedIndex)).code) {
        // open preview of image file
        case 33:
          // Image file: switches to preview mode and lets run read and decode currentPath.
          mode = 1;
          loadState = 2;
          currentPath = ((MediaItem)entries.elementAt(selectedIndex)).path;
          break;

        // folder
        case 32:
          // Folder: its path becomes current and is pushed so the up entry can return to it.
          currentPath = ((MediaItem)entries.elementAt(selectedIndex)).path;
          pathStack.addElement(currentPath);
          loadState = 1;
          break;

        // .. ( one folder up )
        case 36:
          // The up entry carries a path only below the first directory level. There the current
          // directory is popped and its parent, now last on the stack, is listed. At the first
          // level the path is null, and control falls through to rereading the roots.
          if (((MediaItem)entries.elementAt(selectedIndex)).path != null) {
            pathStack.removeElementAt(pathStack.size()-1);
            currentPath = pathStack.elementAt(pathStack.size()-1).toString();
            loadState = 1;
            break;
          }
          loadState = 0;
      }
      try {
        // Wakes run if it is waiting in its idle branch; notify needs this object's lock, which
        // the enclosing synchronized block holds.
        notify();
      }
      catch (Exception ignore) {
      }
    }
  }

  /**
   * Sizes come from the display's fonts and screen. loadState keeps Java's default of 0, so the
   * thread's first pass reads the roots.
   */
  public FileBrowser(Display2 d)
  {
    owner = d;
    rowHeight = Display2.screenGraphics.getFont().getHeight();
    topBarHeight = Display2.topOffset;
    titleRowHeight = Display2.selectedFont.getHeight()+4;
    textWidth = Display2.screenWidth - rowHeight;
    mode = 0;
    statusText = Attribute.text(238);
    entries = new Vector();
    pathStack = new Vector();
  }

  /**
   * Each pass handles the pending loadState, sets it to -1 and asks the owner to refresh. An idle
   * pass waits until openSelected notifies or 30 seconds pass, and then refreshes as well.
   */
  public final void run()
  {
    while (true) {
      if (loadState == 0) { // read roots
        Enumeration e;
        // Reading the roots starts a fresh navigation, so the path history is dropped.
        pathStack.removeAllElements();

        try {
          e = FileSystemRegistry.listRoots();
          entries.removeAllElements();
          // Each accepted root becomes a folder entry (code 32) whose path and title are both the
          // root name.
          for (; e.hasMoreElements();) {
            String fsname = (String)e.nextElement();
            if (fsname.length() < 5) // only short root names are listed
              entries.addElement(new MediaItem(32,0,fsname,fsname));
          }
        }
        catch(SecurityException se) {
          owner.showAlert(Attribute.text(25),Display2.alertKind,Attribute.text(120),
          Display2.alertTarget,2,-1);
        }
        catch( Exception x ) {
          owner.showAlert(Attribute.text(316),Display2.alertKind,Attribute.text(120),
          Display2.alertTarget,2,-1);
        }
        loadState = -1;
      }
      
      else if (loadState == 1) { // access directory content
        FileConnection fc = null;
        String path = currentPath;
        // The selection goes back to the first row, the up entry, for every new listing.
        selectedIndex = 0;
        try {
          // Child paths are built as path+fileName, so each directory path must end with '/', as
          // root names and the directory names returned by list() do.
          fc = (FileConnection)Connector.open("file:///"+path,Connector.READ);
          Enumeration e = fc.list();
          String fileName;
          entries.removeAllElements();

          // The up entry comes first in every listing. Below the first level it carries the
          // current directory's path; at the first level it carries null, which openSelected uses
          // to go back to the roots.
          if (pathStack.size() != 1)
            entries.addElement(new MediaItem(36,0,pathStack.elementAt(pathStack.size()-1).toString(),"..."));
          else
            entries.addElement(new MediaItem(36,0,null,"..."));

          for(; e.hasMoreElements() ;) {
            fileName = (String)e.nextElement();
            
            // Each child is typed from its name by getLinkType and stores its full path.
            entries.addElement(new MediaItem(getLinkType(fileName),0,path+fileName,fileName));
          }
        }
        catch (Exception x) {
          owner.showAlert(x.toString(),Display2.alertKind,Attribute.text(120),
          Display2.alertTarget,2,-1);
        }
        finally {
          // Close failures, including when no connection was opened, are ignored.
          try {
            fc.close();
          }
          catch (Exception ignore) {
          }
        }
        loadState = -1;
      }
      
      else if (loadState == 2) { // read file
        FileConnection fc = null;
        ByteArrayOutputStream content = null;
        InputStream contentIn = null;
        byte[] data;
        String path = currentPath; // file name
        
        try {
          // The inner try turns every read failure into a plain Exception whose message statusText
          // will show: the size-limit text, a permission text for SecurityException, or the
          // original message.
          try {
            fc = (FileConnection)Connector.open("file:///"+path,Connector.READ);
            if(fc.fileSize() > 153600) // files larger than 150 KB are not read
              throw new Exception(Attribute.text(125));
 
            contentIn = fc.openInputStream();
            
            content = new ByteArrayOutputStream(); 
            // Copies bytes one at a time until end of stream; the 150 KB check above bounds the
            // buffer.
            for(int c; (c = contentIn.read()) != -1;) {
              content.write(c);
            }
            data = content.toByteArray();
          }
          catch (SecurityException se) {
            throw new Exception(Attribute.text(384));
          }
          catch (Exception x) {
            throw new Exception(x.getMessage());
          }
          finally {
            // Each resource is closed in its own try, so a failure or null on one does not skip
            // the others.
            try {
              fc.close();
            }
            catch (Exception ignore) {
            }
            try {
              content.close();
            }
            catch (Exception ignore) {
            }
            try {
              contentIn.close();
            }
            catch (Exception ignore) {
            }
          }
          
          // Decoding is outside the inner try, and previewData is assigned only after the image
          // decodes; a decode error goes to the outer catch and becomes the status text.
          preview = Image.createImage(data,0,data.length);
          this.previewData = data;
        }
        catch (Exception x) {
          statusText = x.getMessage();
        }

        // The offsets reset whether or not the load succeeded, so a new image opens at its
        // top-left corner.
        loadState = -1;
        previewScrollY = 0;
        previewScrollX = 0;
      }
      
      else { // go to sleep state
        synchronized (this) {
          try {
            // Rechecked under the lock: if openSelected set a new state since the loop test, the
            // wait is skipped and its notify is not lost.
            if (loadState == -1)
              wait(30000);
          }
          catch (Exception ignore) {
          }
        }
      }
      // Refreshes after every pass, including each 30-second timeout.
      owner.refresh(Integer.MAX_VALUE);
    }
  }

  // 32 = folder, 34 = mp3, 33 = image, 36 = up, 35 = other
  private int getLinkType(String path)
  {
    // Lowercasing makes the suffix tests case-insensitive, so "Photo.JPG" gives 33. The
    // trailing-'/' test runs first, so a directory counts as a folder whatever its name, and
    // anything unmatched gets 35.
    path = path.toLowerCase();
    if (path.endsWith("/"))
      return(32);
    if (path.endsWith(".mp3"))
      return(34);
    if (path.endsWith(".gif") || path.endsWith(".jpeg") || path.endsWith(".jpg") ||
        path.endsWith(".png"))
      return(33);
    if (path.endsWith("..."))
      return(36);
    return(35);
  }
}
