/*
 * Stand-in for JSR-135 (MMAPI) javax.microedition.media.control.VideoControl (not served by
 * MicroEmulator): only the members the program calls. CameraPlayer in javax.microedition.media
 * implements it for the stand-in camera.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control
{
  /** initDisplayMode: the video is shown by an lcdui Item. */
  int USE_GUI_PRIMITIVE = 0;

  /** Returns the object that shows the video: for USE_GUI_PRIMITIVE an lcdui Item. */
  Object initDisplayMode(int mode, Object arg);

  /** Size of the shown video (the Item's content), in pixels. */
  void setDisplaySize(int width, int height) throws MediaException;

  /** A still picture, e.g. "encoding=jpeg&width=320&height=240"; null: the default format. */
  byte[] getSnapshot(String imageType) throws MediaException;
}
