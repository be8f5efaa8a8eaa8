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
		final File jad = File.createTempFile("app", ".jad");
		jad.deleteOnExit();
		try (FileWriter out = new FileWriter(jad)) {
			out.write("MIDlet-1: Messenger, , AppStart\nMIDlet-Name: Messenger\nMIDlet-Vendor: Messenger\n");
			out.write("MIDlet-Version: 1.0.0\nServers: 127.0.0.1:" + serverPort + "\n");
			for (final String property : extraProperties) {
				out.write(property + "\n");
			}
		}
		final Thread launcher = new Thread(() -> Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad",
				jad.getPath(), "AppStart" }), "launcher");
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
}
