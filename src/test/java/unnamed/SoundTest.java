/*
 * Follows a WAV link and checks that MicroEmulator creates a player for audio/x-wav and removes it
 * again when the sound ends. Its list of players is read through a private static field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public final class SoundTest
{
  @Test
  public void aWavLinkIsPlayedByMicroEmulatorsPlayer() throws Exception
  {
    Display2 canvas = Emulator.start(false);
    Emulator.waitFor(() -> "Home".equals(canvas.pageManager.getTitle()));
    // Presses DOWN until the focused link is tone.wav; nothing bounds this loop if the link never
    // comes.
    while (!"tone.wav".equals(canvas.pageManager.page.link))
      Emulator.key(Canvas.DOWN);
    Field field = MIDletBridge.class.getDeclaredField("players");
    field.setAccessible(true);
    // The list is read live, so the waits below see players being added and removed.
    List players = (List)field.get(null);
    Emulator.key(Canvas.FIRE);
    Emulator.waitFor(() -> !players.isEmpty());
    Player player = (Player)players.get(0);
    assertEquals("audio/x-wav", player.getContentType());
    Emulator.waitFor(() -> !players.contains(player)); // it closes itself at the end of the sound
  }
}
