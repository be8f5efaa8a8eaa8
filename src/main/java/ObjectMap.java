/*
 * A thin wrapper over one Hashtable: every call delegates to it, keys() wraps its key enumeration
 * in a Messenger, and the byte argument of the second constructor is ignored.
 */
import java.util.Hashtable;

public final class ObjectMap {
	private final Hashtable map = new Hashtable();

	public final int size() {
		return this.map.size();
	}

	public final void put(final Object key, final Object value) {
		this.map.put(key, value);
	}

	public final Object get(final Object key) {
		return this.map.get(key);
	}

	public final Messenger keys() {
		return new Messenger(map.keys());
	}

	public final Object remove(final Object key) {
		return this.map.remove(key);
	}

	public final boolean isEmpty() {
		return this.map.isEmpty();
	}

	public final void clear() {
		this.map.clear();
	}

	public ObjectMap(final byte mode) {
	}

	public ObjectMap() {
	}
}
