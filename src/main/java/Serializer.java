/*
 * Converts message argument arrays to bytes and back; either direction may throw IOException.
 */
import java.io.IOException;

public interface Serializer {
	byte[] serialize(final Object[] message) throws IOException;
	
	Object[] deserialize(final byte[] data) throws IOException;
}
