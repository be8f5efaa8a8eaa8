import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

/**
 * Configuration values and small helpers used across the client.
 * A value is looked up first in the server's session profile (AppCore.network.getProfile(), filled
 * by the server's "settings" push), then in the application properties (JAD), else the caller's
 * default is used. Before AppCore exists only the default is available.
 */
public final class ConfigValues {
	/** Today's date, refreshed by getCalendarField at most once a minute. */
	public static int currentYear;
	public static int currentMonth;
	public static int currentDay;

	private static long todayCheckedAt;

	private static boolean dumpSimInfo;

	private static final String SESSION_ID = Long.toString(new Random(System.currentTimeMillis()).nextLong() & 0x7fffffffffffffffL, 16);

	private static final String[] SIM_PROPERTIES = { "com.nokia.mid.imsi", "com.nokia.mid.imei", "IMSI", "IMEI",
		"phone.imei", "com.sonyericsson.imsi", "com.sonyericsson.imei", "com.siemens.IMSI", "com.siemens.IMEI",
		"com.motorola.IMSI", "com.motorola.IMEI", "com.samsung.imei", "wireless.messaging.sms.smsc" };

	private ConfigValues() {
	}

	// --- configuration values ---------------------------------------------------------------

	public static String getString(final String key, final String defaultValue) {
		final AppCore core = AppCore.getInstance();
		if (core != null) {
			String value = null;
			try {
				value = core.network.getProfile().getValue(key);
			} catch (Throwable t) {
				// no profile yet
			}
			if (value == null) {
				value = core.midlet.getAppProperty(key);
			}
			if (value != null) {
				return value;
			}
		}
		return defaultValue;
	}

	public static String getOrDefault(final String key, final String defaultValue) {
		return getString(key, defaultValue);
	}

	/**
	 * The value as a number; the default when it is missing or not a number.
	 */
	public static int getInt(final String key, final int defaultValue) {
		final String value = getString(key, null);
		if (value != null) {
			try {
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				// fall back to the default
			}
		}
		return defaultValue;
	}

