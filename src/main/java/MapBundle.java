import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Names by code for one locale: regions ("/l10nregions_ru") or gift categories
 * ("/l10ngifts_ru"); LocaleBundleLoader.lookupRegion/lookupGift read map.
 * Resource format: UTF-8 text, one entry per line, "code=name" split at the first '='. Lines end
 * with '\n'; a '\r' before it is dropped; lines without '=' are skipped.
 * offset is the bundle version, text the bundle name.
 */
public final class MapBundle extends ContentReader {
	public Hashtable map;

	public final void parse(final byte[] buffer) throws UnsupportedEncodingException {
		map = new Hashtable();
		final Vector lines = lines(buffer);
		for (int i = 0; i < lines.size(); i++) {
			final String line = (String) lines.elementAt(i);
			final int split = line.indexOf('=');
			if (split >= 0) {
				map.put(line.substring(0, split), line.substring(split + 1));
			}
		}
	}

	public final int getVersion() {
		return offset;
	}

	/**
	 * True while nothing has been parsed or read into this bundle.
	 */
	public final boolean isEmpty() {
		return map == null;
	}

	public final void writeTo(final DataOutputStream out) throws IOException {
		out.writeInt(offset);
		out.writeInt(map.size());
		for (final Enumeration e = map.keys(); e.hasMoreElements();) {
			final String key = (String) e.nextElement();
			out.writeUTF(key);
			out.writeUTF((String) map.get(key));
		}
	}

	public final void readFrom(final DataInputStream in) throws IOException {
		offset = in.readInt();
		final int count = in.readInt();
		map = new Hashtable(count);
		for (int i = 0; i < count; i++) {
			final String key = in.readUTF();
			map.put(key, in.readUTF());
		}
	}
}
