/**
 * Paged list of profiles whose rows offer unignore, message and profile actions. toItem turns each
 * fetched row into an entry, and the screen listens on data channels 20 and 19: a channel 20 event
 * removes the matching entry, and channel 19 events go straight to the selection model.
 */
public final class BlacklistScreen extends PagedList implements KeyHandler {

	public BlacklistScreen() {
		super("blacklist", '\0');

	}

	public final void onShow() {
		super.onShow();

		// ItemSet is looked up by name once and kept in a static field for later shows.
		Class cl = itemSetClass != null ? itemSetClass : (itemSetClass = loadClass("ItemSet"));
		scrollBar.load(cl, new StickerInfo[][] {{
				ActionMenu.UNIGNORE, ActionMenu.MESSAGE, ActionMenu.PROFILE }});
	}

	protected final KeyHandler createHandle() {
		return this;
	}

	protected final int[] createChannels() {
		return new int[] { 20, 19 };
	}

	private static Class itemSetClass;

	public final void onIndexedChange(int channel, int index, int size, Object value) {}

	public final void onDataChanged(int channel, Object value) {

		if (channel == 20) {
			Profile profile = (Profile) value;
			int count = selectionModel.size();
			for (int i = 0; i < count; i++) {
				Object item = selectionModel.elementAt(i);
				// Only the first match is removed; the break is needed because count was read
				// before the removal, so going on would step past the shrunken list's end.
				if (item instanceof ChatListItem
						&& profile.equals(((ChatListItem) item).channel)) {
					selectionModel.remove(item);
					// Removing the last entry shows the empty state instead of a refresh.
					if (selectionModel.size() == 0) {
						showEmpty();
						break;
					}
					listView.refresh();
					break;
				}
			}
		} else if (channel == 19)
			selectionModel.handleData(channel, value);

	}

	protected final int getFocusIndex() {
		return 376;
	}

	protected final Object toItem(ItemList row) {
		Profile profile = GraphicsContext.readProfile(row);
		// The row is built on whatever profile cacheUser returns, not the one just read.
		profile = DeviceRegistry.getInstance().cacheUser(profile);
		return new ItemSet(profile);
	}

	protected final int pageSize() {
		return 78;
	}

	private static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