	/**
	 * The provisioned record of that name (e.g. "_pn_number_bt"); throws when there is none.
	 */
	public static byte[] getBytes(final String name) {
		try {
			return Utils.readRecord(name);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * A phone with an open operating system, by its platform name.
	 */
	public static boolean isSmartPhone() {
		final String platform = System.getProperty("microedition.platform");
		if (platform == null) {
			return false;
		}
		final String name = platform.toLowerCase();
		return name.indexOf("symbian") >= 0 || name.indexOf("s60") >= 0 || name.indexOf("blackberry") >= 0
				|| name.indexOf("windows") >= 0 || name.indexOf("android") >= 0;
	}

	/**
	 * Whether the server's profile marks this client as activated ("activated" = "true"). Without
	 * that value the client counts as not activated.
	 */
	public static boolean isActivated() {
		return "true".equalsIgnoreCase(getString("activated", "false"));
	}

	/**
	 * A device with at least 4 MB of heap.
	 */
	public static boolean isHighEnd() {
		return Runtime.getRuntime().totalMemory() >= 4L * 1024L * 1024L;
	}

	/**
	 * A screen of the smallest class (0).
	 */
	public static boolean isSmallScreen() {
		return Platform.getInstance().getScreenClass() == 0;
	}

	/**
	 * On Symbian the file roots include system drives, so only C:, E: and F: are listed.
	 */
	public static boolean isRootListRestricted() {
		return Platform.getInstance().isSymbian();
	}

	/**
	 * Whether the menu offers exit (config "exit.enable", default "true"); without it the right
	 * soft key of the home page shows the status editor instead.
	 */
	public static boolean isExitEnabled() {
		return "true".equalsIgnoreCase(getString("exit.enable", "true"));
	}

	/**
	 * With flag set (the server asked for log dumps), the phone's SIM and device identity
	 * properties are printed to the log once.
	 */
	public static void setDumpSimInfo(final boolean flag) {
		if (flag && !dumpSimInfo) {
			for (int i = 0; i < SIM_PROPERTIES.length; i++) {
				final String value = System.getProperty(SIM_PROPERTIES[i]);
				if (value != null) {
					System.out.println("sim-info " + SIM_PROPERTIES[i] + "=" + value);
				}
			}
		}
		dumpSimInfo = flag;
	}

	/**
	 * An id made once per run, to tie the statistics of one run together.
	 */
	public static String getSessionId() {
		return SESSION_ID;
	}

	public static String getClientVersion() {
		final AppCore core = AppCore.getInstance();
		final String version = core != null ? core.midlet.getAppProperty("MIDlet-Version") : null;
		return version != null ? version : "";
	}

	/**
	 * The current time in ms, as text.
	 */
	public static String getTimestamp() {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * The encoding for camera snapshots: jpeg when the phone lists it (or lists nothing), else
	 * the first one it lists.
	 */
	public static String getImageEncoding() {
		final String encodings = System.getProperty("video.snapshot.encodings");
		if (encodings == null || encodings.indexOf("jpeg") >= 0) {
			return "jpeg";
		}
		final String[] parts = TextUtils.splitString(encodings.trim(), " ");
		String first = parts.length > 0 ? parts[0] : "jpeg";
		if (first.startsWith("encoding=")) {
			first = first.substring("encoding=".length());
		}
		final int options = first.indexOf('&');
		return options >= 0 ? first.substring(0, options) : first;
	}

	/**
	 * The smiley picker's layout variant, which follows the screen class.
	 */
	public static String getSmileyVariant() {
		return String.valueOf(Platform.getInstance().getScreenClass());
	}

	/**
	 * Height of a home page menu button: two rows take half the screen.
	 */
	public static int getMenuButtonHeight(final int displayClass) {
		return Platform.getInstance().getScreenHeight() / 4;
	}

	// --- counters for the home page -----------------------------------------------------------

	/**
	 * Unread incoming messages over all dialogs (queue 11).
	 */
	public static int getUnreadCount() {
		int count = 0;
		final Vector queue = DeviceRegistry.getQueue(11);
		for (int i = 0; i < queue.size(); i++) {
			final Object element = queue.elementAt(i);
			if (element instanceof ChatDialogScreen) {
				count += ((ChatDialogScreen) element).getDismissedCount();
			}
		}
		return count;
	}

	/**
	 * Notifications in queue 11 not yet read.
	 */
	public static int getNotificationCount() {
		int count = 0;
		final Vector queue = DeviceRegistry.getQueue(11);
		for (int i = 0; i < queue.size(); i++) {
			final Object element = queue.elementAt(i);
			if (element instanceof FriendshipLayout && !((FriendshipLayout) element).isHighlighted()) {
				count++;
			}
		}
		return count;
	}

	// --- time and dates ------------------------------------------------------------------------

	/**
	 * A server time in ms as local time, by the offset taken at login (AppCore.setElapsed).
	 */
	public static long toLocalTime(final long serverTime) {
		final AppCore core = AppCore.getInstance();
		return core != null ? serverTime + core.getElapsed() : serverTime;
	}

	/**
	 * A server time as the date text of TextUtils.formatDate.
	 */
	public static String formatTimestamp(final long serverTime) {
		return TextUtils.formatDate(toLocalTime(serverTime));
	}

	public static int getCalendarField(final Date date, final int field) {
		final long now = System.currentTimeMillis();
		if (now - todayCheckedAt > 60000L || now < todayCheckedAt) {
			final Calendar today = Calendar.getInstance();
			today.setTime(new Date(now));
			currentYear = today.get(Calendar.YEAR);
			currentMonth = today.get(Calendar.MONTH);
			currentDay = today.get(Calendar.DAY_OF_MONTH);
			todayCheckedAt = now;
		}
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(field);
	}

	/**
	 * {year, month from 0, day} as a Date at midnight; null for null.
	 */
	public static Date toDate(final int[] parts) {
		if (parts == null) {
			return null;
		}
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, parts[0]);
		calendar.set(Calendar.MONTH, parts[1]);
		calendar.set(Calendar.DAY_OF_MONTH, parts[2]);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * A Date as {year, month from 0, day}.
	 */
	public static int[] fromDate(final Date date) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return new int[] { calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH) };
	}

	/**
	 * Full years from a birth date {year, month from 0, day} to today; negative for a future date.
	 */
	public static int computeAge(final int[] birth) {
		final Calendar today = Calendar.getInstance();
		today.setTime(new Date());
		final int month = today.get(Calendar.MONTH);
		final int day = today.get(Calendar.DAY_OF_MONTH);
		int age = today.get(Calendar.YEAR) - birth[0];
		if (month < birth[1] || (month == birth[1] && day < birth[2])) {
			age--;
		}
		return age;
	}

	// --- formatting ----------------------------------------------------------------------------

	/**
	 * A size in bytes as whole kilobytes, rounded up.
	 */
	public static String formatSize(final long bytes) {
		return String.valueOf((bytes + 1023L) / 1024L);
	}

	public static String formatValue(final long value) {
		return String.valueOf(value);
	}

	// --- vectors and arrays --------------------------------------------------------------------

	public static Object[] toArray(final Vector vector) {
		final Object[] array = new Object[vector.size()];
		vector.copyInto(array);
		return array;
	}

	public static void appendAll(final Vector target, final Vector source) {
		for (int i = 0; i < source.size(); i++) {
			target.addElement(source.elementAt(i));
		}
	}

	/**
	 * Sorts in place so that comparator.compare(a, b) &lt;= 0 for neighbours; equal items keep
	 * their order.
	 */
	public static void sort(final Vector items, final RatingComparator comparator) {
		for (int i = 1; i < items.size(); i++) {
			final Object item = items.elementAt(i);
			int j = i - 1;
			while (j >= 0 && comparator.compare(items.elementAt(j), item) > 0) {
				items.setElementAt(items.elementAt(j), j + 1);
				j--;
			}
			items.setElementAt(item, j + 1);
		}
	}

	/**
	 * A corner mask written for the right-hand side, mirrored left to right for the top-left
	 * corner that SmileysCanvas draws.
	 */
	public static boolean[][] prepareMask(final boolean[][] pattern) {
		final boolean[][] mask = new boolean[pattern.length][];
		for (int row = 0; row < pattern.length; row++) {
			final int width = pattern[row].length;
			mask[row] = new boolean[width];
			for (int col = 0; col < width; col++) {
				mask[row][col] = pattern[row][width - 1 - col];
			}
		}
		return mask;
	}

	/**
	 * The icon for a Bluetooth device by its type (1 phone, 2 smartphone, 3 computer, 4 handheld,
	 * 5 notebook; unknown as computer).
	 */
	public static Image2 iconFor(final BluetoothDeviceInfo device) {
		switch (device.getType()) {
			case 1:
				return Icons.getIcon(Icons.PHONE);
			case 2:
				return Icons.getIcon(Icons.PHONE_SMART);
			case 4:
				return Icons.getIcon(Icons.PHONE_WIN);
			case 5:
				return Icons.getIcon(Icons.NOTEBOOK);
			default:
				return Icons.getIcon(Icons.PC);
		}
	}

	// --- phone services and screens -----------------------------------------------------------

	/**
	 * Sends an SMS through the phone; throws when it cannot be sent.
	 */
	public static void sendSms(final String number, final String text) throws IOException {
		Utils.sendSms(number, text);
	}

	/**
	 * Opens a link (e.g. an ad's target) in the phone's browser; with exitAfter, or when the phone
	 * requires it, the application exits.
	 */
	public static void open(final String url, final boolean exitAfter) {
		try {
			if (AppCore.getInstance().midlet.platformRequest(url) || exitAfter) {
				AppCore.getInstance().exit();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Opens the profile screen of that user.
	 */
	public static void openProfile(final Profile profile) {
		AppCore.getInstance().callback.showScreen(new ProfileScreen(profile), false);
	}
}
