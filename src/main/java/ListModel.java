/**
 * The data behind a ContainerList: the items, the selected index and two kinds of listeners, told
 * of item changes and of selection moves.
 */
public interface ListModel {
	int getSize();

	Object getItemAt(int index);

	Object getItem(int index);

	int getSelectedIndex();

	void setSelectedIndex(int index);

	void addDataChangedListener(DataChangedListener listener);

	void removeDataChangedListener(DataChangedListener listener);

	void addSelectionListener(FormListener listener);

	void removeSelectionListener(FormListener listener);
}
