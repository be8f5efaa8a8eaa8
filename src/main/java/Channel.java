import java.io.IOException;

/**
 * Stream connection to a server: connect(DataWriter, timeout) opens it, send(byte[]) writes raw
 * bytes, and the listener receives the incoming bytes and, through flush, the end of the stream.
 */
public interface Channel
{
	void send(byte[] data) throws IOException;

	void connect(DataWriter address, int timeout) throws IOException;

	boolean isOpen();

	void close();

	void setListener(ByteSink listener);
}
