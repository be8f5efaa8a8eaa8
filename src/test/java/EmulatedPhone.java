import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode inside the test's JVM (memory RMS, the MIDlet's
 * classes from the test class path), with its Servers property pointing at a port of this machine.
 * Keys go in through the emulator's display, as a phone's keypad would send them.
 */
final class EmulatedPhone {
	private EmulatedPhone() {
	}

	/** Starts the app; startApp blocks while it connects, so it runs on a thread of its own. */
	static void start(final int serverPort, final String... extraProperties) throws IOException {
		launch(serverPort, extraProperties);
	}

	/** Starts the app as start does, on MicroEmulator's resizable device with a screen of that size. */
	static void startSized(final int serverPort, final int width, final int height) throws IOException {
		launch(serverPort, new String[0], "--resizableDevice", String.valueOf(width), String.valueOf(height));
	}

	/** Writes the app's jad (Servers at the port, then the extra properties) and starts it with the emulator's options. */
	private static void launch(final int serverPort, final String[] extraProperties, final String... options) throws IOException {
		final File jad = File.createTempFile("app", ".jad");
		jad.deleteOnExit();
		try (FileWriter out = new FileWriter(jad)) {
			out.write("MIDlet-1: Messenger, , AppStart\nMIDlet-Name: Messenger\nMIDlet-Vendor: Messenger\n");
			out.write("MIDlet-Version: 1.0.0\nServers: 127.0.0.1:" + serverPort + "\n");
			for (final String property : extraProperties) {
				out.write(property + "\n");
			}
		}
		final java.util.List<String> args = new java.util.ArrayList<String>();
		args.add("--usesystemclassloader");
		args.addAll(java.util.Arrays.asList(options));
		args.addAll(java.util.Arrays.asList("--propertiesjad", jad.getPath(), "AppStart"));
		final Thread launcher = new Thread(() -> Headless.main(args.toArray(new String[0])), "launcher");
		launcher.setDaemon(true);
		launcher.start();
	}

	/** Waits until the condition holds, checking it on the UI thread; fails after the timeout. */
	static void waitFor(final String what, final long timeoutMillis, final Callable<Boolean> condition) throws Exception {
		final long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			if (ready() && Boolean.TRUE.equals(onUiThread(condition))) {
				return;
			}
			Thread.sleep(100);
		}
		for (final java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			System.err.println("thread " + thread.getKey().getName());
			for (final StackTraceElement frame : thread.getValue()) {
				System.err.println("    at " + frame);
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	private static boolean ready() {
		return AppCore.getInstance() != null && AppCore.getInstance().callback != null && display() != null;
	}

	/** Runs the call on the lcdui event thread, where the toolkit runs, and returns its result. */
	static <T> T onUiThread(final Callable<T> call) throws Exception {
		final AtomicReference<Object> result = new AtomicReference<>();
		final Object done = new Object();
		synchronized (done) {
			display().callSerially(() -> {
				Object value;
				try {
					value = call.call();
				} catch (Throwable t) {
					value = t;
				}
				synchronized (done) {
					result.set(value == null ? done : value);
					done.notifyAll();
				}
			});
			final long end = System.currentTimeMillis() + 10000;
			while (result.get() == null && System.currentTimeMillis() < end) {
				done.wait(200);
			}
		}
		final Object value = result.get();
		if (value instanceof Throwable) {
			throw new AssertionError("failed on the UI thread", (Throwable) value);
		}
		@SuppressWarnings("unchecked")
		final T typed = value == done ? null : (T) value;
		return typed;
	}

	static Display display() {
		return MIDletBridge.getCurrentMIDlet() == null ? null : Display.getDisplay(MIDletBridge.getCurrentMIDlet());
	}

	/** Presses and releases a key, as the emulator's keypad does. */
	static void key(final int keyCode) throws Exception {
		final DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		onUiThread(() -> {
			access.keyPressed(keyCode);
			access.keyReleased(keyCode);
			return null;
		});
		Thread.sleep(150);
	}

	/** The screen on show; safe to call from the UI thread (in waitFor conditions) and from the test. */
	static BaseComponent screen() {
		return AppCore.getInstance().callback.getCurrentScreen();
	}

	/** The topmost overlay (dialog, popup menu, action list), or null. */
	static BaseScreen overlay() {
		final Vector overlays = AppCore.getListeners();
		return overlays.isEmpty() ? null : (BaseScreen) overlays.lastElement();
	}

	/**
	 * Types into the focused text field as a user does: fire opens the phone's text box, the text
	 * goes in and the box's OK command is chosen.
	 */
	static void type(final String text) throws Exception {
		key(-5);
		waitFor("the text box", 5000, () -> display().getCurrent() instanceof javax.microedition.lcdui.TextBox);
		onUiThread(() -> {
			final javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) display().getCurrent();
			box.setString(text);
			final java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
			commands.setAccessible(true);
			for (final Object command : (Vector) commands.invoke(box)) {
				if (((javax.microedition.lcdui.Command) command).getCommandType() == javax.microedition.lcdui.Command.OK) {
					MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((javax.microedition.lcdui.Command) command, box);
				}
			}
			return null;
		});
		waitFor("the canvas back", 5000, () -> !(display().getCurrent() instanceof javax.microedition.lcdui.TextBox));
	}

	/** Chooses the entry at the index in the phone's native list on show (a picker's list). */
	static void choose(final int index) throws Exception {
		waitFor("a list", 5000, () -> display().getCurrent() instanceof javax.microedition.lcdui.List);
		onUiThread(() -> {
			final javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) display().getCurrent();
			list.setSelectedIndex(index, true);
			MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
			return null;
		});
		Thread.sleep(300);
	}

