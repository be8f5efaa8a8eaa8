import java.io.IOException;

/**
 * Connection interface with a data callback and raw byte writes.
 */
public interface Connection2 {
	void setHandler(DataSink callback);

	/**
	 * Connects to the address, waiting at most timeout milliseconds; failures throw IOException.
	 */
	void connect(DataWriter address, int timeout) throws IOException;

	boolean isOpen();

	void close();

	void writeBytes(byte[] buf);
}
