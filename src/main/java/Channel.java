import java.io.IOException;

/**
 * Only the packet form of send declares IOException.
 */
public interface Channel
{
	void send(byte[] data);

	void send(Packet packet, int flags) throws IOException;

	boolean isOpen();

	void close();

	void setListener(ChannelListener listener);
}
