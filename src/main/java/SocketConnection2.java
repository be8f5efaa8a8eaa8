import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * TCP connection ("socket://host:port") with its own reader thread. Each open uses a new
 * SocketHandle; the reader passes the received bytes to the listener and, when the stream ends
 * or the socket is closed, reports flush. A socket already replaced by a newer open reports
 * nothing, so reopening does not signal a close of the new connection.
 */
final class SocketConnection2 implements Channel {
	private final Object lock = new Object();
	private ByteSink listener;
	private SocketHandle current;

	public final void setListener(ByteSink listener) {
		this.listener = listener;
	}

	/**
	 * Opens a new socket to the address, waiting at most timeout milliseconds (no limit if 0 or
	 * less).
	 */
	public final void connect(DataWriter address, int timeout) throws IOException {
		final SocketHandle handle = new SocketHandle();
		final String[] failure = new String[1];
		synchronized (this.lock) {
			this.current = handle;
		}
		synchronized (handle) {
			new Thread(new Reader(handle, address, failure)).start();
			long deadline = System.currentTimeMillis() + timeout;
			while (!handle.isOpen() && failure[0] == null && !handle.isSocketClosed()) {
				long wait = timeout > 0 ? deadline - System.currentTimeMillis() : 0L;
				if (timeout > 0 && wait <= 0L) {
					break;
				}
				try {
					handle.wait(wait);
				} catch (InterruptedException e) {
					break;
				}
			}
			if (handle.isOpen()) {
				return;
			}
		}
		// A socket that still opens later is closed by its reader, which finds it replaced.
		synchronized (this.lock) {
			if (this.current == handle) {
				this.current = null;
			}
		}
		throw new IOException(failure[0] != null ? failure[0] : "Connect timeout : " + address);
	}

	public final void send(byte[] data) throws IOException {
		SocketHandle handle;
		synchronized (this.lock) {
			handle = this.current;
		}
		if (handle == null || !handle.isOpen()) {
			throw new IOException("Socket is closed");
		}
		OutputStream output = handle.getOutput();
		synchronized (output) {
			output.write(data);
			output.flush();
		}
	}

	public final boolean isOpen() {
		synchronized (this.lock) {
			return this.current != null && this.current.isOpen();
		}
	}

	/**
	 * Closes the current socket; its reader then reports flush.
	 */
	public final void close() {
		SocketHandle handle;
		synchronized (this.lock) {
			handle = this.current;
		}
		if (handle != null) {
			handle.close();
		}
	}

	/**
	 * Opens one socket and reads it until it ends.
	 */
	private final class Reader implements Runnable {
		private final SocketHandle handle;
		private final DataWriter address;
		private final String[] failure;

		Reader(SocketHandle handle, DataWriter address, String[] failure) {
			this.handle = handle;
			this.address = address;
			this.failure = failure;
		}

		public final void run() {
			try {
				this.handle.open(this.address);
			} catch (Throwable e) {
				synchronized (this.handle) {
					this.failure[0] = String.valueOf(e.getMessage());
					this.handle.notifyAll();
				}
				return;
			}
			synchronized (this.handle) {
				this.handle.notifyAll();
			}
			boolean given = false;
			synchronized (lock) {
				given = current != this.handle;
			}
			if (given) {
				// the opener stopped waiting for this socket
				this.handle.close();
				return;
			}
			try {
				InputStream input = this.handle.getInput();
				byte[] buffer = new byte[4096];
				int count;
				while ((count = input.read(buffer)) > 0) {
					byte[] chunk = new byte[count];
					System.arraycopy(buffer, 0, chunk, 0, count);
					listener.write(chunk);
				}
			} catch (Throwable e) {
				// a closed socket ends the read with an exception
			}
			this.handle.close();
			boolean report;
			synchronized (lock) {
				report = current == this.handle;
				if (report) {
					current = null;
				}
			}
			if (report) {
				listener.flush();
			}
		}
	}
}
