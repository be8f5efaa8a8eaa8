import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * The UI texts of one locale, read by id (LocaleBundleLoader.getSegment).
 * Resource format ("/l10nbase_ru"): UTF-8 text, one text per line, the line number counted from 0
 * is the text's id. Lines end with '\n'; a '\r' before it is dropped; the last line needs no line
 * end. A text that must hold a line break writes it as the two characters backslash and 'n'
 * (AppCore.getString turns them into a break). An empty line is an empty text; an id past the last
 * line shows as "key#id".
 * After parse, content holds all texts joined and offsets the start of each text in it (Integer).
 * offset is the bundle version, text the bundle name.
 */
public final class TextBundle extends ContentReader {
	public StringBuffer content;
	public Vector offsets;

	public final void parse(final byte[] buffer) throws UnsupportedEncodingException {
		final Vector lines = lines(buffer);
		content = new StringBuffer();
		offsets = new Vector();
		for (int i = 0; i < lines.size(); i++) {
			offsets.addElement(new Integer(content.length()));
			content.append((String) lines.elementAt(i));
		}
	}

	public final int getVersion() {
		return offset;
	}

	/**
	 * True while nothing has been parsed or read into this bundle.
	 */
	public final boolean isEmpty() {
		return content == null;
	}

	public final void writeTo(final DataOutputStream out) throws IOException {
		out.writeInt(offset);
		final byte[] bytes = content.toString().getBytes("UTF-8");
		out.writeInt(bytes.length);
		out.write(bytes);
		out.writeInt(offsets.size());
		for (int i = 0; i < offsets.size(); i++) {
			out.writeInt(((Integer) offsets.elementAt(i)).intValue());
		}
	}

	public final void readFrom(final DataInputStream in) throws IOException {
		offset = in.readInt();
		final byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		content = new StringBuffer(new String(bytes, "UTF-8"));
		final int count = in.readInt();
		offsets = new Vector(count);
		for (int i = 0; i < count; i++) {
			offsets.addElement(new Integer(in.readInt()));
		}
	}
}
