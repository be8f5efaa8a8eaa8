/*
 * Buffers bytes in memory and stores each non-empty flush as one record in a series of RMS record
 * stores named by a letter and recordIndex, A through Z and then a through z. The constructor
 * deletes that series first, so a new stream starts with empty stores. Every write flushes once
 * the buffer exceeds 32536 bytes, and each successful flush moves on to the next letter. close
 * flushes and drops the buffer.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class RecordStreamOutput extends OutputStream
{
	private short recordIndex;
	private char suffixChar;
	private ByteArrayOutputStream buffer;
	private final DefaultFileStore store;
	
	public RecordStreamOutput(final DefaultFileStore store, final short recordIndex) {
		this.store = store;
		suffixChar = 'A';
		this.recordIndex = recordIndex;
		char c = 'A';
		try {
			// Clears stores A through Z, then a through z, for this index, the names flush writes.
			for (; c <= 'z'; c = c == 'Z' ? 'a' : (char) (c + 1)) {
				// For recordIndex 7 the names run A7 to Z7, then a7 to z7.
				RecordStore.deleteRecordStore(new StringBuffer().append("").append(c).append(recordIndex).toString());
			}
		}
		catch (RecordStoreException ex) {
			// stops at the first store that cannot be deleted
		}
		buffer = new ByteArrayOutputStream();
	}
	
	public final void close() {
		flush();
		buffer = null;
	}
	
	public final void flush() {
		try {
			byte[] byteArray;
			if (buffer == null || (byteArray = buffer.toByteArray()).length <= 0) {
				return;
			}
			RecordStore recordStore = null;
			try {
				(recordStore = RecordStore.openRecordStore(new StringBuffer().append("").append(suffixChar).append(recordIndex).toString(), true)).addRecord(byteArray, 0, byteArray.length);
				recordStore.closeRecordStore();
				if (suffixChar == 'Z') {
					suffixChar = 'a';
				}
				else {
					++suffixChar;
				}
				buffer.reset();
			}
			catch (RecordStoreException ex) {
				ex.printStackTrace();
				// On failure the store is closed through DefaultFileStore and the error is
				// rethrown unchecked. The letter and buffer stay as they were, so a later flush
				// writes the same data to the same store.
				store.closeStore(recordStore);
				throw new IOException(ex.toString());
			}
		}
		catch (Throwable t) {
			throw RecordStreamOutput.<RuntimeException>sneakyThrow(t);
		}
	}
	
	public final void write(final byte[] array) throws IOException {
		buffer.write(array);
		if (buffer.size() > 32536) {
			this.flush();
		}
	}
	
	public final void write(final byte[] array, final int offset, final int length) {
		buffer.write(array, offset, length);
		if (buffer.size() > 32536) {
			flush();
		}
	}
	
	public final void write(final int n) {
		buffer.write(n);
		if (buffer.size() > 32536) {
			flush();
		}
	}
	
	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T)thrown;
	}
}
