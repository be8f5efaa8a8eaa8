import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Base for readers that turn a byte buffer into text; the offset starts at 0.
 */
public abstract class ContentReader implements ContentHandler {
	public int offset;
	public String text;

	public abstract void parse(final byte[] buffer)
			throws UnsupportedEncodingException;

	public final int getOffset() {
		return offset;
	}

	public final String getText() {
		return text;
	}

	public abstract boolean isEmpty();

	public ContentReader() {
		offset = 0;
	}

	/**
	 * The buffer's UTF-8 text as lines: split at '\n', a '\r' before it dropped; the last line needs
	 * no line end.
	 */
	protected static Vector lines(final byte[] buffer) throws UnsupportedEncodingException {
		final String source = new String(buffer, "UTF-8");
		final Vector lines = new Vector();
		int start = 0;
		final int length = source.length();
		while (start < length) {
			int end = source.indexOf('\n', start);
			final int next = end < 0 ? length : end + 1;
			if (end < 0) {
				end = length;
			}
			if (end > start && source.charAt(end - 1) == '\r') {
				end--;
			}
			lines.addElement(source.substring(start, end));
			start = next;
		}
		return lines;
	}
}
