import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

/**
 * Base for a key-addressed storage backend reached through one global instance. The static
 * initializer builds a DefaultFileStore, whose construction runs this constructor and registers
 * it; constructing any later subclass replaces the registered instance.
 */
public abstract class FileStore {

	private static FileStore instance;

	static {
		new DefaultFileStore();
	}

	protected FileStore() {
		instance = this;
	}

	public static FileStore getInstance() {
		return instance;
	}

	public abstract void delete(String key);

	public abstract OutputStream openOutput(String key);

	public abstract InputStream openInput(String key);

	public abstract boolean exists(String key);

	public abstract String[] listRoots();

	public abstract String[] list(String root);

	/**
	 * Closes the argument once for each of input stream, output stream and connection that it
	 * implements, and prints any failure instead of throwing; null does nothing.
	 */
	public void closeQuietly(Object stream) {
		try {
			if (stream != null) {
				if (stream instanceof InputStream)
					((InputStream) stream).close();
				if (stream instanceof OutputStream)
					((OutputStream) stream).close();
				if (stream instanceof Connection)
					((Connection) stream).close();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
