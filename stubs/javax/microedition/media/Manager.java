/*
 * Stand-in for JSR-135 (MMAPI) javax.microedition.media.Manager, replacing MicroEmulator's own
 * (whose createPlayer(String) returns null). Only the two members the program calls:
 * createPlayer("capture://...") gives the stand-in camera (CameraPlayer); any other locator is read
 * through Connector and played like a stream of the type its extension names; createPlayer(stream, type)
 * hands on to MicroEmulator's SampledAudioPlayer / MidiAudioPlayer as its Manager did.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

import org.microemu.MIDletBridge;

public final class Manager
{
  private Manager()
  {
  }

  /**
   * capture://... : the stand-in camera (capture://audio: no such device). Otherwise the locator
   * is opened with Connector, read whole, closed, and played as the type of its extension.
   */
  public static Player createPlayer(String locator) throws IOException, MediaException
  {
    if (locator == null) {
      throw new IllegalArgumentException("locator is null");
    }
    if (locator.startsWith("capture://")) {
      String device = locator.substring(10);
      if (device.startsWith("audio")) {
        throw new MediaException("no audio capture device: " + locator);
      }
      return new CameraPlayer(locator);
    }
    String type = typeOf(locator);
    if (type == null) {
      throw new MediaException("unsupported content type: " + locator);
    }
    return createPlayer(new ByteArrayInputStream(read(locator)), type);
  }

  /**
   * audio/x-wav, audio/basic, audio/mpeg: MicroEmulator's SampledAudioPlayer; audio/midi: its
   * MidiAudioPlayer. The player is registered with MIDletBridge (closed when the MIDlet ends).
   */
  public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
  {
    if (stream == null) {
      throw new IllegalArgumentException("stream is null");
    }
    if (type == null) {
      throw new MediaException("content type not given");
    }
    if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
      SampledAudioPlayer sampled = new SampledAudioPlayer();
      String failure = null;
      try {
        if (!sampled.open(stream, type)) {
          failure = "see the printed cause"; // open() printed it: unknown format, line unavailable
        }
      }
      catch (IllegalArgumentException noLine) { // AudioSystem.getLine: no line for this format
        failure = noLine.getMessage();
      }
      if (failure != null) {
        sampled.close();
        throw new MediaException("cannot play " + type + " stream: " + failure);
      }
      MIDletBridge.addMediaPlayer(sampled);
      return sampled;
    }
    if (type.equals("audio/midi")) {
      // MidiAudioPlayer.open() returns false even when it succeeds, so its result says nothing.
      MidiAudioPlayer midi = new MidiAudioPlayer();
      midi.open(stream, type);
      MIDletBridge.addMediaPlayer(midi);
      return midi;
    }
    throw new MediaException("unsupported content type: " + type);
  }

  // The content type named by the locator's extension (query and fragment left out), or null.
  private static String typeOf(String locator)
  {
    String path = locator;
    int end = path.indexOf('?');
    if (end >= 0) {
      path = path.substring(0, end);
    }
    end = path.indexOf('#');
    if (end >= 0) {
      path = path.substring(0, end);
    }
    path = path.toLowerCase();
    if (path.endsWith(".wav")) {
      return "audio/x-wav";
    }
    if (path.endsWith(".mid") || path.endsWith(".midi")) {
      return "audio/midi";
    }
    if (path.endsWith(".mp3")) {
      return "audio/mpeg";
    }
    if (path.endsWith(".au")) {
      return "audio/basic";
    }
    return null;
  }

  // The whole content behind the locator; the connection is closed before returning.
  private static byte[] read(String locator) throws IOException
  {
    Connection connection = Connector.open(locator, Connector.READ);
    InputStream in = null;
    try {
      if (!(connection instanceof InputConnection)) {
        throw new IOException("not readable: " + locator);
      }
      if (connection instanceof HttpConnection) {
        int status = ((HttpConnection) connection).getResponseCode();
        if (status != HttpConnection.HTTP_OK) {
          throw new IOException("HTTP " + status + ": " + locator);
        }
      }
      in = ((InputConnection) connection).openInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int n;
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    }
    finally {
      if (in != null) {
        try {
          in.close();
        }
        catch (IOException ignore) {
        }
      }
      connection.close();
    }
  }
}
