import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Encodes a message (Object[]) as one tagged value, all numbers big-endian:
 * <pre>
 * 0x00 null
 * 0x01 Long       8-byte signed value
 * 0x02 String     u16 byte count, then the UTF-8 bytes
 * 0x03 Boolean    1 byte, 0 false, 1 true
 * 0x04 byte[]     u16 byte count, then the bytes
 * 0x05 list       u16 count, then count tagged values
 * 0x06 array      element type, u16 count, then count tagged values (0x00 for a null element)
 * </pre>
 * The element type of an array is one byte 0x01 (Long), 0x02 (String), 0x03 (Boolean), 0x04
 * (byte[]) or 0x05 (list), or 0x06 followed by one of these for an array of such arrays.
 * A message is a list; it decodes to Object[], a list inside it to an ItemList. Arrays keep their
 * Java class: Long[], String[], Boolean[], byte[][], ItemList[] and the arrays of these
 * (String[][] ...). Sent Object[] and ItemList become lists, long[] an array of Long; other types
 * cannot be sent.
 */
final class ValueSerializer implements Serializer {
	static final int NULL = 0;
	static final int LONG = 1;
	static final int STRING = 2;
	static final int BOOLEAN = 3;
	static final int BYTES = 4;
	static final int LIST = 5;
	static final int ARRAY = 6;

	public final byte[] serialize(Object[] message) throws IOException {
		BitOutputStream out = new BitOutputStream();
		writeValue(out, message);
		return out.toByteArray();
	}

	public final Object[] deserialize(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		if (in.readUnsignedByte() != LIST) {
			throw new IOException("Message is not a list");
		}
		Object[] message = readItems(in, in.readUnsignedShort());
		if (in.available() > 0) {
			throw new IOException("Trailing bytes");
		}
		return message;
	}

	private static void writeValue(BitOutputStream out, Object value) throws IOException {
		if (value == null) {
			out.writeBits(NULL, 8);
		} else if (value instanceof Long) {
			out.writeBits(LONG, 8);
			out.writeBits(((Long) value).longValue(), 64);
		} else if (value instanceof String) {
			out.writeBits(STRING, 8);
			writeBytes(out, ((String) value).getBytes("UTF-8"));
		} else if (value instanceof Boolean) {
			out.writeBits(BOOLEAN, 8);
			out.writeBits(((Boolean) value).booleanValue() ? 1 : 0, 8);
		} else if (value instanceof byte[]) {
			out.writeBits(BYTES, 8);
			writeBytes(out, (byte[]) value);
		} else if (value instanceof long[]) {
			long[] numbers = (long[]) value;
			out.writeBits(ARRAY, 8);
			out.writeBits(LONG, 8);
			writeCount(out, numbers.length);
			for (int i = 0; i < numbers.length; i++) {
				out.writeBits(LONG, 8);
				out.writeBits(numbers[i], 64);
			}
		} else if (value instanceof ItemList) {
			writeList(out, ((ItemList) value).toArray());
		} else if (value instanceof Object[]) {
			Object[] items = (Object[]) value;
			int type = elementType(items);
			if (type < 0) {
				writeList(out, items);
			} else {
				out.writeBits(ARRAY, 8);
				if (type >= 0x100) {
					out.writeBits(ARRAY, 8);
				}
				out.writeBits(type & 0xFF, 8);
				writeCount(out, items.length);
				for (int i = 0; i < items.length; i++) {
					writeValue(out, items[i]);
				}
			}
		} else {
			throw new IOException("Unsupported type : " + value.getClass().getName());
		}
	}

	/**
	 * The element type of a typed array (0x100 added for an array of arrays), or -1 for a plain
	 * Object[], which is sent as a list.
	 */
	private static int elementType(Object[] items) {
		if (items instanceof Long[]) {
			return LONG;
		} else if (items instanceof String[]) {
			return STRING;
		} else if (items instanceof Boolean[]) {
			return BOOLEAN;
		} else if (items instanceof byte[][]) {
			return BYTES;
		} else if (items instanceof ItemList[]) {
			return LIST;
		} else if (items instanceof Long[][]) {
			return 0x100 | LONG;
		} else if (items instanceof String[][]) {
			return 0x100 | STRING;
		} else if (items instanceof Boolean[][]) {
			return 0x100 | BOOLEAN;
		} else if (items instanceof byte[][][]) {
			return 0x100 | BYTES;
		} else if (items instanceof ItemList[][]) {
			return 0x100 | LIST;
		}
		return -1;
	}

	private static void writeList(BitOutputStream out, Object[] items) throws IOException {
		out.writeBits(LIST, 8);
		writeCount(out, items.length);
		for (int i = 0; i < items.length; i++) {
			writeValue(out, items[i]);
		}
	}

	private static void writeBytes(BitOutputStream out, byte[] bytes) throws IOException {
		writeCount(out, bytes.length);
		out.write(bytes, 0, bytes.length);
	}

	private static void writeCount(BitOutputStream out, int count) throws IOException {
		if (count > 0xFFFF) {
			throw new IOException("Too many elements : " + count);
		}
		out.writeBits(count, 16);
	}

	private static Object[] readItems(DataInputStream in, int count) throws IOException {
		Object[] items = new Object[count];
		for (int i = 0; i < count; i++) {
			items[i] = readValue(in);
		}
		return items;
	}

	private static Object readValue(DataInputStream in) throws IOException {
		int tag = in.readUnsignedByte();
		switch (tag) {
			case NULL:
				return null;
			case LONG:
				return new Long(in.readLong());
			case STRING:
				return new String(readBytes(in), "UTF-8");
			case BOOLEAN:
				return in.readUnsignedByte() != 0 ? Boolean.TRUE : Boolean.FALSE;
			case BYTES:
				return readBytes(in);
			case LIST: {
				ItemList list = new ObjectList();
				int count = in.readUnsignedShort();
				for (int i = 0; i < count; i++) {
					list.add(readValue(in));
				}
				return list;
			}
			case ARRAY: {
				int type = in.readUnsignedByte();
				if (type == ARRAY) {
					type = 0x100 | in.readUnsignedByte();
				}
				Object[] array = newArray(type, in.readUnsignedShort());
				try {
					for (int i = 0; i < array.length; i++) {
						array[i] = readValue(in);
					}
				} catch (ArrayStoreException e) {
					throw new IOException("Wrong element in array of type " + type);
				}
				return array;
			}
			default:
				throw new IOException("Unknown tag : " + tag);
		}
	}

	private static Object[] newArray(int type, int count) throws IOException {
		switch (type) {
			case LONG:
				return new Long[count];
			case STRING:
				return new String[count];
			case BOOLEAN:
				return new Boolean[count];
			case BYTES:
				return new byte[count][];
			case LIST:
				return new ItemList[count];
			case 0x100 | LONG:
				return new Long[count][];
			case 0x100 | STRING:
				return new String[count][];
			case 0x100 | BOOLEAN:
				return new Boolean[count][];
			case 0x100 | BYTES:
				return new byte[count][][];
			case 0x100 | LIST:
				return new ItemList[count][];
			default:
				throw new IOException("Unknown array type : " + type);
		}
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readUnsignedShort()];
		in.readFully(bytes);
		return bytes;
	}
}
