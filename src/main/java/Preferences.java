import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Persistent string values by (group, key), e.g. ("login.", "phone"). Each group is kept in its
 * own record store named "P" + group as one record: int count, then per entry a UTF key and a UTF
 * value. A group is read on first use; changes stay in memory until save(group) or save().
 */
public final class Preferences implements SessionStorage {
	private static Preferences instance;

	/** group name -> Hashtable of key -> value */
	private final Hashtable groups = new Hashtable();

	/** groups changed since they were last written */
	private final Hashtable dirty = new Hashtable();

	private Preferences() {
	}

	public static synchronized Preferences getInstance() {
		if (instance == null) {
			instance = new Preferences();
		}
		return instance;
	}

	/**
	 * Returns null when the key is not set.
	 */
	public final synchronized String get(final String group, final String key) {
		return (String) values(group).get(key);
	}

	public final String getValue(final String group, final String key) {
		return get(group, key);
	}

	/**
	 * A null value removes the key.
	 */
	public final synchronized void put(final String group, final String key, final String value) {
		final Hashtable values = values(group);
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
		dirty.put(group, group);
	}

	public final void set(final String group, final String key, final String value) {
		put(group, key, value);
	}

	public final void setValue(final String group, final String key, final String value) {
		put(group, key, value);
	}

	/**
	 * A new list of the group's keys; changing it does not change the group.
	 */
	public final synchronized ItemList getGroup(final String group) {
		final ObjectList keys = new ObjectList();
		for (final Enumeration e = values(group).keys(); e.hasMoreElements();) {
			keys.add(e.nextElement());
		}
		return keys;
	}

	/**
	 * Writes the group to its record store; false if that failed.
	 */
	public final synchronized boolean save(final String group) {
		RecordStore store = null;
		try {
			final Hashtable values = values(group);
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(values.size());
			for (final Enumeration e = values.keys(); e.hasMoreElements();) {
				final String key = (String) e.nextElement();
				out.writeUTF(key);
				out.writeUTF((String) values.get(key));
			}
			final byte[] data = bytes.toByteArray();
			store = RecordStore.openRecordStore(storeName(group), true);
			final RecordEnumeration records = store.enumerateRecords(null, null, false);
			if (records.hasNextElement()) {
				store.setRecord(records.nextRecordId(), data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			records.destroy();
			dirty.remove(group);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			FileStore.getInstance().closeQuietly(store);
		}
	}

	/**
	 * Writes every changed group.
	 */
	public final synchronized void save() {
		final Vector changed = new Vector();
		for (final Enumeration e = dirty.keys(); e.hasMoreElements();) {
			changed.addElement(e.nextElement());
		}
		for (int i = 0; i < changed.size(); i++) {
			save((String) changed.elementAt(i));
		}
	}

	private Hashtable values(final String group) {
		Hashtable values = (Hashtable) groups.get(group);
		if (values == null) {
			values = load(group);
			groups.put(group, values);
		}
		return values;
	}

	private static Hashtable load(final String group) {
		final Hashtable values = new Hashtable();
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName(group), false);
			final RecordEnumeration records = store.enumerateRecords(null, null, false);
			if (records.hasNextElement()) {
				final DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
				for (int count = in.readInt(); count > 0; count--) {
					final String key = in.readUTF();
					values.put(key, in.readUTF());
				}
			}
			records.destroy();
		} catch (Exception e) {
			// nothing stored for this group yet
		} finally {
			FileStore.getInstance().closeQuietly(store);
		}
		return values;
	}

	private static String storeName(final String group) {
		return "P".concat(group);
	}
}
