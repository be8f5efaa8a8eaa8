/**
 * Told when the selected index of a list or choice moves from oldIndex to newIndex; -1 means no
 * selection. CallbackRunner delivers it on the event thread.
 */
public interface FormListener {
	void selectionChanged(int oldIndex, int newIndex);
}
