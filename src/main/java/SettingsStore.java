/**
 * User settings by numeric code, kept in the Preferences group "settings." under the decimal code.
 * The group's keys are the codes the client asks the server for (request 81, SyncTask), so
 * getInstance() first writes a default for every known code that has no value yet:
 * 2 notifications, 4 sound, 5 vibration, 6 light, 7, 8 backlight, 9 autostart, 12 (flags "1"/"0");
 * 3 Bluetooth scan mode (radio index 0..3); 10 active region codes, comma-joined; 11 volume level
 * 1..10; 15 first-run stage, "null" until the first sync, then "2", "3" and "".
 */
public final class SettingsStore {
	private static final String GROUP = "settings.";

	private static final long[] CODES = { 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L, 12L, 15L };

	private static final String[] DEFAULTS = { "1", "0", "1", "1", "1", "0", "0", "0", "", "1", "0", "null" };

	private static SettingsStore instance;

	/** Set by setFlag: changes not yet written to the record store. */
	private boolean pending;

	private SettingsStore() {
		final Preferences preferences = Preferences.getInstance();
		boolean added = false;
		for (int i = 0; i < CODES.length; i++) {
			if (preferences.get(GROUP, String.valueOf(CODES[i])) == null) {
				preferences.put(GROUP, String.valueOf(CODES[i]), DEFAULTS[i]);
				added = true;
			}
		}
		if (added) {
			preferences.save(GROUP);
		}
	}

	public static synchronized SettingsStore getInstance() {
		if (instance == null) {
			instance = new SettingsStore();
		}
		return instance;
	}

	/**
	 * The stored string, the code's default if nothing is stored, null for an unknown code.
	 */
	public static String getValue(final long code) {
		getInstance();
		return Preferences.getInstance().get(GROUP, String.valueOf(code));
	}

	/**
	 * With save the group is written at once; otherwise it is written by flushPending or at exit.
	 */
	public final void setValue(final long code, final String value, final boolean save) {
		Preferences.getInstance().put(GROUP, String.valueOf(code), value);
		if (save) {
			Preferences.getInstance().save(GROUP);
		} else {
			pending = true;
		}
	}

	/**
	 * True for "1" or "true" (either case).
	 */
	public static boolean isEnabled(final long code) {
		final String value = getValue(code);
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	/**
	 * The value as a number, or defaultValue when it is missing or not a number.
	 */
	public static int getInt(final long code, final int defaultValue) {
		try {
			return Integer.parseInt(getValue(code).trim());
		} catch (Throwable t) {
			return defaultValue;
		}
	}

	public final void setFlag(final long code, final boolean enabled) {
		setValue(code, enabled ? "1" : "0", false);
	}

	/**
	 * The Bluetooth scan mode of setting 3: radio index 0..3.
	 */
	public final int getLimit() {
		return getInt(3L, 0);
	}

	/**
	 * The last mode (index 3) lies past DeviceScanner's three scan periods: no timed Bluetooth
	 * scanning, the meeting list comes from the server instead.
	 */
	public final boolean isUnlimited() {
		return getLimit() >= 3;
	}

	/**
	 * Writes the changes made by setFlag.
	 */
	public final void flushPending() {
		if (pending && Preferences.getInstance().save(GROUP)) {
			pending = false;
		}
	}
}
