import java.util.Vector;

/**
 * Chat-list row that keeps up to DIALOG_SIZE MessageItem entries for one profile and shows the
 * text of the last one. addDialog places each message using a RatingComparator, drops the element
 * at index 0 once over the limit, and records keys of incoming, unhighlighted messages in a
 * separate dismissed list that callers read with getDismissedCount and prune with removeDismissed.
 * getItems and getRowType read the last element of the dialog list, so at least one message must
 * have been added first, or Vector.lastElement throws.
 */
public class ChatDialogScreen extends ChatListItem {

	/**
	 * Read from configuration with a default of 3; addDialog keeps the dialog list no longer than
	 * this.
	 */
	private static final int DIALOG_SIZE = ConfigValues.getInt("dialog.size",
			3);

	/**
	 * Static, so every instance shares it: slot 0 holds the caption set by the latest constructor
	 * call, and slot 1 the first item of the last outgoing message passed through getItems.
	 */
	private static final StyledText[] cachedItems = new StyledText[2];

	private Vector dialogs;
	private Vector dismissed;

	public ChatDialogScreen(Profile channel) {
		super(channel);

		cachedItems[0] = new StyledText(ConfigValues
				.toArray(WrappedText.tokenize(AppCore.getInstance()
						.getString(507),
						(byte) 0)),
				FontRegistry.getSystemFont(2));

		dialogs = new Vector();
		dismissed = new Vector();
	}

	public final StyledText[] getItems() {
		StyledText[] items = ((MessageItem) dialogs.lastElement()).getItems();

		// Incoming messages show their own items unchanged; outgoing ones get the shared caption
		// in front of their first item.
		if (((MessageItem) dialogs.lastElement()).incoming)
			return items;

		cachedItems[1] = items[0];

		return cachedItems;
	}

	public final void addDialog(MessageItem item) {
		int pos = 0;
		RatingComparator comparator = new RatingComparator((byte) 2);
		// The new item goes before the first element for which compare(item, element) is zero or
		// more, or at the end if there is none; with an empty list it lands at position 0.
		for (; pos < dialogs.size(); pos++)
			if (comparator.compare(item, dialogs.elementAt(pos)) >= 0)
				break;

		dialogs.insertElementAt(item, pos);

		// With the default limit of 3, adding a fourth message removes whatever sits at index 0.
		if (dialogs.size() > DIALOG_SIZE)
			dialogs.removeElementAt(0);

		// Keys are collected only for incoming messages that are not highlighted, and each key at
		// most once.
		if (item.incoming && !item.isHighlighted()
				&& !dismissed.contains(item.getKey()))
			dismissed.addElement(item.getKey());
	}

	public final int getDismissedCount() {
		return dismissed.size();
	}

	public final void removeDismissed(Long key) {
		dismissed.removeElement(key);
	}

	public final Vector getDialogs() {
		return dialogs;
	}

	public final int getPriority() {
		return 1;
	}

	public final byte getRowType() {
		MessageItem lastMessage = (MessageItem) dialogs.lastElement();

		// An incoming SENT_GIFT as the last message gives row type 6 for a conference, 5 when the
		// current chat has this profile as a contact, and 4 otherwise; 4 to 6 are the positions of
		// the three message lists in getStyleTable.
		if (lastMessage.incoming
				&& lastMessage.kind == MessageItem.SENT_GIFT) {
			if (channel.isConference())
				return 6;

			if (DeviceRegistry.getInstance().getCurrentChat()
					.hasContact(channel.id))
				return 5;

			return 4;
		}
		return super.getRowType();
	}

	public final StickerInfo getRowStyle(byte style) {
		switch (style) {
		// Style 3 matches the single discard list at index 3 of getStyleTable.
		case 3: {
			return ActionMenu.DISCARD;
		}

		default: {
			// The primary action is chat unless the dialog.action-chat setting holds something
			// other than "true".
			if ("true".equals(ConfigValues
					.getString("dialog.action-chat", "true")))
				return ActionMenu.CHAT;
			return ActionMenu.MESSAGE;
		}
		}
	}

	/**
	 * Builds a new table on each call: indices 0 to 2 are presence lists, 3 the discard list, and
	 * 4 to 6 the message lists. The privileged variants swap add-contact for remove-contact, and
	 * the preferred variants drop both contact actions and ignore.
	 */
	public static StickerInfo[][] getStyleTable() {
		final StickerInfo[] presenceDefaultList = { ActionMenu.OPEN,
				ActionMenu.MESSAGE, ActionMenu.CHAT, ActionMenu.PROFILE,
				ActionMenu.ADD_CONTACT, ActionMenu.SEND_GIFT,
				ActionMenu.RATE, ActionMenu.IGNORE, ActionMenu.DELETE,
				ActionMenu.DELETE_ALL, };

		final StickerInfo[] presencePrivilegedList = { ActionMenu.OPEN,
				ActionMenu.MESSAGE, ActionMenu.CHAT, ActionMenu.PROFILE,
				ActionMenu.REMOVE_CONTACT, ActionMenu.SEND_GIFT,
				ActionMenu.RATE, ActionMenu.IGNORE, ActionMenu.DELETE,
				ActionMenu.DELETE_ALL, };

		final StickerInfo[] presencePreferredList = { ActionMenu.OPEN,
				ActionMenu.MESSAGE, ActionMenu.CHAT, ActionMenu.PROFILE,
				ActionMenu.SEND_GIFT, ActionMenu.RATE, ActionMenu.DELETE,
				ActionMenu.DELETE_ALL, };

		final StickerInfo[] messageDefaultList = { ActionMenu.OPEN,
				ActionMenu.MESSAGE, ActionMenu.VIEW_GIFT, ActionMenu.CHAT,
				ActionMenu.PROFILE, ActionMenu.ADD_CONTACT,
				ActionMenu.RATE, ActionMenu.SEND_GIFT, ActionMenu.IGNORE,
				ActionMenu.DELETE, ActionMenu.DELETE_ALL, };

		final StickerInfo[] messagePrivilegedList = { ActionMenu.OPEN,
				ActionMenu.MESSAGE, ActionMenu.VIEW_GIFT, ActionMenu.CHAT,
				ActionMenu.PROFILE, ActionMenu.REMOVE_CONTACT,
				ActionMenu.RATE, ActionMenu.SEND_GIFT, ActionMenu.IGNORE,
				ActionMenu.DELETE, ActionMenu.DELETE_ALL, };

		final StickerInfo[] messagePreferredList = { ActionMenu.OPEN,
				ActionMenu.MESSAGE, ActionMenu.VIEW_GIFT, ActionMenu.CHAT,
				ActionMenu.PROFILE, ActionMenu.RATE, ActionMenu.SEND_GIFT,
				ActionMenu.DELETE, ActionMenu.DELETE_ALL, };

		final StickerInfo[] discardDefaultList = { ActionMenu.DISCARD };

		return new StickerInfo[][] { presenceDefaultList,
				presencePrivilegedList, presencePreferredList,
				discardDefaultList, messageDefaultList,
				messagePrivilegedList, messagePreferredList };
	}

}
