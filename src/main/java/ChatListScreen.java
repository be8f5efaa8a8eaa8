/**
 * Abstract screen that shows a MixedList model in a vertical ContainerList, optionally under a
 * page title, and handles keys, taps and selection changes. onShow builds the panels and, on
 * repeatable screens, picks the action surface: an ActionList popup on touch or a ListScreen bar
 * for keys. attach then sets the renderer from createCursor and the model, and registers the
 * screen as the model's listener; detach undoes the model wiring. The inherited done flag is
 * shared state: on touch it marks the Message popup as open, and in looping key mode it records
 * whether the bar sits in the South slot. showLoadingPanel, swapInContent, scheduleContentSwap and
 * restoreContent swap the list for a centered placeholder from createEmptyItem and back.
 */
public abstract class ChatListScreen extends BaseComponent
	implements FormListener
{
	/**
	 * Created again by createSelectionModel on each onShow; attach hands it to listView and
	 * registers this screen as its listener.
	 */
	protected MixedList selectionModel;
	private Panel contentPanel;
	/**
	 * Placeholder panel holding createEmptyItem's component. swapInContent builds it lazily and
	 * restoreContent drops it; scheduleContentSwap does nothing while it is null.
	 */
	private Panel scrollWrapper;
	private ScrollingLabel headerItem;
	protected ContainerList listView;
	/**
	 * Renderer made by createCursor on the first attach and reused on later ones. canEnter and
	 * handleAction cast it to ListCell to read its margins.
	 */
	private ViewFactory cursorItem;
	protected ScreenHandler scrollBar;

	protected ChatListScreen(String name)
	{
		this(name, true);
	}

	protected ChatListScreen(String name, boolean repeatable)
	{
		super(name, new Panel(new BorderLayout()), repeatable);
	}

	public void onShow()
	{
		// Repeatable screens get a new inner panel, which is later placed in the center of
		// container. Non-repeatable screens build straight into container.
		if (this.repeatable)
		{
			this.contentPanel = new Panel(new BorderLayout());
		}
		else
		{
			this.contentPanel = this.container;
		}

		if (!isHeaderHidden())
		{
			// A focus index of -1 skips the title; any other value goes to buildPageTitle together
			// with getOptions.
			int i = getFocusIndex();
			if (i != -1)
			{
				this.headerItem = ActionHandler.buildPageTitle(i, getOptions());
				this.contentPanel.place("North", this.headerItem);
			}
		}
		this.listView = new ContainerList();
		this.listView.setLayout(new BoxLayout(2));
		// A new model is made on every show, so attach, which uses listView and selectionModel,
		// has to run after onShow.
		this.selectionModel = createSelectionModel();

		this.contentPanel.place("Center", this.listView);
		if (this.repeatable)
			this.container.place("Center", this.contentPanel);
		// Touch gets an ActionList popup, keys get a ListScreen bar. canEnter, handleAction,
		// selectionChanged and restart cast to these types, and scrollBar stays null on
		// non-repeatable screens.
		if (this.repeatable) {
			if (Platform.getInstance().isTouch())
				this.scrollBar = new ActionList(this.name);
			else
				this.scrollBar = new ListScreen(this.name);
		}
	}

	public Component getChildLayer()
	{
		// Returns the row to focus: the model's focused row if there is one, otherwise the first
		// visible row when the model has items. Returns null when the list is unbuilt or empty.
		if ((this.listView == null) || (this.listView.getItemCount() == 0))
			return null;
		if (this.selectionModel.getFocusedIndex() >= 0)
			return this.listView.getComponentAt(this.selectionModel.getFocusedIndex());
		if (this.selectionModel.size() > 0)
			return this.listView.getFirstVisible();
		return null;
	}

	public void attach()
	{
		super.attach();
		ChatListScreen localChatListScreen = this;

		// The cursor is created only once, so the ListCell casts in the popup code hold only while
		// createCursor returns a ListCell.
		if (localChatListScreen.cursorItem == null)
		{
			localChatListScreen.cursorItem = localChatListScreen.createCursor();
		}

		this.listView.setRenderer(localChatListScreen.cursorItem);
		this.listView.setModel(this.selectionModel);
		this.selectionModel.addListener(this);
		DeviceRegistry.getInstance().setState((byte) 8);
	}

	public void detach()
	{
		super.detach();
		// Reverses attach's listener and model wiring; the renderer stays set.
		this.selectionModel.removeListener(this);
		this.listView.setModel(null);
	}

	public void onHide()
	{
		this.selectionModel.clearSelection();
	}

	public ActionItem[] getCommands()
	{
		return new ActionItem[] { ActionFactory.createBack() };
	}

	public boolean canEnter(int keyCode)
	{
		Object localObject;
		// Outside touch on a repeatable screen, a key is accepted only while done is set, and then
		// only if the action surface handles it.
		if ((!(this.repeatable)) || (!(Platform.getInstance().isTouch())))
		{
			if (!this.done)
				return false;
			return this.scrollBar.isHandled(keyCode);
		}
		// On touch, the listed key codes toggle the popup for the focused row. The first press
		// opens it for a Message row and returns true for any row; the next press clears done and
		// returns false.
		switch (keyCode)
		{
		case 5:
		case 8:
		case 35:
		case 42:
		case 48:
		case 51:
		case 57:
			int i = this.listView.getFocusedIndex();
			if (i == -1) {
				return false;
			}
			if (!(this.done))
			{
				localObject = this.selectionModel.get(i);
				if ((localObject instanceof Message))
				{
					ActionList localActionList = (ActionList) this.scrollBar;
					Message localMessage = (Message) localObject;
					ListCell localListCell = (ListCell) this.cursorItem;
					// The popup's x starts after the icon column: the icon width plus the cell's
					// margins on sides 2 and 3.
					int j = Message.getIconSize().getWidth() + localListCell.getMargin(2) + localListCell.getMargin(3);
					this.done = true;
					this.listView.setPopupOpen(true);
					localActionList.setScreen(localMessage);
					localActionList.setX(j);
					int k = Message.getIconSize().getHeight();
					// Row top relative to the visible part of the list.
					int l = this.listView.getComponentAt(i).getY() - this.listView.getScrollY();
					int i1 = this.container.getHeight();
					// Example: container height 300, row top 250, popup height 120 and icon height
					// 40. Because 370 > 300 and 290 <= 300, the shift is 70 and the popup top sits
					// at 180. A row whose icon already runs past the bottom gets no shift.
					int i2 = 0;
					int i3 = localActionList.getHeight();
					// shift the popup up when it would run past the bottom of the screen
					if (l + i3 > i1)
						if (l + k <= i1)
							i2 = l + i3 - i1;
					// Converted to screen coordinates by adding the container's absolute y and
					// subtracting the header bar height.
					localActionList.setY(l - i2 + this.container.getAbsoluteY() - AppCore.getInstance().callback.headerBar.getHeight());
					// The scroll offset is the shift plus half the icon height.
					localActionList.setScrollOffset(i2 + k / 2);
					AppCore.getInstance().callback.showOverlay(localActionList);
				}
				return true;
			}
			this.done = false;
		}

		return false;
	}

	public final void scrollToTop()
	{

		this.listView.scrollTo(0);
	}

	protected ViewFactory createCursor()
	{
		return new ListCell(0);
	}

	/**
	 * Called once per onShow; the result replaces the previous model.
	 */
	protected MixedList createSelectionModel()
	{
		return new MixedList();
	}

	protected boolean isHeaderHidden()
	{
		return false;
	}

	public void handleAction(SelectionItem paramSelectionItem)
	{
		super.handleAction(paramSelectionItem);
		// Past the superclass call, only touch input is handled.
		if (!(Platform.getInstance().isTouch()))
		{
			return;
		}
		// While no popup is open, a tap whose column value is below the list's absolute y plus its
		// scroll y scrolls the list back to the top.
		if ((!(this.done)) && (paramSelectionItem.getColumn() >= 0) && (paramSelectionItem.getColumn() < this.listView.getAbsoluteY() + this.listView.getScrollY()))
		{
			scrollToTop();
			return;
		}
		if (!(this.repeatable))
			return;
		int i = paramSelectionItem.getRow();
		int j = paramSelectionItem.getColumn();
		ActionList localActionList = (ActionList) this.scrollBar;
		// A row value of 0 or below leaves the state unchanged. Otherwise, a tap outside the list
		// while no popup is open clears done.
		if (i > 0)
		{
			// While the popup is open any tap closes it and is forwarded to it. Otherwise a tap on
			// a Message row opens it unless onItemSelected consumes the tap.
			if ((this.done) || (this.listView.containsPoint(i, j)))
			{
				if (this.done)
				{
					this.listView.setPopupOpen(false);
					this.done = false;
					localActionList.onPointerReleased(i, j);
					return;
				}
				// The tapped row's component is mapped back to its model index.
				Component localal = this.listView.getItemAtPoint(i, j);

				Object localObject = this.selectionModel.get(this.listView.getComponentIndex(localal));

				if ((localObject instanceof Message))
				{
					Message localMessage = (Message) localObject;

					ListCell localListCell = (ListCell) this.cursorItem;
					// Same x as on the key path. A tap whose row value is at or before this width
					// counts as a tap on the icon for onItemSelected.
					int k = Message.getIconSize().getWidth() + localListCell.getMargin(2) + localListCell.getMargin(3);

					if (onItemSelected(localMessage, i <= k))
						return;
					this.done = true;
					this.listView.setPopupOpen(true);
					localActionList.setScreen(localMessage);
					localActionList.setX(k);
					int l = Message.getIconSize().getHeight();
					int i1 = localal.getY() - this.listView.getScrollY();
					int i2 = this.container.getHeight();
					int i3 = 0;
					int i4 = localActionList.getHeight();
					// shift the popup up when it would run past the bottom of the screen
					if (i1 + i4 > i2)
						if (i1 + l <= i2)
							i3 = i1 + i4 - i2;
					localActionList.setY(i1 - i3 + this.container.getAbsoluteY() - AppCore.getInstance().callback.headerBar.getHeight());
					localActionList.setScrollOffset(i3 + l / 2);
					AppCore.getInstance().callback.showOverlay(localActionList);
				}
				return;
			}
			this.done = false;
		}
	}

	/**
	 * Hook for subclasses: returning true consumes the tap and keeps the popup closed.
	 */
	protected boolean onItemSelected(Message message, boolean onIcon)
	{
		return false;
	}

	/**
	 * Returns true when it acted, which matches onItemSelected's contract of consuming the tap.
	 * With sessionCounter 1, a tap off the icon on a row whose profile is not the current chat
	 * opens that chat or the message editor. With 2, a tap on the icon opens the profile. Every
	 * other case returns false.
	 */
	protected static boolean dispatchPanelAction(String source, ChatListItem item, boolean onIcon, boolean openChat)
	{
		Profile localProfile = item.channel;
		Dispatcher localDispatcher = AppCore.getInstance().network.getDispatcher();
		// A tracking event is started on every call but reported only on some of the paths that
		// act.
		TrackingKey localTrackingKey = localDispatcher.startEvent(AppCore.USER_ACTION_STAT);
		switch(AppCore.sessionCounter) {
		case 1:
			if ((onIcon) || (localProfile == null) || (localProfile.equals(DeviceRegistry.getInstance().getCurrentChat())))
				return false;
			if (openChat)
			{
				AppCore.getInstance().callback.showScreen(new ChatScreen(localProfile), false);
				localDispatcher.reportSuccess(localTrackingKey, source.concat("-chat"));
			}
			else
			{
				ActionHandler.buildMessageEditor(localProfile).show();
				// In demo mode the chat screen is opened after the editor is shown, and only then
				// is the action reported.
				if (AppCore.demoMode)
				{
					AppCore.getInstance().callback.showScreen(new ChatScreen(localProfile), false);
					localDispatcher.reportSuccess(localTrackingKey, source.concat("-message"));
				}
			}
			return true;
		case 2:
			if (onIcon)
			{
				ConfigValues.openProfile(localProfile);
				localDispatcher.reportSuccess(localTrackingKey, source.concat("-profile"));
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	public void selectionChanged(int oldIndex, int newIndex)
	{
		// In looping key mode the ListScreen bar sits in the South slot exactly while a row is
		// selected. done records whether the bar is placed, so it is added or removed once per
		// change.
		if ((isLooping()) && (!(Platform.getInstance().isTouch())))
		{
			boolean visible = newIndex >= 0;
			ChatListScreen localChatListScreen = this;
			ListScreen listScreen = (ListScreen) localChatListScreen.scrollBar;
			if (visible)
			{
				if (!localChatListScreen.done)
				{
					localChatListScreen.contentPanel.place("South", listScreen);
					localChatListScreen.contentPanel.relayout();
				}
			}
			else if (localChatListScreen.done)
			{
				localChatListScreen.contentPanel.remove(listScreen);
				localChatListScreen.contentPanel.relayout();
			}
			localChatListScreen.done = visible;
		}
		// In extended mode, a model item that is not a Component is passed to the action surface
		// as a Message. The range check skips indices outside the model.
		if ((newIndex >= 0) && (this.selectionModel != null) && (newIndex < this.selectionModel.size()))
		{
			Object localObject = this.selectionModel.get(newIndex);
			if ((Platform.isExtendedMode()) && (!(localObject instanceof Component)))
				if (this.scrollBar != null)
					this.scrollBar.setScreen((Message) localObject);

			return;
		}
	}
	protected final void showLoadingPanel()
	{
		new DeferredTask(this, 3);
	}
	public final void swapInContent() {
		// Builds the placeholder once and centers it on both axes in a flow layout.
		if (this.scrollWrapper == null) {
			FlowLayout localFlowLayout = new FlowLayout((byte) 0);

			localFlowLayout.setMainAlignCenter();
			localFlowLayout.setCrossAlignCenter();
			Panel localPanel = new Panel(localFlowLayout);
			localPanel.add(createEmptyItem());
			this.scrollWrapper = localPanel;
		}
		// If the list is showing, the placeholder takes its slot. Otherwise the placeholder is
		// placed in the center only if it is not already there, so repeated calls change nothing.
		if (this.contentPanel.contains(listView))
		{
			this.contentPanel.replace(listView, this.scrollWrapper);
			this.contentPanel.relayout();
		}
		else if (!(this.contentPanel.contains(scrollWrapper)))
		{
			this.contentPanel.place("Center", this.scrollWrapper);
			this.contentPanel.relayout();
		}
	}
	protected final void scheduleContentSwap() {
		if (this.scrollWrapper == null)
			return;

		new DeferredTask(this, 2);
	}
	public final void restoreContent() {
		// Puts the list back in the placeholder's slot and drops the placeholder, so the next
		// swapInContent builds a new one from createEmptyItem.
		if (!(this.contentPanel.contains(listView)))
		{
			this.contentPanel.replace(this.scrollWrapper, listView);
			this.scrollWrapper = null;
			this.contentPanel.relayout();
		}
	}
	protected Component createEmptyItem()
	{
		// Default placeholder: a label with the loading text and style. Subclasses may override
		// it.
		ScrollingLabel loadingLabel = new ScrollingLabel(AppCore.getInstance().getString(142));
		loadingLabel.setStyle(Strings.loadingStyle);
		return loadingLabel;
	}
	public void restart()
	{
		// Acts only while a touch popup is open: it clears done, tells the list the popup is
		// closed, closes it and repaints the container.
		if ((this.done) && (this.scrollBar instanceof ActionList))
		{
			this.done = false;
			this.listView.setPopupOpen(false);
			((ActionList)this.scrollBar).close();
			this.container.repaintAll();
		}
	}
}
