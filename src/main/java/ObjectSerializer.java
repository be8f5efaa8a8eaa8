/*
 * Encodes a value as a tag byte followed by its payload, and decodes the same stream back into a
 * value. write picks the tag by testing the value's type in a fixed order, and read switches on
 * that tag. Both recurse into arrays, vectors and hashtables, so nested structures round-trip. For
 * handler objects, write looks up a registered name for the class, read maps that name back to a
 * class and instantiates it, and the handler then reads its own data.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes an object graph to a DataOutputStream and reads it back; the format of ObjectStore
 * entries. Each value starts with a tag byte:
 * 0 null; 1 String (int byte count, UTF-8 bytes); 2 Long (long); 3 Integer (int);
 * 4 Boolean (byte 0/1); 5 byte[] (int count, bytes); 6 Object[] (int count, values);
 * 7 Vector (int count, values); 8 Hashtable (int count, key/value pairs);
 * 9 a ContentHandler (String type name given to Utils.registerType, then the object's own data).
 * An Object[] is read back as Object[] whatever its element type was.
 */
public final class ObjectSerializer {
	private ObjectSerializer() {
	}

	public static void write(final Object value, final DataOutputStream out) throws IOException {
		// Null gets its own tag because none of the instanceof tests below would match it.
		if (value == null) {
			out.writeByte(0);
		} else if (value instanceof String) {
			out.writeByte(1);
			writeString((String) value, out);
		} else if (value instanceof Long) {
			out.writeByte(2);
			out.writeLong(((Long) value).longValue());
		} else if (value instanceof Integer) {
			out.writeByte(3);
			out.writeInt(((Integer) value).intValue());
		} else if (value instanceof Boolean) {
			out.writeByte(4);
			out.writeByte(((Boolean) value).booleanValue() ? 1 : 0);
		} else if (value instanceof byte[]) {
			final byte[] bytes = (byte[]) value;
			out.writeByte(5);
			out.writeInt(bytes.length);
			out.write(bytes);
		} else if (value instanceof Object[]) {
			// Any reference array passes this test; String[]{"a"} is written as tag 6, count 1,
			// then tag 1, length 1 and byte 0x61.
			final Object[] array = (Object[]) value;
			out.writeByte(6);
			out.writeInt(array.length);
			for (int i = 0; i < array.length; i++) {
				write(array[i], out);
			}
		} else if (value instanceof Vector) {
			final Vector vector = (Vector) value;
			out.writeByte(7);
			out.writeInt(vector.size());
			for (int i = 0; i < vector.size(); i++) {
				write(vector.elementAt(i), out);
			}
		} else if (value instanceof Hashtable) {
			final Hashtable table = (Hashtable) value;
			out.writeByte(8);
			out.writeInt(table.size());
			// Each key is written just before its value, which is the pairing that read expects.
			for (final Enumeration keys = table.keys(); keys.hasMoreElements();) {
				final Object key = keys.nextElement();
				write(key, out);
				write(table.get(key), out);
			}
		} else if (value instanceof ContentHandler) {
			// The name is resolved before anything is written, so an unregistered class fails
			// without leaving a lone tag 9 in the stream.
			final String name = Utils.typeName(value.getClass());
			if (name == null) {
				throw new IOException("unregistered type " + value.getClass().getName());
			}
			out.writeByte(9);
			writeString(name, out);
			((ContentHandler) value).writeTo(out);
		} else {
			throw new IOException("unsupported type " + value.getClass().getName());
		}
	}

	public static Object read(final DataInputStream in) throws IOException {
		// readByte is signed, so an unexpected byte such as 0xFF arrives as -1 and reaches the
		// default branch.
		final int tag = in.readByte();
		switch (tag) {
			case 0:
				return null;
			case 1:
				return readString(in);
			case 2:
				return new Long(in.readLong());
			case 3:
				return new Integer(in.readInt());
			case 4:
				return in.readByte() != 0 ? Boolean.TRUE : Boolean.FALSE;
			case 5: {
				final byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				return bytes;
			}
			case 6: {
				final Object[] array = new Object[in.readInt()];
				for (int i = 0; i < array.length; i++) {
					array[i] = read(in);
				}
				return array;
			}
			case 7: {
				final int count = in.readInt();
				final Vector vector = new Vector(count);
				for (int i = 0; i < count; i++) {
					vector.addElement(read(in));
				}
				return vector;
			}
			case 8: {
				final int count = in.readInt();
				final Hashtable table = new Hashtable(count);
				for (int i = 0; i < count; i++) {
					// The key is read before its value, matching the order write used.
					final Object key = read(in);
					table.put(key, read(in));
				}
				return table;
			}
			case 9: {
				final String name = readString(in);
				final Class type = Utils.typeFor(name);
				if (type == null) {
					throw new IOException("unregistered type " + name);
				}
				final ContentHandler handler;
				try {
					// This needs a no-argument constructor; any failure to create the instance or
					// cast it is rethrown as an IOException.
					handler = (ContentHandler) type.newInstance();
				} catch (Exception e) {
					throw new IOException(e.toString());
				}
				// The handler reads from the bytes right after its name and must consume exactly
				// what its writeTo produced, or the next tag is misread.
				handler.readFrom(in);
				return handler;
			}
			default:
				throw new IOException("bad tag " + tag);
		}
	}

	private static void writeString(final String s, final DataOutputStream out) throws IOException {
		// The length counts UTF-8 bytes, not characters, so "é" is written as length 2.
		final byte[] bytes = s.getBytes("UTF-8");
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	private static String readString(final DataInputStream in) throws IOException {
		final byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return new String(bytes, "UTF-8");
	}
}
