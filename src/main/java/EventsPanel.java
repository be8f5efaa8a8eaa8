import java.util.Vector;

/**
 * Paged list panel showing events. Inserts new events from the device
 * registry queue and pages backwards and forwards through the entries.
 */
public final class EventsPanel extends PagedList implements KeyHandler, Cancellable {
	private final Vector pendingIds = new Vector();
	/**
	 * Cached on first use so the class lookup runs once.
	 */
	private static Class chatItemClass;

	protected EventsPanel() {
		super("events", '\000');
	}

	public final void onShow() {
		super.onShow();
		scrollBar.load(chatItemClass == null ? (chatItemClass = loadClass("ChatItem")) : chatItemClass, ChatItem.getStyleTable());
	}

	protected final MixedList createSelectionModel() {
		MixedList list = super.createSelectionModel();
		// Queued events from channel 2 come first and count toward loadedCount.
		Vector queue = DeviceRegistry.getQueue(2);
		for (int i = 0; i < queue.size(); ++i) {
			list.insert(i, queue.elementAt(i));
		}
		targetCount += queue.size();
		return list;
	}

	public final ActionItem[] getCommands() {
		ActionItem[] baseCommands = super.getCommands();
		ActionItem[] result;
		(result = new ActionItem[baseCommands.length + 1])[0] = new ActionItem(10, 0, 1, this, (byte) 0);
		System.arraycopy(baseCommands, 0, result, 1, baseCommands.length);
		return result;
	}

	public final void onCommand(SelectionItem tracker, ActionItem action) {
		ActionHandler.showStatusEditor();
	}

	protected final int getFocusIndex() {
		return 359;
	}

	protected final Object toItem(ItemList row) {
		return GraphicsContext.readChatItem(row, false);
	}

	/**
	 * Forward paging starts after the item at lastRowIndex and, when the page would pass capacity,
	 * keeps the id at firstRowIndex on a stack. Backward paging takes the newest kept id; a null
	 * cursor asks for the first page.
	 */
	protected final Object[] getPageArgs() {
		Long cursor = null;
		if (loadingForward) {
			if (getLoadedCount() > 0) {
				ChatItem after = (ChatItem) selectionModel.itemAt(lastRowIndex());
				cursor = new Long(after.itemId);
				if (getLoadedCount() + chunkSize > threshold) {
					ChatItem before = (ChatItem) selectionModel.itemAt(firstRowIndex());
					pendingIds.addElement(new Long(before.itemId));
				}
			}
		} else if (!pendingIds.isEmpty()) {
			cursor = (Long) pendingIds.lastElement();
			pendingIds.removeElementAt(pendingIds.size() - 1);
		}
		return new Object[]{new Long(chunkSize), cursor};
	}

	protected final int pageSize() {
		return 23;
	}

	protected final KeyHandler createHandle() {
		return this;
	}

	protected final int[] createChannels() {
		return new int[]{2, 17, 19};
	}

	public final void onDataChanged(int channel, Object payload) {
		if (channel == 17 || channel == 19) {
			selectionModel.onDataChanged(channel, payload);
		}
	}

	public final void onIndexedChange(int channel, int type, int position, Object item) {
		if (type == 1) {
			// Inserts only while the loaded count is within capacity, then drops the last item so
			// size stays at most capacity.
			if (targetCount <= threshold && position == 0) {
				selectionModel.insert(0, DeviceRegistry.getQueue(channel).elementAt(0));
				if (selectionModel.size() > threshold) {
					selectionModel.remove(selectionModel.itemAt(selectionModel.size() - 1));
				}
				// An empty page showed its empty view; the list comes back with the new row.
				restoreContent();
			}

		}
	}

	protected final boolean onItemSelected(Message item, boolean longPress) {
		return ChatListScreen.dispatchPanelAction("events", (ChatListItem) item, longPress, false);
	}

	private static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Rethrown as an error, so callers need no checked catch.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
