import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
final class StreamUtils {
	private StreamUtils() {
	}

	/**
	 * Reads until the buffer is full; an end of stream before that throws EOFException.
	 */
	static void readFully(InputStream input, byte[] buffer) throws IOException {
		int done = 0;
		while (done < buffer.length) {
			int count = input.read(buffer, done, buffer.length - done);
			if (count < 0) {
				throw new EOFException();
			}
			done += count;
		}
	}
}
