/*
 * Wraps one socket connection to a DataWriter address and exposes its input and output streams.
 * open connects with Connector, turns on keep-alive unless configured otherwise, and opens both
 * streams. close shuts the streams and the connection under a lock and marks the handle as shut
 * down. Once that flag is set, the stream getters and open throw IOException.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

/**
 * Wraps one socket. After close it cannot be reopened: open and the stream getters throw.
 */
final class SocketHandle {

	/**
	 * Guards the shutDown flag that close sets and isSocketClosed reads.
	 */
	private final Object lock;
	private DataWriter address;
	private boolean opened;
	private boolean shutDown;
	private SocketConnection connection;
	private OutputStream output;
	private InputStream input;

	public SocketHandle() {
		lock = new Object();
		opened = false;
		shutDown = false;
	}

	public final void open(DataWriter addr) throws IOException {
		address = addr;
		
		if (isSocketClosed()) throw new IOException("Socket is closed");
		
		try {
			connection = (SocketConnection) Connector.open("socket://" + address, Connector.READ_WRITE, true);
			// Keep-alive is on by default and off only when socket.keepalive is set to anything
			// other than 1.
			final boolean keepAlive = ConfigValues.getInt("socket.keepalive", 1) == 1;
			if (keepAlive) {
				connection.setSocketOption(SocketConnection.KEEPALIVE, 1);
			}
			output = ((OutputConnection) connection).openOutputStream();
			input = ((InputConnection) connection).openInputStream();
			opened = true;
			
		} catch (Throwable thr) {
			// Every failure is rethrown as an IOException with the same message. opened stays
			// false in that case.
			throw new IOException(thr.getMessage());
		}
	}
	
	public final boolean isOpen() {
		return opened;
	}
	
	public final boolean isSocketClosed() {
		synchronized(lock) {
			return shutDown;
		}
	}
	
	public final OutputStream getOutput() throws IOException {
		if (isSocketClosed()) throw new IOException("Socket is closed");
		return output;
	}
	
	public final InputStream getInput() throws IOException {
		if (isSocketClosed()) throw new IOException("Socket is closed");
		return input;
	}
	
	public final synchronized void close() {
		synchronized (lock) {
			// A second close returns at once.
			if (isSocketClosed()) {
				return;
			}
			try {
				// Each close is attempted separately and its errors are ignored, so one failure
				// does not skip the rest.
				if (input != null) input.close();
			} catch (Throwable thr) {}
			
			try {
				if (output != null) output.close();
			} catch (Throwable thr) {}
			
			try {
				if (connection != null) ((Connection) connection).close();
			} catch (Throwable thr) {}
			
			opened = false;
			shutDown = true;
		}
	}

	public final String toString() {
		return "Socket@" + address + "/" 
				+ (opened ? "connected" : "disconnected") + "/" 
				+ (shutDown ? "closed" : "open");
	}
}
