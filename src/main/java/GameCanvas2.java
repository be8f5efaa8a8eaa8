import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * The application's lcdui canvas host: it makes the canvas (createCanvas), draws through the Lock
 * methods, shows the native text box for text entry, and passes the canvas's key and pointer
 * events to the form on screen (Display2.getCurrent()). The canvas is full screen; its off-screen
 * buffer is always portrait, and on a landscape screen it is shown turned (rotated), with pointer
 * coordinates turned back by the canvas before they reach press/drag/release.
 * The screen size the toolkit lays out for is kept as the first (width) and second (height)
 * metric.
 */
public abstract class GameCanvas2 extends Lock {
	/** The lcdui display of the MIDlet, set by Platform.init. */
	public static Display display;

	/** The OK command of the text box. */
	public static Command acceptCommand;
	private static Command cancelCommand;

	/** The host made by Platform.init. */
	static GameCanvas2 current;

	private static boolean rotated;
	private static int firstMetric;
	private static int secondMetric;
	private static boolean hidden;

	/** The text box while text entry is open, else null. */
	public TextBox textBox;

	/** The shortest text the open text box accepts without a warning. */
	public int minLength;

	/** The component the text box edits. */
	public Object target;

	private Canvas canvas;
	private final boolean fullscreen = true;
	private final PlatformContext context = new PlatformContext();

	protected abstract Canvas createCanvas();

	public abstract void repaint(int x, int y, int width, int height);

	public abstract void repaint();

	/**
	 * The lcdui Graphics of the off-screen buffer, to paint the form into.
	 */
	public abstract Object getContent();

	public final synchronized Canvas getCanvas() {
		if (canvas == null) {
			canvas = createCanvas();
		}
		return canvas;
	}

	public static Canvas getCanvas(final GameCanvas2 host) {
		return host.getCanvas();
	}

	/**
	 * What the user sees of the application: the canvas.
	 */
	public final Displayable getDisplayable() {
		return getCanvas();
	}

	/**
	 * The canvas always runs in full-screen mode (ScreenCanvas sets it).
	 */
	public final boolean isFullscreen() {
		return fullscreen;
	}

	public final Component getCurrentForm() {
		return Display2.getCurrent();
	}

	public final PlatformContext getContext() {
		return context;
	}

	// --- text entry ----------------------------------------------------------------------------

	/**
	 * Shows the native text box for the component; the canvas's commandAction hands the text back
	 * (Platform.applyText) and returns to the canvas.
	 */
	final void openTextBox(final Object target, final int minLength, final int maxLength, final int constraints,
			final String text, final String title) {
		if (acceptCommand == null) {
			final AppCore core = AppCore.getInstance();
			acceptCommand = new Command(core.getString(4), Command.OK, 1);
			cancelCommand = new Command(core.getString(23), Command.CANCEL, 2);
		}
		final int max = Math.max(1, maxLength);
		final String initial = text != null && text.length() > max ? text.substring(0, max) : text;
		TextBox box;
		try {
			box = new TextBox(title, initial, max, constraints);
		} catch (IllegalArgumentException e) {
			// text that the constraints refuse (e.g. letters in a numeric box) is dropped
			box = new TextBox(title, null, max, constraints);
		}
		box.addCommand(acceptCommand);
		box.addCommand(cancelCommand);
		box.setCommandListener((CommandListener) getCanvas());
		this.target = target;
		this.minLength = minLength;
		this.textBox = box;
		display.setCurrent(box);
	}

	// --- events from the canvas ----------------------------------------------------------------

	public static void handleKeyPressed(final int keyCode) {
		final Display2 form = Display2.getCurrent();
		if (form != null) {
			form.onKeyPressed(keyCode);
		}
	}

	public static void handleKeyReleased(final int keyCode) {
		final Display2 form = Display2.getCurrent();
		if (form != null) {
			form.onKeyReleased(keyCode);
		}
	}

	public static void press(final GameCanvas2 host, final int x, final int y) {
		final Display2 form = Display2.getCurrent();
		if (form != null) {
			form.onPointerPressed(x, y);
		}
	}

	public static void drag(final GameCanvas2 host, final int x, final int y) {
		final Display2 form = Display2.getCurrent();
		if (form != null) {
			form.onPointerDragged(x, y);
		}
	}

	public static void release(final GameCanvas2 host, final int x, final int y) {
		final Display2 form = Display2.getCurrent();
		if (form != null) {
			form.onPointerReleased(x, y);
		}
	}

	/**
	 * The canvas is on screen again: paint the whole form.
	 */
	public static void onShow() {
		hidden = false;
		final Platform platform = Platform.getInstance();
		if (platform != null) {
			platform.requestRepaint(null);
		}
	}

	/**
	 * The canvas is covered: frames are not painted until onShow.
	 */
	public static void onHide() {
		hidden = true;
	}

	static boolean isHidden() {
		return hidden;
	}

	// --- orientation and size ------------------------------------------------------------------

	public static boolean isRotated() {
		return rotated;
	}

	public static void setRotated(final boolean value) {
		rotated = value;
	}

	public static void resetRotation() {
		rotated = false;
	}

	/**
	 * A landscape canvas: a full-screen host shows its portrait buffer turned.
	 */
	public static void prepareLandscape(final GameCanvas2 host) {
		rotated = host.isFullscreen();
	}

	public static void preparePortrait(final GameCanvas2 host) {
		rotated = false;
	}

	/** Platform types: 0 a phone (or its emulator), 1 a desktop Java without a phone platform. */
	public static int getPlatformType() {
		return System.getProperty("microedition.platform") == null ? getDesktopPlatformType() : 0;
	}

	public static int getDesktopPlatformType() {
		return 1;
	}

	/**
	 * The layout width from the canvas now: the shorter side for the full-screen portrait buffer.
	 */
	public static int getFirstMetric() {
		final Canvas c = current.getCanvas();
		return current.isFullscreen() ? Math.min(c.getWidth(), c.getHeight()) : c.getWidth();
	}

	/**
	 * The layout height from the canvas now: the longer side for the full-screen portrait buffer.
	 */
	public static int getSecondMetric() {
		final Canvas c = current.getCanvas();
		return current.isFullscreen() ? Math.max(c.getWidth(), c.getHeight()) : c.getHeight();
	}

	/** Keeps the layout width that Platform reports. */
	public static void setFirstMetric(final int width) {
		firstMetric = width;
	}

	public static void setSecondMetric(final int height) {
		secondMetric = height;
	}

	static int screenWidth() {
		return firstMetric;
	}

	static int screenHeight() {
		return secondMetric;
	}

	/**
	 * The canvas changed size: the form on screen is laid out for the kept metrics and repainted.
	 */
	public static void handleSizeChanged(final int width, final int height) {
		final Display2 form = Display2.getCurrent();
		if (form != null) {
			form.setSize(new Size(firstMetric, secondMetric));
		}
		final Platform platform = Platform.getInstance();
		if (platform != null) {
			platform.requestRepaint(null);
		}
	}
}
