/*
 * Stand-in for JSR-135's javax.microedition.media.Manager, replacing MicroEmulator's own (whose createPlayer(String)
 * returns null); only the members the program calls. capture://... gives the stand-in camera (CameraPlayer); another
 * locator is read through Connector and played like a stream of the type its extension names; a stream goes to
 * MicroEmulator's own SampledAudioPlayer or MidiAudioPlayer as its Manager did.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

import org.microemu.MIDletBridge;

public final class Manager
{
  public static Player createPlayer(String locator) throws IOException, MediaException
  {
    if (locator.startsWith("capture://"))
      return new CameraPlayer();
    String name = locator.toLowerCase();
    String type = name.endsWith(".mid") ? "audio/midi" : name.endsWith(".mp3") ? "audio/mpeg"
        : name.endsWith(".au") ? "audio/basic" : "audio/x-wav";
    InputConnection connection = (InputConnection)Connector.open(locator, Connector.READ);
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    try
    {
      InputStream in = connection.openInputStream();
      byte[] chunk = new byte[4096];
      for (int n; (n = in.read(chunk)) != -1; )
        content.write(chunk, 0, n);
      in.close();
    }
    finally
    {
      connection.close();
    }
    return createPlayer(new ByteArrayInputStream(content.toByteArray()), type);
  }

  public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
  {
    if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg"))
    {
      SampledAudioPlayer player = new SampledAudioPlayer();
      player.open(stream, type);
      MIDletBridge.addMediaPlayer(player);
      return player;
    }
    else if (type.equals("audio/midi"))
    {
      MidiAudioPlayer player = new MidiAudioPlayer();
      player.open(stream, type);
      MIDletBridge.addMediaPlayer(player);
      return player;
    }
    return null;
  }
}
