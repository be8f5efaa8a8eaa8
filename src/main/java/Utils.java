import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Small helpers: streams, the ObjectSerializer type registry, pixel patterns, provisioned records,
 * and calls/SMS through the phone (MIDlet.platformRequest with "tel:" and "sms:" URLs).
 */
public final class Utils {
	/** type name -> Class, for ObjectSerializer */
	private static final Hashtable types = new Hashtable();

	private Utils() {
	}

	/**
	 * Copies the input to its end into the output, then closes the input.
	 */
	public static void copy(final InputStream in, final OutputStream out) throws IOException {
		try {
			final byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Lets ObjectSerializer store and rebuild ContentHandler objects of this class under the name.
	 */
	public static void registerType(final String name, final Class type) {
		types.put(name, type);
	}

	static Class typeFor(final String name) {
		return (Class) types.get(name);
	}

	/**
	 * A name the class was registered under, or null.
	 */
	static String typeName(final Class type) {
		for (final Enumeration e = types.keys(); e.hasMoreElements();) {
			final String name = (String) e.nextElement();
			if (types.get(name) == type) {
				return name;
			}
		}
		return null;
	}

	/**
	 * A mirrored copy of a pixel pattern: horizontal reverses each row, otherwise the row order
	 * is reversed.
	 */
	public static int[][] mirror(final int[][] pattern, final boolean horizontal) {
		final int[][] result = new int[pattern.length][];
		for (int y = 0; y < pattern.length; y++) {
			final int[] row = pattern[horizontal ? y : pattern.length - 1 - y];
			result[y] = new int[row.length];
			for (int x = 0; x < row.length; x++) {
				result[y][x] = horizontal ? row[row.length - 1 - x] : row[x];
			}
		}
		return result;
	}

	/**
	 * The first record of the record store with this name, e.g. the provisioned "_pn_number_bt";
	 * throws if there is none.
	 */
	public static byte[] readRecord(final String name) throws Exception {
		final RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			final RecordEnumeration records = store.enumerateRecords(null, null, false);
			try {
				return records.nextRecord();
			} finally {
				records.destroy();
			}
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * The phone prefix of the region the server named as referrer, or null if it named none.
	 */
	public static String getDefaultPrefix() {
		try {
			final String referrer = AppCore.getInstance().getReferrer();
			if (!TextUtils.isBlank(referrer)) {
				return RegionCatalog.getInstance().getRegion(referrer).pattern;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	/**
	 * Asks the phone to call the number. The call is recorded as event under the key; if the
	 * phone must close the application first, exitEvent is recorded and the application exits.
	 */
	public static void dial(final String number, final Dispatcher stats, final TrackingKey key, final String event,
			final String exitEvent) {
		try {
			final boolean mustExit = AppCore.getInstance().midlet.platformRequest("tel:".concat(number));
			stats.end(key, event);
			if (mustExit) {
				stats.end(key, exitEvent);
				AppCore.getInstance().exit();
			}
		} catch (ConnectionNotFoundException e) {
			stats.fail(key, event);
		}
	}

	/**
	 * Hands the message to the phone's messaging application ("sms:" URL with the text as body);
	 * throws if the phone cannot send SMS.
	 */
	public static void sendSms(final String number, final String text) throws IOException {
		final StringBuffer url = new StringBuffer("sms:").append(number).append("?body=");
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '.') {
				url.append(c);
			} else {
				final byte[] bytes = String.valueOf(c).getBytes("UTF-8");
				for (int j = 0; j < bytes.length; j++) {
					url.append('%').append(Integer.toHexString((bytes[j] & 0xFF) | 0x100).substring(1).toUpperCase());
				}
			}
		}
		if (AppCore.getInstance().midlet.platformRequest(url.toString())) {
			AppCore.getInstance().exit();
		}
	}
}
