import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * FileStore over RMS for named entries, and over the JSR-75 file system for the file browser.
 * An entry's data lives in the record stores A&lt;id&gt;, B&lt;id&gt;, ... (RecordStreamOutput,
 * RecordStoreInputStream); the key to short id table is kept in the record store "FileIndex" as
 * one record: int count, then per entry a UTF key and a short id.
 */
final class DefaultFileStore extends FileStore {
	private static final String INDEX_STORE = "FileIndex";
	private Hashtable ids;

	DefaultFileStore() {
		super();
	}

	public final synchronized void delete(final String key) {
		final Short id = (Short) index().get(key);
		if (id == null) {
			return;
		}
		// Same naming as RecordStreamOutput: A..Z, then a..z, stopping at the first missing store.
		char block = 'A';
		while (true) {
			try {
				RecordStore.deleteRecordStore("" + block + id.shortValue());
			} catch (RecordStoreException e) {
				break;
			}
			block = block == 'Z' ? 'a' : (char) (block + 1);
		}
		index().remove(key);
		saveIndex();
	}

	public final synchronized OutputStream openOutput(final String key) {
		Short id = (Short) index().get(key);
		if (id == null) {
			short next = 0;
			for (final Enumeration e = index().elements(); e.hasMoreElements();) {
				next = (short) Math.max(next, ((Short) e.nextElement()).shortValue() + 1);
			}
			id = new Short(next);
			index().put(key, id);
			saveIndex();
		}
		return new RecordStreamOutput(this, id.shortValue());
	}

	public final synchronized InputStream openInput(final String key) {
		final Short id = (Short) index().get(key);
		if (id == null) {
			return new ByteArrayInputStream(new byte[0]);
		}
		try {
			return new RecordStoreInputStream(this, id.shortValue());
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * True when the key is in the index and its first record store exists.
	 */
	public final synchronized boolean exists(final String key) {
		final Short id = (Short) index().get(key);
		if (id == null) {
			return false;
		}
		final String first = "A" + id.shortValue();
		final String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++) {
			if (first.equals(stores[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * File system roots as URLs, e.g. "file:///C:/".
	 */
	public final String[] listRoots() {
		final Vector roots = new Vector();
		for (final Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
			roots.addElement("file:///" + e.nextElement());
		}
		final String[] result = new String[roots.size()];
		roots.copyInto(result);
		return result;
	}

	/**
	 * Names under a directory URL, as FileConnection.list gives them (directories end with '/').
	 */
	public final String[] list(final String root) {
		FileConnection connection = null;
		try {
			connection = (FileConnection) Connector.open(root, Connector.READ);
			final Vector names = new Vector();
			for (final Enumeration e = connection.list(); e.hasMoreElements();) {
				names.addElement(e.nextElement());
			}
			final String[] result = new String[names.size()];
			names.copyInto(result);
			return result;
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		} finally {
			closeQuietly(connection);
		}
	}

	/**
	 * Also closes a RecordStore and destroys a RecordEnumeration.
	 */
	public final void closeQuietly(final Object stream) {
		try {
			if (stream instanceof RecordStore) {
				((RecordStore) stream).closeRecordStore();
				return;
			}
			if (stream instanceof RecordEnumeration) {
				((RecordEnumeration) stream).destroy();
				return;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return;
		}
		super.closeQuietly(stream);
	}

	public final void closeStore(final RecordStore store) {
		closeQuietly(store);
	}

	private Hashtable index() {
		if (ids == null) {
			ids = new Hashtable();
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(INDEX_STORE, false);
				final RecordEnumeration records = store.enumerateRecords(null, null, false);
				if (records.hasNextElement()) {
					final DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
					for (int count = in.readInt(); count > 0; count--) {
						final String key = in.readUTF();
						ids.put(key, new Short(in.readShort()));
					}
				}
				records.destroy();
			} catch (Exception e) {
				// no index yet
			} finally {
				closeQuietly(store);
			}
		}
		return ids;
	}

	private void saveIndex() {
		RecordStore store = null;
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(ids.size());
			for (final Enumeration e = ids.keys(); e.hasMoreElements();) {
				final String key = (String) e.nextElement();
				out.writeUTF(key);
				out.writeShort(((Short) ids.get(key)).shortValue());
			}
			final byte[] data = bytes.toByteArray();
			store = RecordStore.openRecordStore(INDEX_STORE, true);
			final RecordEnumeration records = store.enumerateRecords(null, null, false);
			if (records.hasNextElement()) {
				store.setRecord(records.nextRecordId(), data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			records.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(store);
		}
	}
}
