import java.util.Hashtable;

/**
 * Thin wrapper over Hashtable; keys are returned wrapped in a Messenger. Hashtable rejects null
 * keys and null values.
 */
public final class ObjectMap {
	private final Hashtable map = new Hashtable();

	public final int size() {
		return this.map.size();
	}

	public final void put(final Object o, final Object o2) {
		this.map.put(o, o2);
	}

	public final Object get(final Object o) {
		return this.map.get(o);
	}

	public final Messenger keys() {
		return new Messenger(map.keys());
	}

	public final Object remove(final Object o) {
		return this.map.remove(o);
	}

	public final boolean isEmpty() {
		return this.map.isEmpty();
	}

	public final void clear() {
		this.map.clear();
	}

	/**
	 * The mode argument is ignored.
	 */
	public ObjectMap(final byte mode) {
	}

	public ObjectMap() {
	}
}
