import java.util.Vector;

/**
 * Big-endian helpers for fixed-size unsigned fields (used by the packet framing and the
 * handshake), and, as an object, a gift category: its id and the gifts loaded for it.
 */
final class ByteUtils {
	/**
	 * Id of the gift category.
	 */
	public final Long id;

	/**
	 * The category's gifts (ActionTarget entries), filled by the reply to request 41.
	 */
	public final Vector items = new Vector();

	ByteUtils(Long id) {
		this.id = id;
	}

	/**
	 * Writes the low len bytes of value at off, most significant byte first.
	 */
	static void writeField(byte[] buf, int off, long value, int len) {
		for (int i = len - 1; i >= 0; i--) {
			buf[off + i] = (byte) value;
			value >>>= 8;
		}
	}

	/**
	 * Reads len bytes at off, most significant byte first, as an unsigned number.
	 */
	static long readUnsigned(byte[] buf, int off, int len) {
		long value = 0L;
		for (int i = 0; i < len; i++) {
			value = (value << 8) | (buf[off + i] & 0xFF);
		}
		return value;
	}
}
