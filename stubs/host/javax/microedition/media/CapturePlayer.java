package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

/**
 * Host stand-in for the phone's camera, opened by Manager for a "capture://" locator. It has no
 * picture: the viewfinder is a blank image, and every snapshot is a blank (white) image of the
 * requested size, encoded as asked ("encoding=png" or "encoding=jpeg"; PNG when none is given).
 */
final class CapturePlayer implements Player, VideoControl {
	private static final int VIEW_WIDTH = 160;
	private static final int VIEW_HEIGHT = 120;
	// Snapshot size when the request names none
	private static final int SNAPSHOT_WIDTH = 320;
	private static final int SNAPSHOT_HEIGHT = 240;

	private int state = UNREALIZED;
	private final Vector listeners = new Vector();
	private ImageItem viewfinder;
	private boolean fullScreen;

	public Control[] getControls() {
		return new Control[] { this };
	}

	/**
	 * Only the video control is offered, by its short or full name.
	 */
	public Control getControl(String type) {
		if ("VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type)) {
			return this;
		}
		return null;
	}

	public void realize() throws MediaException {
		checkOpen();
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		prefetch();
		if (state == PREFETCHED) {
			state = STARTED;
			notifyListeners(PlayerListener.STARTED, new Long(0));
		}
	}

	public void stop() throws MediaException {
		checkOpen();
		if (state == STARTED) {
			state = PREFETCHED;
			notifyListeners(PlayerListener.STOPPED, new Long(0));
		}
	}

	public void deallocate() {
		checkOpen();
		if (state == STARTED || state == PREFETCHED) {
			state = REALIZED;
		}
	}

	public void close() {
		if (state != CLOSED) {
			state = CLOSED;
			notifyListeners(PlayerListener.CLOSED, null);
		}
	}

	/**
	 * A live camera has no media time to move to.
	 */
	public long setMediaTime(long now) throws MediaException {
		checkOpen();
		throw new MediaException("capture has no media time");
	}

	public long getMediaTime() {
		checkOpen();
		return TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		checkOpen();
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		checkOpen();
		return "video/raw";
	}

	public void setLoopCount(int count) {
		checkOpen();
	}

	public void addPlayerListener(PlayerListener listener) {
		checkOpen();
		if (listener != null && !listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public void removePlayerListener(PlayerListener listener) {
		checkOpen();
		listeners.removeElement(listener);
	}

	/**
	 * Only USE_GUI_PRIMITIVE is offered: the viewfinder is an ImageItem showing a blank image. The
	 * image is decoded from PNG: an ImageItem copies a mutable image through an AWT image source
	 * that throws when the emulator paints it.
	 */
	public Object initDisplayMode(int mode, Object arg) {
		if (mode != USE_GUI_PRIMITIVE) {
			throw new IllegalArgumentException("only USE_GUI_PRIMITIVE is supported");
		}
		if (viewfinder == null) {
			final byte[] png;
			try {
				png = blankImage(VIEW_WIDTH, VIEW_HEIGHT, "png");
			} catch (MediaException e) {
				throw new IllegalStateException(e.getMessage());
			}
			viewfinder = new ImageItem(null, Image.createImage(png, 0, png.length), ImageItem.LAYOUT_CENTER, null);
		}
		return viewfinder;
	}

	public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
		checkOpen();
		fullScreen = fullScreenMode;
	}

	/**
	 * Reads "encoding", "width" and "height" from a request such as
	 * "encoding=jpeg&quality=100&width=320&height=240"; other parameters are ignored.
	 */
	public byte[] getSnapshot(String imageType) throws MediaException {
		checkOpen();
		String encoding = "png";
		int width = SNAPSHOT_WIDTH;
		int height = SNAPSHOT_HEIGHT;
		if (imageType != null) {
			int start = 0;
			while (start < imageType.length()) {
				int end = imageType.indexOf('&', start);
				if (end < 0) {
					end = imageType.length();
				}
				final String pair = imageType.substring(start, end);
				final int eq = pair.indexOf('=');
				if (eq > 0) {
					final String name = pair.substring(0, eq).trim();
					final String value = pair.substring(eq + 1).trim();
					try {
						if (name.equals("encoding")) {
							encoding = value;
						} else if (name.equals("width")) {
							width = Integer.parseInt(value);
						} else if (name.equals("height")) {
							height = Integer.parseInt(value);
						}
					} catch (NumberFormatException e) {
						throw new MediaException("bad snapshot parameter: " + pair);
					}
				}
				start = end + 1;
			}
		}
		if (encoding.startsWith("image/")) {
			encoding = encoding.substring("image/".length());
		}
		if (width <= 0 || height <= 0) {
			throw new MediaException("bad snapshot size: " + width + "x" + height);
		}
		return blankImage(width, height, encoding);
	}

	/**
	 * A white image of the given size, encoded as "png", "jpeg" or another ImageIO format name.
	 */
	private static byte[] blankImage(int width, int height, String encoding) throws MediaException {
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.dispose();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (!ImageIO.write(image, encoding, out)) {
				throw new MediaException("unsupported snapshot encoding: " + encoding);
			}
		} catch (IOException e) {
			throw new MediaException(e.getMessage());
		}
		return out.toByteArray();
	}

	private void checkOpen() {
		if (state == CLOSED) {
			throw new IllegalStateException("player closed");
		}
	}

	private void notifyListeners(String event, Object data) {
		for (int i = 0; i < listeners.size(); i++) {
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
		}
	}
}
