import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The host device as the application sees it: the lcdui display and the canvas host
 * (GameCanvas2, made by ClientFactory), the event thread, screen size and device class, input
 * helpers, memory references and resources. One instance, made by init(MIDlet).
 *
 * Threads: callSerially, post and runLater run a task on the lcdui event thread (in order);
 * execute runs it on a new thread. A failing task is reported to the event handler
 * (setEventHandler) as a SelectionItem holding the Throwable.
 * Frames: after start() a timer asks every 50 ms, on the event thread, the form on screen
 * (Display2.getCurrent()) to animate, and paints it into the canvas's off-screen buffer when it
 * changed or a repaint was requested (requestRepaint).
 * Device class (getDeviceClass and its other names): 0 for screens narrower than 176 pixels, 10
 * below 240, 20 below 320, else 30, by the shorter side.
 */
public final class Platform {
	private static final long FRAME_MS = 50L;

	private static Platform instance;

	private final MIDlet midlet;
	private final Display display;
	private final GameCanvas2 host;
	private final Timer timer = new Timer();
	private final Object paintLock = new Object();

	private EventHandler eventHandler;
	private Thread eventThread;
	private TimerTask frameTask;
	private boolean repaintRequested;
	private boolean framePending;

	private Platform(final MIDlet midlet) {
		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);
		GameCanvas2.display = display;
		this.host = (GameCanvas2) ClientFactory.create();
		GameCanvas2.current = host;
	}

	// --- life cycle ----------------------------------------------------------------------------

	public static boolean isInitialized() {
		return instance != null;
	}

	/**
	 * Makes the platform for the MIDlet and puts its canvas on the display.
	 */
	public static synchronized void init(final MIDlet midlet) {
		if (instance != null) {
			return;
		}
		instance = new Platform(midlet);
		instance.host.getCanvas();
		GameCanvas2.setFirstMetric(GameCanvas2.getFirstMetric());
		GameCanvas2.setSecondMetric(GameCanvas2.getSecondMetric());
		// The soft-key codes of the device (MenuPanel keeps its own values only when no platform
		// exists yet).
		MenuPanel.keyUp = -6;
		MenuPanel.keyDown = -7;
		MenuPanel.keyLeft = -7;
		MenuPanel.keyRight = -11;
		MenuPanel.keyFire = -8;
		instance.display.setCurrent(instance.host.getCanvas());
		instance.callSerially(new Runnable() {
			public void run() {
				// records the event thread
			}
		});
	}

	public static Platform getInstance() {
		return instance;
	}

	/**
	 * The platform as device profile.
	 */
	public static Platform current() {
		return instance;
	}

	/**
	 * Shows the canvas (before the frames start).
	 */
	public final void prepare() {
		showCanvas();
		requestRepaint(null);
	}

	/**
	 * Starts the frames.
	 */
	public final synchronized void start() {
		if (frameTask != null) {
			return;
		}
		frameTask = new TimerTask() {
			public void run() {
				frame();
			}
		};
		timer.schedule(frameTask, 0L, FRAME_MS);
	}

	/**
	 * Stops the frames.
	 */
	public final synchronized void stop() {
		if (frameTask != null) {
			frameTask.cancel();
			frameTask = null;
		}
	}

	/**
	 * The MIDlet is started again: the canvas comes back and is repainted.
	 */
	public final void resume() {
		showCanvas();
		start();
		requestRepaint(null);
	}

	/**
	 * Leaves the application.
	 */
	public final void quit() {
		AppCore.getInstance().exit();
	}

	/**
	 * The shared timer for one-shot and periodic tasks.
	 */
	public final Timer getTimer() {
		return timer;
	}

	// --- threads -------------------------------------------------------------------------------

	public final void setEventHandler(final EventHandler handler) {
		this.eventHandler = handler;
	}

	/**
	 * Runs the task on the event thread after the events already queued.
	 */
	public final void callSerially(final Runnable task) {
		display.callSerially(new Runnable() {
			public void run() {
				eventThread = Thread.currentThread();
				try {
					task.run();
				} catch (Throwable t) {
					report(t);
				}
			}
		});
	}

	public final void post(final Runnable task) {
		callSerially(task);
	}

	public final void runLater(final Runnable task) {
		callSerially(task);
	}

	/**
	 * Runs the task on a thread of its own.
	 */
	public final void execute(final Runnable task) {
		new Thread(task).start();
	}

	public final boolean isEventThread() {
		return Thread.currentThread() == eventThread;
	}

	/**
	 * Where events for the whole application go (see dispatch).
	 */
	public final Platform getEventDispatcher() {
		return this;
	}

	/**
	 * Hands the item to the event handler on the event thread.
	 */
	public final void dispatch(final SelectionItem item) {
		callSerially(new Runnable() {
			public void run() {
				if (eventHandler != null) {
					eventHandler.handleAction(item);
				}
			}
		});
	}

	private void report(final Throwable t) {
		t.printStackTrace();
		if (eventHandler != null && t instanceof Exception) {
			try {
				eventHandler.handleAction(new SelectionItem(t));
			} catch (Throwable ignored) {
				ignored.printStackTrace();
			}
		}
	}

	// --- painting ------------------------------------------------------------------------------

	/**
	 * Asks for the form on screen to be painted in the next frame.
	 */
	public final void requestRepaint(final Component component) {
		repaintRequested = true;
	}

	public final void refresh(final Component component) {
		requestRepaint(component);
	}

	/**
	 * Repaints the whole form in the next frame.
	 */
	public final void refresh() {
		requestRepaint(null);
	}

	/**
	 * The styles changed: the form on screen is laid out again and repainted.
	 */
	public final void refreshStyles() {
		callSerially(new Runnable() {
			public void run() {
				final Display2 form = Display2.getCurrent();
				if (form != null) {
					form.relayout();
				}
				requestRepaint(null);
			}
		});
	}

	/**
	 * Paints the form on screen now and waits until it is on the display (the splash progress
	 * uses it while start-up blocks the MIDlet thread).
	 */
	public final void show(final Component component) {
		if (isEventThread()) {
			paintNow();
			host.getCanvas().serviceRepaints();
			return;
		}
		final boolean[] done = { false };
		callSerially(new Runnable() {
			public void run() {
				try {
					paintNow();
					host.getCanvas().serviceRepaints();
				} finally {
					synchronized (done) {
						done[0] = true;
						done.notifyAll();
					}
				}
			}
		});
		synchronized (done) {
			if (!done[0]) {
				try {
					done.wait(1000L);
				} catch (InterruptedException e) {
					// go on
				}
			}
		}
	}

	private void frame() {
		synchronized (this) {
			if (framePending) {
				return;
			}
			framePending = true;
		}
		display.callSerially(new Runnable() {
			public void run() {
				eventThread = Thread.currentThread();
				synchronized (Platform.this) {
					framePending = false;
				}
				try {
					final Display2 form = Display2.getCurrent();
					if (form == null) {
						return;
					}
					boolean dirty = form.animate();
					dirty |= host.getContext().takeUpdated();
					if (repaintRequested) {
						dirty = true;
					}
					if (dirty && !GameCanvas2.isHidden()) {
						paintNow();
					}
				} catch (Throwable t) {
					report(t);
				}
			}
		});
	}

	private void paintNow() {
		synchronized (paintLock) {
			repaintRequested = false;
			final Display2 form = Display2.getCurrent();
			if (form == null) {
				return;
			}
			final Graphics g = (Graphics) host.getContent();
			form.paintComponent(new GraphicsContext(g));
			host.repaint();
		}
	}

	// --- displayables --------------------------------------------------------------------------

	public final GameCanvas2 getCanvas() {
		return host;
	}

	public final Lock getLock() {
		return host;
	}

	public final Lock getToolkit() {
		return host;
	}

	/**
	 * Measures and makes fonts for TextMetrics (see createFont).
	 */
	public final Platform getFontEngine() {
		return this;
	}

	public final void show(final Displayable displayable) {
		display.setCurrent(displayable);
	}

	public final void showScreen(final List list) {
		display.setCurrent(list);
	}

	public final void showDisplayable(final Displayable displayable) {
		display.setCurrent(displayable);
	}

	public final void setCurrent(final Form form) {
		display.setCurrent(form);
	}

	/**
	 * Puts the canvas back on the display and repaints the form.
	 */
	public final void showCanvas() {
		display.setCurrent(host.getCanvas());
		requestRepaint(null);
	}

	public final void restoreCanvas() {
		showCanvas();
	}

	public final void restoreDisplay() {
		showCanvas();
	}

	public static void showCanvas(final MIDlet midlet) {
		instance.showCanvas();
	}

	public static void restoreDisplay(final MIDlet midlet) {
		instance.showCanvas();
	}

	public static void attach(final MIDlet midlet) {
		instance.showCanvas();
	}

	/**
	 * Back to the canvas UI with the form on screen.
	 */
	public final void showHome() {
		showCanvas();
	}

	/**
	 * Shows the canvas and paints the form on it at once.
	 */
	public static void flushDisplay(final MIDlet midlet) {
		instance.showCanvas();
		instance.show((Component) null);
	}

	// --- text entry ----------------------------------------------------------------------------

	/**
	 * Opens the native text box for a component; OK hands the text to its textEdited.
	 */
	public final void openTextEditor(final Object target, final int minLength, final int maxLength,
			final int constraints, final String text, final String title) {
		host.openTextBox(target, minLength, maxLength, constraints, text, title);
	}

	/**
	 * Opened by a key typed on the component: the same text box.
	 */
	public final void openTextEditorOnKey(final Object target, final int minLength, final int maxLength,
			final int constraints, final String text, final String title) {
		openTextEditor(target, minLength, maxLength, constraints, text, title);
	}

	/**
	 * The edited text goes back to its component.
	 */
	public static void applyText(final Object target, final String text) {
		((Component) target).textEdited(text);
		instance.requestRepaint(null);
	}

	public static void reportInput(final Object target, final String text) {
		applyText(target, text);
	}

	/**
	 * The edited text is shorter or longer than the component allows: the warning sound plays.
	 */
	public static void showLengthWarning(final Object target, final String text) {
		AlertType.WARNING.playSound(instance.display);
	}

	public static void reportInputError(final Object target, final String text) {
		showLengthWarning(target, text);
	}

	// --- input ---------------------------------------------------------------------------------

	public final int getGameAction(final int keyCode) {
		try {
			return host.getCanvas().getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	/**
	 * Names keys (getKeyName).
	 */
	public final Canvas getKeyMap() {
		return host.getCanvas();
	}

	/**
	 * A touch arrived: the form is repainted at once so the pressed state shows.
	 */
	public final void onUserInput() {
		requestRepaint(null);
	}

	public final boolean hasPointer() {
		return host.getCanvas().hasPointerEvents();
	}

	public final boolean isTouch() {
		return hasPointer();
	}

	public final boolean isTouchScreen() {
		return hasPointer();
	}

	public final boolean isTouchDevice() {
		return hasPointer();
	}

	public final boolean isTouchSupported() {
		return hasPointer();
	}

	/**
	 * A touch screen the user is working by touch (the last input was a touch).
	 */
	public static boolean isTouchMode() {
		return instance.hasPointer() && Strings.isPointerMode();
	}

	public static boolean isKeypadNavigation() {
		return !isTouchMode();
	}

	/**
	 * A device with keys to type on: one without a touch screen.
	 */
	public static boolean hasKeyboard() {
		return !instance.hasPointer();
	}

	public final boolean hasKeypad() {
		return hasKeyboard();
	}

	/**
	 * A touch device has no separate middle soft key.
	 */
	public final boolean isThirdSoftButton() {
		return !hasPointer();
	}

	/**
	 * Input counts only while the canvas is what the display shows.
	 */
	public final boolean isInteractive() {
		return display.getCurrent() == host.getCanvas();
	}

	// --- screen and device ---------------------------------------------------------------------

	/**
	 * The display abstraction (the platform itself).
	 */
	public static Platform getDisplay() {
		return instance;
	}

	/**
	 * The screen (the platform itself; getWidth()).
	 */
	public static Platform getScreen() {
		return instance;
	}

	/** The width the toolkit lays out for (the portrait buffer). */
	public final int getWidth() {
		return GameCanvas2.screenWidth();
	}

	public final int getHeight() {
		return GameCanvas2.screenHeight();
	}

	public final int getScreenWidth() {
		return getWidth();
	}

	public final int getScreenHeight() {
		return getHeight();
	}

	public final int getDisplayWidth() {
		return getWidth();
	}

	/** The canvas's own width, as the display reports it. */
	public final int getCanvasWidth() {
		return host.getCanvas().getWidth();
	}

	public final int getDeviceClass() {
		final int side = Math.min(getWidth(), getHeight());
		if (side < 176) {
			return 0;
		}
		if (side < 240) {
			return 10;
		}
		if (side < 320) {
			return 20;
		}
		return 30;
	}

	public final int getPlatformId() {
		return getDeviceClass();
	}

	public final int getDisplayClass() {
		return getDeviceClass();
	}

	public final int getScreenClass() {
		return getDeviceClass();
	}

	public final int getScreenCategory() {
		return getDeviceClass();
	}

	/**
	 * Where the soft-key bar goes: 6 at the side (East) on a landscape screen, else at the bottom
	 * (4 keypad, 5 touch).
	 */
	public final int getLayoutStyle() {
		if (isWideScreen()) {
			return 6;
		}
		return hasPointer() ? 5 : 4;
	}

	/** A screen at least 400 pixels high. */
	public final boolean isHighResolution() {
		return getHeight() >= 400;
	}

	public final boolean isLargeScreen() {
		return isHighResolution();
	}

	/** The canvas is wider than high. */
	public final boolean isWideScreen() {
		final Canvas canvas = host.getCanvas();
		return canvas.getWidth() > canvas.getHeight();
	}

	/** The small screens (classes 0 and 10) get the compact layouts. */
	public final boolean isCompact() {
		return getDeviceClass() <= 10;
	}

	public final boolean isCompactMode() {
		return isCompact();
	}

	/** The large-screen (class 30) layout: light text on a dark skin, an action panel beside lists. */
	public static boolean isExtendedMode() {
		return instance.getDeviceClass() == 30;
	}

	public static boolean isDarkTheme() {
		return isExtendedMode();
	}

	public static boolean isColor() {
		return instance.display.isColor();
	}

	/** The smallest devices (class 0) get no scroll animation. */
	public static boolean isSlow() {
		return instance.getDeviceClass() == 0;
	}

	public final boolean isSymbian() {
		final String platform = System.getProperty("microedition.platform");
		if (platform == null) {
			return false;
		}
		final String name = platform.toLowerCase();
		return name.indexOf("symbian") >= 0 || name.indexOf("s60") >= 0;
	}

	/**
	 * An application property (JAD), else a system property, else the default.
	 */
	public final String getProperty(final String key, final String defaultValue) {
		String value = midlet.getAppProperty(key);
		if (value == null) {
			value = System.getProperty(key);
		}
		return value != null ? value : defaultValue;
	}

	public static InputStream getResourceAsStream(final Class owner, final String name) {
		return owner.getResourceAsStream(name);
	}

	// --- memory --------------------------------------------------------------------------------

	/**
	 * A reference the collector may clear; restore gives the object back or null.
	 */
	public final Object store(final Object value) {
		return new WeakReference(value);
	}

	public final Object restore(final Object reference) {
		return reference == null ? null : ((WeakReference) reference).get();
	}

	public final Object createWeakRef(final Object value) {
		return store(value);
	}

	public final Object getReferent(final Object reference) {
		return restore(reference);
	}

	/**
	 * Keeps the object for getCached.
	 */
	public final Object cache(final Object value) {
		return new Object[] { value };
	}

	public final Object getCached(final Object handle) {
		return handle == null ? null : ((Object[]) handle)[0];
	}

	// --- fonts (getFontEngine) -----------------------------------------------------------------

	/**
	 * An lcdui Font as TextMetrics' handle.
	 */
	public final Object createFont(final int face, final int style, final int size) {
		return Font.getFont(face, style, size);
	}

	private static Font font(final Object handle) {
		return handle != null ? (Font) handle : Font.getDefaultFont();
	}

	public final int charsWidth(final Object handle, final char[] data, final int offset, final int length) {
		return font(handle).charsWidth(data, offset, length);
	}

	public final int stringWidth(final Object handle, final String s) {
		return font(handle).stringWidth(s);
	}

	public final int charWidth(final Object handle, final char c) {
		return font(handle).charWidth(c);
	}

	public final int getHeight(final Object handle) {
		return font(handle).getHeight();
	}

	public final int getAscent(final Object handle) {
		return font(handle).getBaselinePosition();
	}

	public final int getDescent(final Object handle) {
		final Font f = font(handle);
		return f.getHeight() - f.getBaselinePosition();
	}

	/** lcdui fonts have no leading of their own. */
	public final int getLeading(final Object handle) {
		return 0;
	}
}
