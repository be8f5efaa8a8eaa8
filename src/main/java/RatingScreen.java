/**
 * The ranking: the user's own entry on top, then queue 7 in rank order, drawn by LabelItem cells
 * ("N." or a star for the own entry, and the points). Showing the screen asks the server for a
 * fresh ranking (26). The command buys a rating boost (offer "4"), paid from the wallet when the
 * balance covers the price and by SMS otherwise; a successful boost reloads the ranking.
 */
public final class RatingScreen extends ChatListScreen implements KeyHandler, Cancellable
{
	private NumberedTitle ownEntry;
	private ActionItem boostCommand;
	private ActionItem payCommand;

	public RatingScreen()
	{
		super("rating");
	}

	protected final int getFocusIndex()
	{
		return 97;
	}

	public final void onShow()
	{
		super.onShow();
		// ActionMenu matches the exact class, so the ranked rows need their own registration.
		this.scrollBar.load(NumberedTitle.class, ChatListItem.getStyleTable());
		requestRanking();
		if (this.selectionModel.size() == 0)
			showLoadingPanel();
	}

	protected final ViewFactory createCursor()
	{
		return new LabelItem((byte) 0);
	}

	protected final MixedList createSelectionModel()
	{
		MixedList model = new MixedList();
		this.ownEntry = DeviceRegistry.getInstance().getOwnEntry();
		if (this.ownEntry != null)
			model.add(this.ownEntry);
		model.addGroup(7);
		return model;
	}

	public final ActionItem[] getCommands()
	{
		this.boostCommand = new ActionItem(103, 0, 1, this, (byte) 0);
		return new ActionItem[] { this.boostCommand, ActionFactory.createBack() };
	}

	/**
	 * The boost is always confirmed with the offer's checkout text first. Paying by SMS is refused
	 * in demo builds, as for presents.
	 */
	public final void onCommand(SelectionItem source, ActionItem command)
	{
		CoinOffer offer = DeviceRegistry.getFileData("4");
		if (command == this.boostCommand)
		{
			if (offer == null)
			{
				ActionHandler.showAbout();
				return;
			}
			ChatChannel user = DeviceRegistry.getInstance().getCurrentChat();
			if ((user.getUnreadCount() - offer.price < 0) && (AppCore.isDemoVersion()))
			{
				ActionHandler.showUpdatePrompt(480);
				return;
			}
			this.payCommand = new ActionItem(5, 0, 1, this, (byte) 0);
			ActionHandler.showCheckOutMenu(AppCore.getInstance().getFormattedString(427, new String[] { offer.title, offer.name, offer.description, String.valueOf(offer.price) }), user, new ActionItem[] { this.payCommand, new ActionItem(6, 1) });
		}
		else if ((command == this.payCommand) && (offer != null))
		{
			pay(offer);
		}
	}

	/**
	 * Like a present: with enough coins the request goes without a timestamp and the price is
	 * taken from the wallet; otherwise an SMS carrying the user id and a timestamp pays, and the
	 * same timestamp goes with the request so the server can match them.
	 */
	private void pay(CoinOffer offer)
	{
		Long timestamp = null;
		ChatChannel user = DeviceRegistry.getInstance().getCurrentChat();
		if (user.getUnreadCount() - offer.price < 0)
		{
			timestamp = new Long(System.currentTimeMillis());
			Messenger.sendSmsByType(offer, offer.shortCode.concat("4").concat(user.id.toString()).concat(" ").concat(timestamp.toString()));
		}
		try
		{
			Long command = new Long(56L);
			AppCore.getInstance().network.sendMessageWithCallback(command, new Object[] { timestamp }, new CommandHandler(command, new Object[] { this }));
			if (timestamp == null)
			{
				Messenger.updateCount("4");
				Dispatcher tracker = AppCore.getInstance().network.getTracker();
				tracker.logEvent(tracker.startEvent(AppCore.PAYMENT_STAT), "rating-wallet");
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Called by CommandHandler when the boost was paid: the ranking is asked for again, and its
	 * reply rebuilds queue 7 and the own entry.
	 */
	public final void applyRatingReward()
	{
		requestRanking();
	}

	private static void requestRanking()
	{
		try
		{
			AppCore.getInstance().network.sendMessageWithCallback(new Long(26L), new Object[0], new CommandHandler());
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	protected final boolean onItemSelected(Message item, boolean onIcon)
	{
		return ChatListScreen.dispatchPanelAction("rating", (ChatListItem) item, onIcon, false);
	}

	protected final int[] createChannels()
	{
		return new int[] { 7, 17, 19 };
	}

	protected final KeyHandler createHandle()
	{
		return this;
	}

	/**
	 * The model follows queue 7 itself; the first entries to arrive replace the loading panel.
	 */
	public final void onIndexedChange(int vid, int op, int index, Object element)
	{
		if ((vid == 7) && (op == 1))
			scheduleContentSwap();
	}

	/**
	 * A ranking reply sets a new own entry before it reports the user on 17, so the own entry is
	 * swapped then.
	 */
	public final void onDataChanged(int vid, Object data)
	{
		if ((vid == 17) && (DeviceRegistry.getInstance().getCurrentChat().equals(data)))
		{
			NumberedTitle entry = DeviceRegistry.getInstance().getOwnEntry();
			if (entry != this.ownEntry)
			{
				if (this.ownEntry == null)
					this.selectionModel.insert(0, entry);
				else if (entry == null)
					this.selectionModel.remove(this.ownEntry);
				else
					this.selectionModel.set(this.selectionModel.indexOf(this.ownEntry), entry);
				this.ownEntry = entry;
				if (entry != null)
					scheduleContentSwap();
			}
		}
		if ((vid == 17) || (vid == 19))
			this.selectionModel.update(vid, data);
	}
}
