/**
 * A paged list of ItemOffer rows for the current chat, 45 per page. onShow registers three action
 * sets for the ItemOffer class. Page requests carry the chunk size, the current offset and the
 * chat id, and getOptions passes the chat's user id. The list is its own KeyHandler for channels
 * 17 and 23: 17 goes to the selection model, and 23 refreshes loaded rows whose offer key matches.
 */
public final class PresentsOwnList extends PagedList implements KeyHandler {
	private final ChatChannel presentsData;
	/**
	 * Resolved once by loadClass and reused by every instance.
	 */
	private static Class cachedClass;

	public PresentsOwnList() {
		super("presents-own", '\0');
		this.presentsData = DeviceRegistry.getInstance().getCurrentChat();
	}

	public final void onShow() {
		super.onShow();
		// the item class is resolved by name
		scrollBar.load(
				(PresentsOwnList.cachedClass == null) ? (PresentsOwnList.cachedClass = loadClass("ItemOffer"))
						: PresentsOwnList.cachedClass,
				new StickerInfo[][] {
						{ ActionMenu.MAKE_PRESENT, ActionMenu.MESSAGE,
								ActionMenu.VIEW_GIFT, ActionMenu.PROFILE,
								ActionMenu.CHAT, ActionMenu.FRIENDSHIP_REQUEST,
								ActionMenu.VOTE_FOR, ActionMenu.VOTE_AGAINST },
						{ ActionMenu.MAKE_PRESENT, ActionMenu.MESSAGE,
								ActionMenu.VIEW_GIFT, ActionMenu.PROFILE,
								ActionMenu.CHAT, ActionMenu.REMOVE_FRIEND,
								ActionMenu.VOTE_FOR, ActionMenu.VOTE_AGAINST },
						{ ActionMenu.MAKE_PRESENT, ActionMenu.MESSAGE,
								ActionMenu.VIEW_GIFT, ActionMenu.PROFILE,
								ActionMenu.CHAT, ActionMenu.VOTE_FOR,
								ActionMenu.VOTE_AGAINST } });
	}

	protected final int getFocusIndex() {
		return 397;
	}

	protected final String[] getOptions() {
		return new String[] { String.valueOf(this.presentsData.getUserId()) };
	}

	protected final ViewFactory createCursor() {
		return new ListCell();
	}

	protected final int pageSize() {
		return 45;
	}

	protected final Object toItem(final ItemList list) {
		return new ItemOffer(GraphicsContext.readActionTarget(list));
	}

	protected final void applyArgs(final Object[] args) {
		// args[1] is a Long total, and the flag is true while targetCount + 1 is below it, as in
		// 44 + 1 < 100; args[0] is dropped and args[2] is passed on.
		super.applyArgs(new Object[] { new Boolean[] { null,
				new Boolean(targetCount + 1 < (int) (long) (Long) args[1]) }, args[2] });
	}

	protected final Object[] getPageArgs() {
		return Messenger.pack(this.chunkSize, this.currentOffset(),
				this.presentsData.id);
	}

	protected final int[] createChannels() {
		return new int[] { 17, 23 };
	}

	protected final KeyHandler createHandle() {
		return this;
	}

	public final void onIndexedChange(final int vid, final int op, final int index,
			final Object element) {
	}

	public final void onDataChanged(final int vid, final Object element) {
		switch (vid) {
		case 17: {
			selectionModel.onDataChanged(vid, element);
			break;
		}
		case 23:
			// Rewrites in place every loaded item whose offer id equals element.
			for (int i = this.firstRowIndex(); i <= this.lastRowIndex(); ++i) {
				final ItemOffer item;
				if ((item = (ItemOffer) selectionModel.get(i)).offer.key.equals(element))
					selectionModel.set(i, item);
			}
			break;
		}
	}

	private static Class loadClass(final String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			// A missing class is rethrown as NoClassDefFoundError with the same message.
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
