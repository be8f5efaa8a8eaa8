package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for the phone's camera: the MMAPI (JSR-135) video control, which none of the host
 * packages serves. It declares only the members the client calls. The host's camera player
 * (javax.microedition.media.CapturePlayer in these stubs) implements it.
 */
public interface VideoControl extends Control {
	/**
	 * Display mode for initDisplayMode: the viewfinder is returned as an LCDUI Item.
	 */
	int USE_GUI_PRIMITIVE = 0;

	/**
	 * Sets up the viewfinder; with USE_GUI_PRIMITIVE it returns the Item to append to a Form.
	 */
	Object initDisplayMode(int mode, Object arg);

	void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

	/**
	 * Takes a picture, encoded as imageType asks, e.g. "encoding=png&width=320&height=240".
	 */
	byte[] getSnapshot(String imageType) throws MediaException;
}
