import java.util.Vector;

/**
 * Conversation with one user. The partner row (a GiftTabsPage) sits on top, and the list holds the
 * messages of that partner's dialog row in queue 11, oldest first, each drawn by an IndicatorItem.
 * Every message row offers the partner's actions. Messages shown here count as read: they leave
 * the unread count of the dialog row. The write command opens the message editor.
 */
public final class ChatScreen extends ChatListScreen implements KeyHandler, Cancellable
{
	private final Profile partner;
	private final GiftTabsPage partnerRow;
	private Component partnerView;
	private ActionItem writeCommand;

	public ChatScreen(Profile partner)
	{
		super("chat");
		this.partner = partner;
		this.partnerRow = new GiftTabsPage(partner);
	}

	public final void onShow()
	{
		super.onShow();
		// Every message row belongs to the partner, so the rows take the partner row's actions.
		this.scrollBar.load(MessageItem.class, GiftTabsPage.getStyleTable());
		this.partnerView = new ListCell(0).createView(this.partnerRow, 0, false);
		this.container.place("North", this.partnerView);
	}

	protected final boolean isHeaderHidden()
	{
		return true;
	}

	protected final ViewFactory createCursor()
	{
		return new IndicatorItem();
	}

	protected final MixedList createSelectionModel()
	{
		MixedList model = new MixedList();
		ChatDialogScreen dialog = findDialog();
		if (dialog != null)
		{
			Vector messages = dialog.getDialogs();
			for (int i = 0; i < messages.size(); i++)
				model.add(messages.elementAt(i));
		}
		return model;
	}

	/**
	 * Runs on every activation, also when the user comes back to this screen: the list is filled
	 * again from the dialog, since changes made while another screen covered this one reached no
	 * listener here, and messages that arrived meanwhile are marked read too.
	 */
	public final void attach()
	{
		this.selectionModel = createSelectionModel();
		super.attach();
		markRead();
	}

	public final ActionItem[] getCommands()
	{
		this.writeCommand = new ActionItem(ActionMenu.MESSAGE.rows, 0, 1, this, (byte) 0);
		return new ActionItem[] { this.writeCommand, ActionFactory.createBack() };
	}

	public final void onCommand(SelectionItem source, ActionItem command)
	{
		if (command == this.writeCommand)
			ActionHandler.buildMessageEditor(this.partner).show();
	}

	/**
	 * A tap on the partner row opens the partner's profile, the row's default action.
	 */
	public final void handleAction(SelectionItem item)
	{
		if ((!this.done) && (this.partnerView != null) && (this.partnerView.containsPoint(item.getRow(), item.getColumn())))
		{
			ConfigValues.openProfile(this.partner);
			return;
		}
		super.handleAction(item);
	}

	protected final int[] createChannels()
	{
		return new int[] { 11, 17, 19, 22, 23 };
	}

	protected final KeyHandler createHandle()
	{
		return this;
	}

	/**
	 * Only the partner's dialog row matters: a new or updated row brings its messages into the
	 * list. A removed row is left to ActionMenu, which leaves this screen.
	 */
	public final void onIndexedChange(int vid, int op, int index, Object element)
	{
		if ((vid != 11) || (op == 0) || (!isPartnerDialog(element)))
			return;
		ChatDialogScreen dialog = (ChatDialogScreen) element;
		Vector messages = dialog.getDialogs();
		// Rows that dropped out of the dialog go first, then new messages take their places.
		for (int i = this.selectionModel.size() - 1; i >= 0; i--)
		{
			Object row = this.selectionModel.get(i);
			if (!messages.contains(row))
				this.selectionModel.remove(row);
		}
		for (int i = 0; i < messages.size(); i++)
		{
			Object message = messages.elementAt(i);
			if (!this.selectionModel.contains(message))
				this.selectionModel.insert(i, message);
		}
		markRead();
	}

	/**
	 * 17 and 19 reach the model as on the other lists; 22 and 23 are sticker and gift pictures,
	 * which refresh the messages showing them.
	 */
	public final void onDataChanged(int vid, Object data)
	{
		switch (vid)
		{
		case 17:
		case 19:
			this.selectionModel.update(vid, data);
			if ((this.partnerView != null) && ((vid == 19) || (this.partner.equals(data))))
				this.partnerView.repaint();
			break;
		case 22:
		case 23:
			for (int i = 0; i < this.selectionModel.size(); i++)
			{
				MessageItem message = (MessageItem) this.selectionModel.get(i);
				if ((message.giftId != null) && (message.giftId.equals(data)))
					this.selectionModel.notifyUpdate(i, message);
			}
			break;
		}
	}

	/**
	 * Drops the shown incoming messages from the dialog's unread ones. The dialog row is reported
	 * as updated only when its count changed, so the report coming back here stops at once.
	 */
	private void markRead()
	{
		Vector queue = DeviceRegistry.getQueue(11);
		for (int index = 0; index < queue.size(); index++)
		{
			Object element = queue.elementAt(index);
			if (isPartnerDialog(element))
			{
				ChatDialogScreen dialog = (ChatDialogScreen) element;
				int unread = dialog.getDismissedCount();
				Vector messages = dialog.getDialogs();
				for (int i = 0; i < messages.size(); i++)
				{
					MessageItem message = (MessageItem) messages.elementAt(i);
					if (message.incoming)
						dialog.removeDismissed(message.getKey());
				}
				if (dialog.getDismissedCount() != unread)
					DeviceRegistry.getInstance().notifyListeners(11, 2, index, dialog);
				return;
			}
		}
	}

	private ChatDialogScreen findDialog()
	{
		Vector queue = DeviceRegistry.getQueue(11);
		for (int i = 0; i < queue.size(); i++)
		{
			Object element = queue.elementAt(i);
			if (isPartnerDialog(element))
				return (ChatDialogScreen) element;
		}
		return null;
	}

	/**
	 * Dialog rows are matched by exact class, as the registry does; queue 11 also holds notices.
	 */
	private boolean isPartnerDialog(Object element)
	{
		return (element != null) && (element.getClass() == ChatDialogScreen.class)
			&& (this.partner.equals(((ChatListItem) element).channel));
	}
}
