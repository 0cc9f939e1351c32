/*
 * The program's only Canvas and its command listener. The constructor fills static fields with
 * screen size, fonts, platform, version and server mode, builds the commands, creates ClientState,
 * PageManager and Browser, and starts a 200 ms RefreshTask timer and a one-shot PollTask. paint
 * draws everything into an off-screen buffer, choosing by screen among the file browser, the
 * camera view and the browser page with its gradient title bar, then copies the buffer in one
 * drawImage. Key presses and commands switch screens, move link focus, open URLs or bookmarks and
 * end with a refresh. Other classes read the static fields directly, so the constructor has to run
 * before they are used.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import main.Main;

public final class Display2 extends Canvas implements CommandListener
{
  /**
   * Captured once at construction and not updated later.
   */
  public static int screenWidth;
  public static int screenHeight;
  public static Font font;
  public static Font selectedFont;
  public static int titleHeight;
  /**
   * Title bar height, the bold font height plus 6; page content starts below it.
   */
  public static int topOffset;
  /**
   * Graphics of the off-screen buffer, shared with every painter through paint.
   */
  public static Graphics screenGraphics;
  public static String platform;
  public static int deviceType;
  public static String version;
  public static String userAgent;
  public static int mode; // 1 = HTTP, 2 = socket
  public static PacketBundle settings;
  public static Displayable alertTarget;
  public static int alertKind = 44;
  /**
   * Page.setState acts only when it is passed this value.
   */
  public static int loadFlag = 1;
  /**
   * The raw key code, stored before it is mapped to a game action.
   */
  public static int lastKey;

  public Display display;
  public Form cameraForm;

  Main midlet;
  ClientState clientState;
  PageManager pageManager;
  Browser browser;
  FileBrowser fileBrowser;
  VideoCapture camera;
  int screen; // 0 = browser, 1 = file browser, 2 = camera
  TextBox urlBox;
  List bookmarkList;
  /**
   * PageInfo entries in the same order as bookmarkList, so a list index selects the matching
   * entry.
   */
  private Vector bookmarks;
  private Image buffer;
  private Timer timer;
  private Timer pollTimer;
  private PollTask pollTask;

  Command goCommand;
  Command backCommand;
  Command reloadCommand;
  Command stopCommand;
  Command bookmarkCommand;
  Command bookmarksCommand;
  Command filesCommand;
  Command cameraCommand;
  Command exitCommand;
  Command captureCommand;
  Command openCommand;
  Command deleteCommand;

  public Display2(Main midlet)
  {
    this.midlet = midlet;
    display = Display.getDisplay(midlet);
    screenWidth = getWidth();
    screenHeight = getHeight();
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    selectedFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    titleHeight = selectedFont.getHeight();
    topOffset = titleHeight + 6;
    // A full-screen buffer that receives all drawing through screenGraphics before it is shown.
    buffer = Image.createImage(screenWidth, screenHeight);
    screenGraphics = buffer.getGraphics();
    screenGraphics.setFont(font);
    platform = System.getProperty("microedition.platform");
    // 1 when the platform string starts with the given prefix, otherwise 0, including when the
    // property is null.
    deviceType = platform != null && platform.startsWith("SonyEricsson") ? 1 : 0;
    version = midlet.getAppProperty("MIDlet-Version");
    userAgent = Attribute.text(193) + "/" + version;
    ClientState.baseUrl = midlet.getAppProperty("Server-URL");
    mode = ClientState.baseUrl.startsWith("socket://") ? 2 : 1;
    settings = new PacketBundle();
    String locale = System.getProperty("microedition.locale");
    // The locale defaults to "en" when the property is missing.
    settings.addItem(new Attribute((short)6, locale != null ? locale : "en"));
    settings.addItem(new Attribute((short)8, 0));
    alertTarget = this;

    // Labels come from the text table, so a missing id shows as '#' plus the id.
    goCommand = new Command(Attribute.text(400), Command.OK, 1);
    backCommand = new Command(Attribute.text(401), Command.BACK, 1);
    reloadCommand = new Command(Attribute.text(402), Command.SCREEN, 2);
    stopCommand = new Command(Attribute.text(403), Command.SCREEN, 3);
    bookmarkCommand = new Command(Attribute.text(404), Command.SCREEN, 4);
    bookmarksCommand = new Command(Attribute.text(405), Command.SCREEN, 5);
    filesCommand = new Command(Attribute.text(406), Command.SCREEN, 6);
    cameraCommand = new Command(Attribute.text(407), Command.SCREEN, 7);
    exitCommand = new Command(Attribute.text(408), Command.EXIT, 8);
    captureCommand = new Command(Attribute.text(409), Command.OK, 1);
    openCommand = new Command(Attribute.text(410), Command.OK, 1);
    deleteCommand = new Command(Attribute.text(411), Command.SCREEN, 2);
    addCommand(goCommand);
    addCommand(backCommand);
    addCommand(reloadCommand);
    addCommand(stopCommand);
    addCommand(bookmarkCommand);
    addCommand(bookmarksCommand);
    addCommand(filesCommand);
    addCommand(cameraCommand);
    addCommand(exitCommand);
    setCommandListener(this);
    cameraForm = new Form(Attribute.text(292));
    // The camera form starts with only back; capture is added each time the camera screen opens.
    cameraForm.addCommand(backCommand);
    cameraForm.setCommandListener(this);

    // ClientState is created before the PageManager that takes it, and the timers start last,
    // after the objects their tasks use exist.
    clientState = new ClientState(this);
    pageManager = new PageManager(this, clientState);
    browser = new Browser(this);
    timer = new Timer();
    // First run after 200 ms, then every 200 ms; PollTask runs once, at once, on its own timer.
    timer.schedule(new RefreshTask(clientState), 200L, 200L);
    pollTask = new PollTask(browser, this, true);
    pollTimer = new Timer();
    pollTimer.schedule(pollTask, 0L);
  }

  public static int getSetting(int id)
  {
    Integer value = settings.getInteger((short)id);
    // A setting that is absent reads as 0.
    return value != null ? value.intValue() : 0;
  }

  public static int textHeight(Graphics g)
  {
    return g.getFont().getHeight();
  }

  public static void logMessage(String s, boolean show)
  {
    System.out.println(s);
    // Always printed; an alert appears only when asked for and alertTarget is this canvas.
    if (show && alertTarget instanceof Display2)
      ((Display2)alertTarget).showAlert(s, alertKind, Attribute.text(120), alertTarget, 2, -1);
  }

  public static Object[] openStream(byte[] b)
  {
    ByteArrayInputStream in = new ByteArrayInputStream(b);
    // Index 0 is the byte stream and index 1 a DataInputStream over it; callers cast the element
    // they need.
    return new Object[] { in, new DataInputStream(in) };
  }

  public final void refresh()
  {
    refresh(Integer.MAX_VALUE);
  }

  // parts: 2 title bar, 64 activity mark, 128 page
  public final void refresh(int parts)
  {
    // Only exactly 2 or 64 limits the repaint to the title strip; 128, any combination such as 66,
    // or the default MAX_VALUE repaints everything.
    if (parts == 2 || parts == 64)
      repaint(0, 0, screenWidth, topOffset);
    else
      repaint();
  }

  public final void showAlert(String text, int icon, String title, Displayable next, int type, int timeout)
  {
    // Type 2 gives an error alert and anything else an info alert; -1 keeps it until dismissed,
    // and next is shown afterwards.
    Alert alert = new Alert(title, text, Attribute.icon(icon), type == 2 ? AlertType.ERROR : AlertType.INFO);
    alert.setTimeout(timeout == -1 ? Alert.FOREVER : timeout);
    display.setCurrent(alert, next);
  }

  protected final void paint(Graphics g)
  {
    Graphics s = screenGraphics;
    // The clip and font are reset because painters share this Graphics and may leave a narrow clip
    // behind.
    s.setClip(0, 0, screenWidth, screenHeight);
    s.setFont(font);
    if (screen == 1)
      fileBrowser.paint(s);
    else if (screen == 2)
      camera.paint(s);
    else
    {
      Attribute.fillBackground(s, 0, 0, 0, screenWidth, screenHeight, false, false);
      pageManager.paint(s, true);
      // Page painting clips to the content area, so the clip is widened again before the title bar
      // is drawn.
      s.setClip(0, 0, screenWidth, screenHeight);
      // One color for each pixel row of the title bar.
      int[] bar = Attribute.gradient(Attribute.color(62), Attribute.color(63), topOffset);
      for (int i = 0; i < topOffset; i++)
      {
        s.setColor(bar[i]);
        s.drawLine(0, i, screenWidth, i);
      }
      s.setFont(selectedFont);
      s.setColor(Attribute.color(64));
      // The title is fitted to the width minus 20 pixels, which leaves room for the activity mark
      // at the right.
      s.drawString(Attribute.fitText(pageManager.getTitle(), screenWidth - 20, s), 4, 3, Graphics.LEFT | Graphics.TOP);
      if (browser.idleTicks > 0)
      {
        // The parity of time/300 flips every 300 ms, switching between a filled 7x7 square and its
        // outline, since drawRect of 6 covers 7 pixels.
        if (System.currentTimeMillis() / 300 % 2 == 0)
          s.fillRect(screenWidth - 12, topOffset / 2 - 3, 7, 7);
        else
          s.drawRect(screenWidth - 12, topOffset / 2 - 3, 6, 6);
      }
      s.setFont(font);
      // The frame around the content area is drawn last, over the page.
      Attribute.drawOverlay(s, 0, topOffset, 0, screenWidth, screenHeight - topOffset);
    }
    // Only the finished buffer reaches the screen, so partly drawn frames are never shown.
    g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
  }

  protected final void keyPressed(int keyCode)
  {
    lastKey = keyCode;
    int action = 0;
    try
    {
      // getGameAction can throw for a code with no game action; action then stays 0 and matches no
      // branch.
      action = getGameAction(keyCode);
    }
    catch (Exception ignored)
    {
    }
    // Keys are handled only on the file browser and browser screens; the camera screen ignores
    // them.
    if (screen == 1)
    {
      if (action == UP)
        fileBrowser.moveUp();
      else if (action == DOWN)
        fileBrowser.moveDown();
      else if (action == LEFT)
        fileBrowser.scrollPreviewLeft();
      else if (action == RIGHT)
        fileBrowser.scrollPreviewRight();
      else if (action == FIRE)
        fileBrowser.openSelected();
    }
    else if (screen == 0)
    {
      // Up and down move through the page manager's link navigation, and fire opens the focused
      // link of the current page.
      if (action == UP)
        pageManager.goBack();
      else if (action == DOWN)
        pageManager.goForward();
      else if (action == FIRE && pageManager.page != null)
        pageManager.openUrl(pageManager.page.link);
    }
    // Repaints after every key, even one that was ignored.
    refresh();
  }

  private void showBookmarks() throws Exception
  {
    // Reloaded from the store on each call, so the list is current after a delete.
    bookmarks = browser.listBookmarks();
    bookmarkList = new List(Attribute.text(405), List.IMPLICIT);
    for (int i = 0; i < bookmarks.size(); i++)
    {
      PageInfo info = (PageInfo)bookmarks.elementAt(i);
      // An entry without a title shows its URL.
      bookmarkList.append(info.title != null ? info.title : info.url, null);
    }
    // As the select command, openCommand fires when an entry is chosen.
    bookmarkList.setSelectCommand(openCommand);
    bookmarkList.addCommand(deleteCommand);
    bookmarkList.addCommand(backCommand);
    bookmarkList.setCommandListener(this);
    display.setCurrent(bookmarkList);
  }

  public void commandAction(Command c, Displayable d)
  {
    try
    {
      // Branch order matters: the narrower checks, such as go from urlBox or back on cameraForm,
      // must come before the general go and back cases. Any exception becomes an error alert over
      // the canvas.
      if (c == exitCommand)
      {
        // Retries are turned off and the connection dropped without an alert before the timers
        // stop and the midlet exits.
        clientState.retryEnabled = false;
        clientState.handleFailure(false);
        timer.cancel();
        pollTask.cancel();
        pollTimer.cancel();
        midlet.exit();
      }
      else if (c == goCommand && d == urlBox)
      {
        display.setCurrent(this);
        pageManager.open(Attribute.normalizeUrl(urlBox.getString()), null, false, true);
      }
      else if (c == goCommand)
      {
        urlBox = new TextBox(Attribute.text(412), pageManager.page != null ? pageManager.page.url : "http://", 256, TextField.URL);
        urlBox.addCommand(goCommand);
        urlBox.addCommand(backCommand);
        urlBox.setCommandListener(this);
        display.setCurrent(urlBox);
      }
      else if (c == backCommand && d == cameraForm)
      {
        // The player is stopped before leaving the camera screen.
        camera.stopPlayer();
        screen = 0;
        display.setCurrent(this);
      }
      else if (c == backCommand && d != this)
        display.setCurrent(this);
      else if (c == backCommand && screen == 1 && fileBrowser.mode == 1)
      {
        // Back from the preview (mode 1) returns to the file list (mode 0) instead of leaving the
        // file browser.
        fileBrowser.mode = 0;
        fileBrowser.previewData = null;
        fileBrowser.statusText = Attribute.text(238);
      }
      else if (c == backCommand && screen != 0)
        screen = 0;
      else if (c == backCommand)
      {
        String key = pageManager.popHistory();
        if (key != null && key.startsWith("P"))
          pageManager.open(key.substring(1, key.indexOf(' ')), key.substring(key.indexOf(' ') + 1), false, true);
        else if (key != null)
          pageManager.open(key, null, false, true);
      }
      else if (c == reloadCommand)
        pageManager.refreshPage();
      else if (c == stopCommand)
        pageManager.cancelLoad();
      else if (c == bookmarkCommand && pageManager.page != null && pageManager.page.loaded)
        browser.addBookmark(pageManager.page);
      else if (c == bookmarksCommand)
        showBookmarks();
      else if (c == openCommand && bookmarkList.getSelectedIndex() != -1)
      {
        screen = 0;
        display.setCurrent(this);
        // The selected index matches bookmarks because both were built in the same loop.
        pageManager.open(((PageInfo)bookmarks.elementAt(bookmarkList.getSelectedIndex())).url, null, false, true);
      }
      else if (c == deleteCommand && bookmarkList.getSelectedIndex() != -1)
      {
        browser.deleteBookmark(((PageInfo)bookmarks.elementAt(bookmarkList.getSelectedIndex())).pageId);
        showBookmarks();
      }
      else if (c == filesCommand)
      {
        // The file browser is created and started only once and reused after that.
        if (fileBrowser == null)
        {
          fileBrowser = new FileBrowser(this);
          fileBrowser.start();
        }
        screen = 1;
      }
      else if (c == cameraCommand)
      {
        // A new capture object is made each time; the capture command is put back because pressing
        // it removes it.
        cameraForm.deleteAll();
        camera = new VideoCapture(this);
        cameraForm.addCommand(captureCommand);
        screen = 2;
        display.setCurrent(cameraForm);
      }
      else if (c == captureCommand)
      {
        // Removed so a capture cannot be started twice.
        cameraForm.removeCommand(captureCommand);
        camera.start();
      }
    }
    catch (Exception e)
    {
      showAlert(e.toString(), alertKind, Attribute.text(120), this, 2, -1);
    }
    // Repaints after every command, including one that failed.
    refresh();
  }
}
