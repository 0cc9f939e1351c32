package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import server.SessionServer;

public final class SocketTest
{
  @Test
  public void pagesLoadOverASocketThatIsConnectedAgainAfterADrop() throws Exception
  {
    Display2 canvas = Emulator.start(true);
    Emulator.waitFor(() -> "Home".equals(canvas.pageManager.getTitle())
        && canvas.pageManager.getEntry(Emulator.site("photo.png")) != null);
    Emulator.server.close();
    Emulator.server = new SessionServer(Emulator.httpPort, Emulator.socketPort, "stubs/www");
    Emulator.waitFor(() -> !ClientState.liteMode);
    Emulator.key(Canvas.FIRE);
    Emulator.waitFor(() -> "Second".equals(canvas.pageManager.getTitle()));
    Emulator.waitFor(() -> Emulator.server.fetched.contains(Emulator.site("second.html")));
  }
}
