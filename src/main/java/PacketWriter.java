/*
 * Frames outgoing payloads with a two-byte length prefix for a Channel, and rebuilds incoming
 * packets from chunks that may be split at any point. The constructor registers this object as the
 * channel's listener. write reassembles chunks for the DataSink, and flush ends the stream, so the
 * handler must be set before data arrives. The partial packet lives in buffer and position across
 * write calls. connect and close lock on the channel, and connect first closes an open connection.
 */
import java.io.IOException;

final class PacketWriter implements ByteSink, Connection2 {
	private final Channel connection;
	private DataSink handler;
	private int position;
	private byte[] buffer;
	
	PacketWriter(final Channel connection) {
		this.connection = connection;
		connection.setListener(this);
	}
	
	public final void setHandler(final DataSink handler) {
		this.handler = handler;
	}
	
	public final void connect(final DataWriter address, final int timeout) throws IOException {
		if (isOpen()) {
			close();
		}
		synchronized (connection) {
			connection.connect(address, timeout);
		}
	}
	
	public final boolean isOpen() {
		return connection.isOpen();
	}
	
	public final void close() {
		synchronized (connection) {
			connection.close();
		}
	}
	
	public final void writeBytes(final byte[] array) {
		try {
			// Payloads of 65535 bytes or more are rejected before anything is sent.
			if (array.length >= 65535) {
				throw new IllegalArgumentException(new StringBuffer().append("Max packet size limit reached : ").append(65535).append("/").append(array.length).toString());
			}
			// two-byte length prefix followed by the payload
			final byte[] packet;
			ByteUtils.writeField(packet = new byte[2 + array.length], 0, array.length, 2);
			System.arraycopy(array, 0, packet, 2, array.length);
			try {
				connection.send(packet);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				close();
				// The connection is closed before the error is rethrown unchecked through
				// sneakyThrow.
				throw ex;
			}
		}
		catch (Throwable t) {
			throw PacketWriter.<RuntimeException>sneakyThrow(t);
		}
	}
	
	// reassembles length-prefixed packets from arbitrarily split chunks
	public final void write(byte[] array) {
		while (true) {
			int offset = 0;
			if (this.buffer == null) {
				// A lone byte is only half a prefix. It is kept in a 2-byte buffer, marked by position
				// -1, until the next chunk completes it.
				if (array.length == 1) {
					this.buffer = new byte[] { array[0], 0 };
					position = -1;
					return;
				}
				// Example: a prefix for 3 followed by 2 bytes makes a 3-byte buffer at position 2.
				// A following 4-byte chunk completes it with 1 byte, and its other 3 bytes loop
				// round as the start of the next packet.
				this.buffer = new byte[(int)ByteUtils.readUnsigned(array, 0, 2)];
				offset = 2;
			}
			else if (position < 0) {
				this.buffer[1] = array[0];
				this.buffer = new byte[(int)ByteUtils.readUnsigned(this.buffer, 0, 2)];
				position = 0;
				offset = 1;
			}
			final int min = Math.min(this.buffer.length - position, array.length - offset);
			System.arraycopy(array, offset, this.buffer, position, min);
			final int consumed = offset + min;
			position += min;
			// A zero length prefix delivers an empty packet at once.
			if (position >= this.buffer.length) {
				handler.onData(this.buffer);
				resetBuffer();
			}
			if (consumed >= array.length) {
				return;
			}
			final int length = array.length;
			final int remaining;
			if ((remaining = length - consumed) < 0) {
				throw new IllegalArgumentException(new StringBuffer().append(consumed).append(" > ").append(length).toString());
			}
			final byte[] rest = new byte[remaining];
			System.arraycopy(array, consumed, rest, 0, Math.min(array.length - consumed, remaining));
			array = rest;
		}
	}
	
	public final void flush() {
		resetBuffer();
		// Any partial packet is dropped before the handler is told the stream closed.
		handler.onClose();
	}
	
	private void resetBuffer() {
		buffer = null;
		position = 0;
	}
	
	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T)thrown;
	}
}
