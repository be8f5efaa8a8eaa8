package javax.microedition.midlet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.Vector;

/**
 * Stand-in for the phone's messaging and call applications, which no host package serves: a
 * MIDlet's platformRequest("sms:NUMBER?body=TEXT") sends an SMS, platformRequest("tel:NUMBER")
 * places a call. Nothing leaves the machine; each one is recorded, in the order sent:
 * <ul>
 * <li>in memory, read with {@link #sent()} (a copy; each entry is {"sms", number, text} or
 * {"tel", number, ""}, the text URL-decoded) and emptied with {@link #clear()};</li>
 * <li>as a line "sms NUMBER TEXT" or "tel NUMBER" on standard output, and appended (UTF-8) to the
 * file named by the system property phone.outbox when it is set.</li>
 * </ul>
 * {@link #setRefusing(boolean)} makes the phone refuse them instead.
 */
public final class PhoneOutbox {
	private static final Vector sent = new Vector();
	private static boolean refusing;

	private PhoneOutbox() {
	}

	/** True for the URLs the phone's own applications take: "sms:" and "tel:". */
	static boolean handles(String url) {
		return url != null && (url.startsWith("sms:") || url.startsWith("tel:"));
	}

	static void request(String url) {
		final String kind = url.substring(0, 3);
		String number = url.substring(4);
		String text = "";
		final int query = number.indexOf('?');
		if (query >= 0) {
			final String params = number.substring(query + 1);
			number = number.substring(0, query);
			if (params.startsWith("body=")) {
				text = decode(params.substring(5));
			}
		}
		synchronized (sent) {
			sent.addElement(new String[] { kind, number, text });
		}
		final String line = text.length() == 0 ? kind + " " + number : kind + " " + number + " " + text;
		System.out.println("PhoneOutbox: " + line);
		final String file = System.getProperty("phone.outbox");
		if (file != null) {
			try {
				final Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
				try {
					out.write(line + "\n");
				} finally {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	/** What was sent so far, oldest first: {"sms", number, text} or {"tel", number, ""}. */
	public static String[][] sent() {
		synchronized (sent) {
			final String[][] copy = new String[sent.size()][];
			sent.copyInto(copy);
			return copy;
		}
	}

	/**
	 * While set, the phone takes no SMS or call, as a phone without them would: platformRequest
	 * throws ConnectionNotFoundException and nothing is recorded.
	 */
	public static void setRefusing(boolean refuse) {
		refusing = refuse;
	}

	static boolean isRefusing() {
		return refusing;
	}

	/** Forgets what was recorded in memory (the file is left as it is). */
	public static void clear() {
		synchronized (sent) {
			sent.removeAllElements();
		}
	}
}
