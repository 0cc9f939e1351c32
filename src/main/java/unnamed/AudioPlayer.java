/*
 * Plays one sound on a worker thread, either from a URL or from an in-memory byte array tagged
 * audio/x-wav. startPlayback starts the thread unless one is running. run builds a Player through
 * Manager when none exists or it is unrealized, starts it, swallows any error and then clears
 * thread. isFinished therefore turns true once the thread ends, which is right after start()
 * returns or fails, and it is also true before playback was ever requested.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class AudioPlayer
    implements Runnable {
    private String url;
    private byte data[];
    private volatile Thread thread;
    private Player player;
    private String mimeType;

    public final void run() {
        if (Thread.currentThread() == thread) {
            try {
                if (url != null && data == null) {
                    if (player == null || player.getState() == Player.UNREALIZED) {
                        // URL sources wait 5 s before their player is created.
                        Thread.sleep(5000L);
                        player = Manager.createPlayer(url);
                    }
                } else if (data != null && url == null && (player == null || player.getState() == Player.UNREALIZED) && data != null && mimeType != null) {
                    player = Manager.createPlayer((InputStream) Display2.openStream(data)[1], mimeType);
                }
                player.start();
            } catch (Exception ex) {
            }
        }
        thread = null;
    }

    public final void startPlayback() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public final synchronized boolean isFinished() {
        return thread == null;
    }
    public AudioPlayer(byte audioData[]) {
        data = audioData;
        mimeType = "audio/x-wav";
    }

    public AudioPlayer(String s) {
        url = s;
    }
}
