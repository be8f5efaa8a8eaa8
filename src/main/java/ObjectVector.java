import java.util.Vector;

/**
 * Vector that can also copy its elements into an array the caller typed, e.g. a DataWriter[] of
 * size(), and hand that same array back.
 */
public final class ObjectVector extends Vector {
	public ObjectVector() {
		super();
	}

	public ObjectVector(final int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Copies the elements into the given array, which must hold at least size() elements, and
	 * returns it, so the runtime type of the array is kept.
	 */
	public final synchronized Object[] copyToArray(final Object[] array) {
		copyInto(array);
		return array;
	}
}
