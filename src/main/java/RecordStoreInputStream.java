import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Input stream over data split across a chain of record stores, each named by a letter followed by
 * the id. The constructor copies every record of every store in the chain into memory, and each
 * read call is then served from that byte array while adding to bytesRead.
 */
final class RecordStoreInputStream extends InputStream {

	private InputStream stream;
	private int bytesRead;

	public RecordStoreInputStream(DefaultFileStore storage, short id)
			throws IOException {
		RecordStore origin = null;
		RecordEnumeration enume = null;
		// Names run A+id, B+id and so on; after Z the letter is set to a backtick, so the next
		// name uses a; for id 7 that is A7 through Z7, then a7. The chain ends at the first store
		// that cannot be opened.
		char block = 'A';
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			origin = openRecordStore("" + 'A' + id);
			while (origin != null) {
				// With no filter or comparator, the record store API leaves the record order
				// unspecified.
				enume = origin.enumerateRecords(null, null, false);
				while (enume.hasNextElement())
					buffer.write(enume.nextRecord());
				enume.destroy();
				origin.closeRecordStore();
				block++;
				origin = openRecordStore("" + block + id);
				if (block == 'Z') {
					block = '`';
				}
			}
			buffer.close();
			stream = new ByteArrayInputStream(buffer.toByteArray());
		} catch (RecordStoreException e) {
			e.printStackTrace();
			storage.closeQuietly(origin);
			storage.closeQuietly(enume);
			throw new IOException(e.toString());
		}
	}

	/**
	 * Returns null instead of throwing, which is how the loop finds the end of the chain; false
	 * means a missing store is not created.
	 */
	private static RecordStore openRecordStore(String key) {
		try {
			return RecordStore.openRecordStore(key, false);
		} catch (RecordStoreException e) {
			return null;
		}
	}

	public final long skip(long count) throws IOException {
		return super.skip(count);
	}

	public final void close() throws IOException {
		stream.close();
	}

	public final int read(byte[] bytes) throws IOException {
		int count = stream.read(bytes);
		bytesRead += count;
		return count;
	}

	public final int read(byte[] buffer, int offset, int count)
			throws IOException {
		int read = stream.read(buffer, offset, count);
		bytesRead += read;
		return read;
	}

	public final int read() throws IOException {
		bytesRead += 1;
		return stream.read();
	}

}
