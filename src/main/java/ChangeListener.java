/**
 * Told of a value change: the changed range from start to end, and the changed value. CallbackRunner
 * delivers it on the event thread.
 */
public interface ChangeListener {
	void valueChanged(int start, int end, Object value);
}