	/**
	 * The words of the topmost overlay's texts (a dialog's message), joined by spaces; "" without
	 * one. Call it on the UI thread (in waitFor conditions, or onUiThread).
	 */
	static String overlayText() throws Exception {
		final StringBuffer out = new StringBuffer();
		if (overlay() != null) {
			collectText(overlay(), out);
		}
		return out.toString();
	}

	/** The words of the component's texts, as overlayText; call it on the UI thread. */
	static String textOf(final Component c) throws Exception {
		final StringBuffer out = new StringBuffer();
		collectText(c, out);
		return out.toString();
	}

	private static void collectText(final Component c, final StringBuffer out) throws Exception {
		if (c instanceof WrappedText) {
			final java.lang.reflect.Field segments = WrappedText.class.getDeclaredField("segments");
			segments.setAccessible(true);
			for (final Object segment : (Vector) segments.get(c)) {
				for (final Object token : (Vector) ((Object[]) segment)[0]) {
					out.append(token).append(' ');
				}
			}
		}
		if (c instanceof Panel) {
			for (int i = 0; i < ((Panel) c).getChildCount(); i++) {
				collectText(((Panel) c).getChild(i), out);
			}
		}
	}

	/** Taps the screen at the point, as a finger on a touch screen. */
	static void tap(final int x, final int y) throws Exception {
		final DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		onUiThread(() -> {
			access.pointerPressed(x, y);
			access.pointerReleased(x, y);
			return null;
		});
		Thread.sleep(150);
	}

	/** Puts the text into the phone's text box on show and chooses its accept (OK) command. */
	static void accept(final String text) throws Exception {
		onUiThread(() -> {
			final javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) display().getCurrent();
			box.setString(text);
			final java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
			commands.setAccessible(true);
			for (final Object command : (Vector) commands.invoke(box)) {
				if (((javax.microedition.lcdui.Command) command).getCommandType() == javax.microedition.lcdui.Command.OK) {
					MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((javax.microedition.lcdui.Command) command, box);
				}
			}
			return null;
		});
		Thread.sleep(300);
	}

	/**
	 * Starts the app as start does, with the JSR-75 file system of microemu-jsr-75 as the README
	 * names it (--impl org.microemu.cldc.file.FileSystem): its roots are the folders under
	 * home/.microemulator/filesystem (home becomes the JVM's user.home, which the file system reads).
	 */
	static void startWithFiles(final int serverPort, final File home) throws IOException {
		System.setProperty("user.home", home.getPath());
		launch(serverPort, new String[0], "--impl", "org.microemu.cldc.file.FileSystem");
	}

	/** Chooses the first command of the type (Command.BACK, OK ...) on the phone's native screen on show. */
	static void command(final int type) throws Exception {
		onUiThread(() -> {
			final javax.microedition.lcdui.Displayable shown = display().getCurrent();
			final java.lang.reflect.Method commands = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
			commands.setAccessible(true);
			for (final Object command : (Vector) commands.invoke(shown)) {
				if (((javax.microedition.lcdui.Command) command).getCommandType() == type) {
					MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((javax.microedition.lcdui.Command) command, shown);
					return null;
				}
			}
			throw new AssertionError("no command of type " + type + " on " + shown);
		});
		Thread.sleep(300);
	}

	/**
	 * Right to the welcome screen's login tab, the first prefix picked from the region lists by
	 * keys; the focus ends on the phone field.
	 */
	static LoginScreen openLoginTab(final WelcomeScreen welcome) throws Exception {
		key(-4);
		final LoginScreen login = onUiThread(() -> (LoginScreen) welcome.getChild(1));
		waitFor("the phone field", 5000, () -> Display2.getCurrent().getFocused() == login.phoneInput);
		key(-1);
		key(-5);
		choose(0);
		choose(0);
		key(-2);
		return login;
	}
}
