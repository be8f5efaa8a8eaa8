import java.io.UnsupportedEncodingException;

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

	public abstract boolean isComplete();

	public ContentReader() {
		offset = 0;
	}
}
