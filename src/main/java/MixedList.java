import java.util.Vector;

/**
 * A list model mixing loose items with groups, each group being a live DeviceRegistry queue. The
 * items run in part order: a loose item counts as one, a group as its queue's current size. The
 * list registers itself with the registry for the queue of every group it holds, turns the queue
 * changes into DataChangedListener calls at the matching index, and keeps doing so until
 * unregisterGroups. It also keeps the selected index and tells FormListeners when it moves.
 */
public final class MixedList implements ListModel, KeyHandler {

	/**
	 * A group part: the queue it shows.
	 */
	private static final class Group {
		final int queue;

		Group(int queue) {
			this.queue = queue;
		}
	}

	private final Vector parts = new Vector();

	private final Vector dataListeners = new Vector();

	private final EventBroadcaster selectionListeners = new EventBroadcaster();

	private int selectedIndex = -1;

	public MixedList() {
	}

	/**
	 * A list showing one registry queue.
	 */
	public MixedList(int queue) {
		addGroup(queue);
	}

	// --- groups ---------------------------------------------------------------------------------

	/**
	 * Appends the queue as a group and starts listening to it.
	 */
	public final void addGroup(int queue) {
		insertGroup(parts.size(), queue);
	}

	/**
	 * Puts the queue as a group at the given part position (counting groups and loose items) and
	 * starts listening to it.
	 */
	public final void insertGroup(int position, int queue) {
		parts.insertElementAt(new Group(queue), position);
		DeviceRegistry.getInstance().addListener(queue, this);
		int start = startOf(position);
		int count = DeviceRegistry.getQueue(queue).size();
		for (int i = 0; i < count; i++) {
			onItemAdded(start + i);
		}
	}

	/**
	 * The index of the first item of the queue's group, which is where the group's items would
	 * start when it is empty; -1 without such a group.
	 */
	public final int indexOfGroup(int queue) {
		int position = groupPosition(queue);
		return position < 0 ? -1 : startOf(position);
	}

	/**
	 * Stops listening to the queues of all groups. The groups stay in the list.
	 */
	public final void unregisterGroups() {
		for (int p = 0; p < parts.size(); p++) {
			Object part = parts.elementAt(p);
			if (part instanceof Group) {
				DeviceRegistry.getInstance().removeListener(((Group) part).queue, this);
			}
		}
	}

	private int groupPosition(int queue) {
		for (int p = 0; p < parts.size(); p++) {
			Object part = parts.elementAt(p);
			if (part instanceof Group && ((Group) part).queue == queue) {
				return p;
			}
		}
		return -1;
	}

	private static int sizeOf(Object part) {
		return part instanceof Group ? DeviceRegistry.getQueue(((Group) part).queue).size() : 1;
	}

	/**
	 * The index of the first item of the part at the given position.
	 */
	private int startOf(int position) {
		int start = 0;
		for (int p = 0; p < position; p++) {
			start += sizeOf(parts.elementAt(p));
		}
		return start;
	}

	// --- reading --------------------------------------------------------------------------------

	public final int size() {
		int size = 0;
		for (int p = 0; p < parts.size(); p++) {
			size += sizeOf(parts.elementAt(p));
		}
		return size;
	}

	public final int size2() {
		return size();
	}

	public final int getSize() {
		return size();
	}

	public final int getCount() {
		return size();
	}

	/**
	 * The item at the index, or null when the index is outside the list.
	 */
	public final Object get(int index) {
		if (index < 0) {
			return null;
		}
		for (int p = 0; p < parts.size(); p++) {
			Object part = parts.elementAt(p);
			int size = sizeOf(part);
			if (index < size) {
				return part instanceof Group ? DeviceRegistry.getQueue(((Group) part).queue).elementAt(index) : part;
			}
			index -= size;
		}
		return null;
	}

	public final Object getItemAt(int index) {
		return get(index);
	}

	public final Object getItem(int index) {
		return get(index);
	}

	public final Object itemAt(int index) {
		return get(index);
	}

	public final Object elementAt(int index) {
		return get(index);
	}

