/**
 * Keeps a ContainerList's entries in step with its model: item changes add, remove or rebuild the
 * entry at the index, and a selection move brings the selected entry into view. Once released it
 * no longer touches the list.
 */
final class ContainerListModelListener implements DataChangedListener, FormListener {

	private ContainerList list;

	ContainerListModelListener(ContainerList list) {
		this.list = list;
	}

	public final void dataChanged(int type, int index) {
		ContainerList target = list;
		if (target == null) {
			return;
		}
		switch (type) {
			case ADDED:
				target.entryAdded(index);
				break;
			case REMOVED:
				target.entryRemoved(index);
				break;
			case CHANGED:
				target.entryChanged(index);
				break;
		}
	}

	public final void selectionChanged(int oldIndex, int newIndex) {
		ContainerList target = list;
		if (target != null) {
			target.showEntry(newIndex);
		}
	}

	/**
	 * Cuts the listener off from its list.
	 */
	static void release(ContainerListModelListener listener) {
		if (listener != null) {
			listener.list = null;
		}
	}
}
