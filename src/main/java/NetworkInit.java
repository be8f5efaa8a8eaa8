import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;

/**
 * Alerts the user of incoming events: a tone, vibration and a backlight flash, as the settings
 * allow (SettingsStore codes 2 notifications, 4 sound, 5 vibration, 6 light). The tone volume is
 * the level 1..10 of setting 11. Alerts stay silent while suspended (camera in use) or in any mode
 * other than 0.
 */
public final class NetworkInit {
	/** Tones (MIDI notes) by kind: 0 message, 1 Bluetooth contact, 2 chat, 3 update. */
	private static final int[] NOTES = { 72, 76, 79, 67 };

	private static final int TONE_MS = 200;
	private static final int VIBRATE_MS = 300;
	private static final int LIGHT_MS = 500;

	private static NetworkInit instance;

	private int level;
	private int mode;
	private boolean suspended;

	private NetworkInit() {
		level = clamp(SettingsStore.getInt(11L, 1));
	}

	public static synchronized NetworkInit getInstance() {
		if (instance == null) {
			instance = new NetworkInit();
		}
		return instance;
	}

	/**
	 * Alerts of an event: 0 message, 1 Bluetooth contact, 2 chat.
	 */
	public final void signal(final int kind) {
		if (suspended || mode != 0 || !SettingsStore.isEnabled(2L)) {
			return;
		}
		playAlert(kind, SettingsStore.isEnabled(5L), SettingsStore.isEnabled(4L));
		if (SettingsStore.isEnabled(6L)) {
			display().flashBacklight(LIGHT_MS);
		}
	}

	/**
	 * Alerts of new entries in a region feed.
	 */
	public final void signalUpdate() {
		signal(3);
	}

	/**
	 * Plays the alert of that kind now, with vibration and/or tone as asked, whatever the
	 * settings (the settings screen uses it to preview the volume).
	 */
	public final void playAlert(final int kind, final boolean vibrate, final boolean sound) {
		if (vibrate) {
			display().vibrate(VIBRATE_MS);
		}
		if (sound) {
			try {
				Manager.playTone(NOTES[Math.max(0, Math.min(kind, NOTES.length - 1))], TONE_MS, level * 10);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Sets the tone volume level (1..10) and keeps it as setting 11.
	 */
	public final void setVolume(final int level) {
		this.level = clamp(level);
		SettingsStore.getInstance().setValue(11L, String.valueOf(this.level), false);
	}

	public final void setMode(final int mode) {
		this.mode = mode;
	}

	public final void suspend() {
		suspended = true;
	}

	public final void resume() {
		suspended = false;
	}

	private static int clamp(final int level) {
		return Math.max(1, Math.min(level, 10));
	}

	private static Display display() {
		return Display.getDisplay(AppCore.getInstance().midlet);
	}
}
