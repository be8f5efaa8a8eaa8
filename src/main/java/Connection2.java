import java.io.IOException;

/**
 * Connection interface with a data callback and raw byte writes.
 */
public interface Connection2 {
	void setHandler(DataSink callback);

	/**
	 * Sends the writer's data on the given channel; failures throw IOException.
	 */
	void sendMessage(DataWriter out, int channel) throws IOException;

	boolean isOpen();

	void close();

	void writeBytes(byte[] buf);
}
