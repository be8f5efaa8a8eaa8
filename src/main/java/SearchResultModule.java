/**
 * The people found by a search, page by page. The filter is the 13-entry list built by
 * SearchFilterScreen; each page is command 16 [Long[]{count, offset}, filter], answered with
 * [Boolean[]{hasPrevious, hasMore}, ItemList[] profiles].
 */
public final class SearchResultModule extends PagedList implements KeyHandler {
	/**
	 * Row class looked up by name on the first show and shared by all instances; later shows reuse
	 * it.
	 */
	private static Class rowClass;
	private final ItemList filter;

	public SearchResultModule(final ItemList filter) {
		super("search-result", '\0');
		this.filter = filter;
	}

	public final void onShow() {
		super.onShow();
		// A single row of seven actions, offered on every profile found.
		scrollBar.load(rowClass != null ? rowClass : (rowClass = MenuScreen.classForName("ItemSet")), new StickerInfo[][] { {
				ActionMenu.PROFILE, ActionMenu.MESSAGE, ActionMenu.CHAT, ActionMenu.MAKE_PRESENT,
				ActionMenu.FRIENDSHIP_REQUEST, ActionMenu.VOTE_FOR, ActionMenu.VOTE_AGAINST } });
	}

	protected final int getFocusIndex() {
		return 15;
	}

	protected final int pageSize() {
		return 16;
	}

	protected final Object[] getPageArgs() {
		return Messenger.pack(chunkSize, currentOffset(), filter);
	}

	protected final Object toItem(final ItemList row) {
		// Each profile is cached in DeviceRegistry before it is wrapped, so the row holds the
		// cached user.
		return new ItemSet(DeviceRegistry.getInstance().cacheUser(GraphicsContext.readProfile(row)));
	}

	protected final boolean onItemSelected(final Message item, final boolean onIcon) {
		return ChatListScreen.dispatchPanelAction("search", (ChatListItem) item, onIcon, false);
	}

	protected final KeyHandler createHandle() {
		return this;
	}

	protected final int[] createChannels() {
		return new int[] { 17, 19 };
	}

	/**
	 * Indexed changes on channels 17 and 19 are ignored; only plain data changes are passed on to
	 * selectionModel.
	 */
	public final void onIndexedChange(final int channel, final int op, final int index, final Object item) {
	}

	public final void onDataChanged(final int channel, final Object value) {
		selectionModel.onDataChanged(channel, value);
	}
}
