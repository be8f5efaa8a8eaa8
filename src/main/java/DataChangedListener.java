/**
 * Told when a list model changes at one index. The types follow the registry's queue operations:
 * REMOVED, ADDED and CHANGED.
 */
public interface DataChangedListener {
	int REMOVED = 0;
	int ADDED = 1;
	int CHANGED = 2;

	void dataChanged(int type, int index);
}
