/**
 * The meetings page: Bluetooth devices found nearby and met before, in the order of the home
 * page's preview: queue 4 (nearby, owner known), 3 (nearby, no owner yet), 6 (met, owner known)
 * and 5 (met, no owner). Every row is a RecordRow with the device actions and, when the owner is a
 * user, that user's actions.
 */
public final class NotificationsTab extends ChatListScreen implements KeyHandler
{
	public NotificationsTab()
	{
		super("meetings");
	}

	protected final int getFocusIndex()
	{
		return 98;
	}

	public final void onShow()
	{
		super.onShow();
		this.scrollBar.load(RecordRow.class, getStyleTable());
	}

	protected final MixedList createSelectionModel()
	{
		MixedList model = new MixedList(4);
		model.insertGroup(1, 3);
		model.insertGroup(2, 6);
		model.insertGroup(3, 5);
		return model;
	}

	/**
	 * A device without an owner has nothing to open but its actions.
	 */
	protected final boolean onItemSelected(Message item, boolean onIcon)
	{
		if (((ChatListItem) item).channel == null)
			return false;
		return ChatListScreen.dispatchPanelAction("meetings", (ChatListItem) item, onIcon, false);
	}

	protected final int[] createChannels()
	{
		return new int[] { 17, 19 };
	}

	protected final KeyHandler createHandle()
	{
		return this;
	}

	public final void onIndexedChange(int vid, int op, int index, Object element)
	{
	}

	public final void onDataChanged(int vid, Object data)
	{
		this.selectionModel.update(vid, data);
	}

	/**
	 * Rows by RecordRow.getRowType: 0 another user's device, 1 a contact's, 2 a special account's,
	 * 3 the user's own, 4 a device whose owner is unknown. The device actions come first in each.
	 */
	static StickerInfo[][] getStyleTable()
	{
		return new StickerInfo[][] {
			{ ActionMenu.DEVICE_MEETINGS, ActionMenu.DEVICE_NOTES, ActionMenu.WRITE_NOTE, ActionMenu.PROFILE, ActionMenu.MESSAGE,
				ActionMenu.CHAT, ActionMenu.MAKE_PRESENT, ActionMenu.FRIENDSHIP_REQUEST, ActionMenu.VOTE_FOR, ActionMenu.VOTE_AGAINST },
			{ ActionMenu.DEVICE_MEETINGS, ActionMenu.DEVICE_NOTES, ActionMenu.WRITE_NOTE, ActionMenu.PROFILE, ActionMenu.MESSAGE,
				ActionMenu.CHAT, ActionMenu.MAKE_PRESENT, ActionMenu.REMOVE_FRIEND, ActionMenu.VOTE_FOR, ActionMenu.VOTE_AGAINST },
			{ ActionMenu.DEVICE_MEETINGS, ActionMenu.DEVICE_NOTES, ActionMenu.WRITE_NOTE, ActionMenu.PROFILE, ActionMenu.MESSAGE,
				ActionMenu.CHAT, ActionMenu.MAKE_PRESENT, ActionMenu.VOTE_FOR, ActionMenu.VOTE_AGAINST },
			{ ActionMenu.DEVICE_MEETINGS, ActionMenu.DEVICE_NOTES, ActionMenu.WRITE_NOTE, ActionMenu.VIEW_OWN_PROFILE },
			{ ActionMenu.DEVICE_MEETINGS, ActionMenu.DEVICE_NOTES, ActionMenu.WRITE_NOTE }
		};
	}
}