	public final int indexOf(Object item) {
		int size = size();
		for (int i = 0; i < size; i++) {
			if (same(get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Equal items are of one class: equals is asked only then, since some row types cast in it.
	 */
	private static boolean same(Object a, Object b) {
		return a == b || (a != null && b != null && a.getClass() == b.getClass() && a.equals(b));
	}

	public final boolean contains(Object item) {
		return indexOf(item) >= 0;
	}

	// --- changing loose items -------------------------------------------------------------------

	public final void add(Object item) {
		insert(size(), item);
	}

	/**
	 * Puts a loose item at the index, ahead of the part that holds that index, so an index taken
	 * from indexOfGroup puts it ahead of a non-empty group. An index inside a group puts it ahead of
	 * that group, since the queue itself belongs to the registry.
	 */
	public final void insert(int index, Object item) {
		int start = 0;
		int p = 0;
		while (p < parts.size()) {
			int size = sizeOf(parts.elementAt(p));
			if (index < start + size) {
				break;
			}
			start += size;
			p++;
		}
		parts.insertElementAt(item, p);
		onItemAdded(start);
	}

	/**
	 * Inserts the items in their order from the index on. The flag is not used; every caller
	 * passes false.
	 */
	public final void insertAll(int index, Object[] items, boolean flag) {
		for (int i = 0; i < items.length; i++) {
			insert(index + i, items[i]);
		}
	}

	/**
	 * Removes the first loose item equal to the given one; items of a group are left to the
	 * registry.
	 */
	public final void remove(Object item) {
		int start = 0;
		for (int p = 0; p < parts.size(); p++) {
			Object part = parts.elementAt(p);
			if (!(part instanceof Group) && same(part, item)) {
				parts.removeElementAt(p);
				onItemRemoved(start);
				return;
			}
			start += sizeOf(part);
		}
	}

	/**
	 * Removes count loose items from the index on.
	 */
	public final void removeRange(int index, int count) {
		for (int i = 0; i < count; i++) {
			Object item = get(index);
			if (item == null) {
				return;
			}
			int before = size();
			remove(item);
			if (size() == before) {
				// A group's item stays, so the range continues after it.
				index++;
			}
		}
	}

	/**
	 * Replaces the loose item at the index and tells the listeners the row changed; an index equal
	 * to the size appends. For an index inside a group only the change is told, since the queue
	 * already holds the item.
	 */
	public final void set(int index, Object item) {
		if (index == size()) {
			add(item);
			return;
		}
		int start = 0;
		for (int p = 0; p < parts.size(); p++) {
			Object part = parts.elementAt(p);
			int size = sizeOf(part);
			if (index < start + size) {
				if (!(part instanceof Group)) {
					parts.setElementAt(item, p);
				}
				fireDataChanged(DataChangedListener.CHANGED, index);
				return;
			}
			start += size;
		}
		throw new ArrayIndexOutOfBoundsException(index);
	}

	public final void setItem(int index, Object item) {
		set(index, item);
	}

	public final void updateItem(int index, Object item) {
		set(index, item);
	}

	public final void notifyUpdate(int index, Object item) {
		set(index, item);
	}

	// --- selection ------------------------------------------------------------------------------

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final int getSelection() {
		return selectedIndex;
	}

	public final int getFocusedIndex() {
		return selectedIndex;
	}

	/**
	 * Moves the selection; FormListeners are told the old and the new index when it changes.
	 */
	public final void setSelectedIndex(int index) {
		int old = selectedIndex;
		if (old == index) {
			return;
		}
		selectedIndex = index;
		selectionListeners.fireRange(old, index);
	}

	public final void clearSelection() {
		setSelectedIndex(-1);
	}

	public final void addListener(FormListener listener) {
		selectionListeners.addListener(listener);
	}

	public final void removeListener(FormListener listener) {
		selectionListeners.removeListener(listener);
	}

	public final void addSelectionListener(FormListener listener) {
		addListener(listener);
	}

	public final void removeSelectionListener(FormListener listener) {
		removeListener(listener);
	}

	// --- data listeners -------------------------------------------------------------------------

	public final void addDataChangedListener(DataChangedListener listener) {
		if (!dataListeners.contains(listener)) {
			dataListeners.addElement(listener);
		}
	}

	public final void removeDataChangedListener(DataChangedListener listener) {
		dataListeners.removeElement(listener);
	}

	private void fireDataChanged(int type, int index) {
		for (int i = 0; i < dataListeners.size(); i++) {
			((DataChangedListener) dataListeners.elementAt(i)).dataChanged(type, index);
		}
	}

	/**
	 * An item came in at the index: a selection at or after it moves along with its item.
	 */
	private void onItemAdded(int index) {
		if (selectedIndex >= index) {
			selectedIndex++;
		}
		fireDataChanged(DataChangedListener.ADDED, index);
	}

	/**
	 * The item at the index went: a later selection moves back with its item, and a selection of
	 * that item is cleared.
	 */
	private void onItemRemoved(int index) {
		fireDataChanged(DataChangedListener.REMOVED, index);
		if (selectedIndex > index) {
			selectedIndex--;
		} else if (selectedIndex == index) {
			setSelectedIndex(-1);
		}
	}

	// --- registry -------------------------------------------------------------------------------

	/**
	 * A change in a queue shown as a group: op 0 removed, 1 inserted and 2 updated the element at
	 * the index of that queue.
	 */
	public final void onIndexedChange(int queue, int op, int index, Object element) {
		int position = groupPosition(queue);
		if (position < 0) {
			return;
		}
		int at = startOf(position) + index;
		switch (op) {
			case 0:
				onItemRemoved(at);
				break;
			case 1:
				onItemAdded(at);
				break;
			case 2:
				fireDataChanged(DataChangedListener.CHANGED, at);
				break;
		}
	}

	/**
	 * Something shown in the rows changed, such as a profile (17) or a loaded image (19): every
	 * row that is the value itself, or whose profile is the value or has it as photo id, is told
	 * changed.
	 */
	public final void onDataChanged(int channel, Object value) {
		int size = size();
		for (int i = 0; i < size; i++) {
			if (concerns(get(i), value)) {
				fireDataChanged(DataChangedListener.CHANGED, i);
			}
		}
	}

	public final void update(int channel, Object value) {
		onDataChanged(channel, value);
	}

	public final void dataChanged(int channel, Object value) {
		onDataChanged(channel, value);
	}

	public final void handleData(int channel, Object value) {
		onDataChanged(channel, value);
	}

	/**
	 * Only identity and the row's profile are compared: some row types cast in equals.
	 */
	private static boolean concerns(Object item, Object value) {
		if (item == null || value == null) {
			return false;
		}
		if (item == value) {
			return true;
		}
		if (item instanceof ChatListItem) {
			Profile profile = ((ChatListItem) item).channel;
			if (profile == null) {
				return false;
			}
			return value instanceof Profile ? profile.equals(value) : value.equals(profile.getPhotoId());
		}
		return false;
	}
}
