/**
 * Receives change notifications posted for the registry queues.
 */
public interface KeyHandler {
	/**
	 * DeviceRegistry passes op 0 for a removal and op 2 for an update.
	 */
	public void onIndexedChange(int vid, int op, int index, Object element);

	/**
	 * Called when the data of the given queue has changed.
	 */
	public void onDataChanged(int vid, Object element);
}
