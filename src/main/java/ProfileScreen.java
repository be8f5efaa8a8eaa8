public final class ProfileScreen extends ProfilePanel implements Cancellable, KeyHandler
{
	private WrappedText titleText;
	private TextArea summaryText;
	private ListScreen list;
	private ActionList touchList;
	private Arguments detailsItem;
	private ActionList popup;

	public ProfileScreen(Profile user)
	{
		super("profile", user, true);
	}

	public final void onShow()
	{
		super.onShow();
		// Title and summary exist only for non-guest users; refresh checks the same condition
		// before using them.
		if (!profile.isAnonymous())
		{
			titleText = new WrappedText();
			titleText.setUIID("PageTitle");
			titleText.setFont(Strings.PAGE_TITLE_FONT);
			titleText.setColor(Strings.PAGE_TITLE_COLOR);
			titleText.getStyle().setBorder(Strings.PAGE_TITLE_BACKGROUND);
			titleText.setMaxLines(1);
			centerPanel.addComponent(titleText);
			summaryText = ActionHandler.createTextArea("");
			summaryText.setUIID("ProfileTextComponent");
			summaryText.setFont(Strings.PROFILE_TEXT_FONT);
			centerPanel.addComponent(summaryText);
		}
		if (repeatable)
		{
			// Keypad devices get a list docked at the bottom, touch devices a floating one
			if (!Platform.getInstance().isTouchScreen())
			{
				list = new ListScreen(name);
				list.load(RefreshCommand.class, RefreshCommand.getStyleTable());
				container.addComponent("South", list);
				// Returns early, so touchList stays null on keypad devices and list stays null on
				// touch devices.
				return;
			}
			touchList = new ActionList(false, name);
			touchList.load(RefreshCommand.class, RefreshCommand.getStyleTable());
			touchList.setAppearance(true);
		}
	}

	public final ActionItem[] getCommands()
	{
		return new ActionItem[]{new ActionItem(18, 0, 1, this, (byte) 0), ActionFactory.createBack()};
	}

	public final boolean canEnter(int keyCode)
	{
		// Only the keypad list consumes keys; on touch devices nothing is handled here.
		if (!Platform.getInstance().isTouchScreen() && list != null)
		{
			return list.isHandled(keyCode);
		}
		return false;
	}

	public final void handleAction(SelectionItem event)
	{
		if (event.getValue().equals(detailsItem))
		{
			AppCore.getInstance().callback.showScreen(new PresentsScreen(profile), false);
			return;
		}
		int type;
		switch (type = event.getIndex())
		{
			case 1:
			case 6:
				{
					centerPanel.dispatchKey(type, null);
					break;
				}
			default:
				break;
		}
		// Type -1 is handled by hit-testing its coordinates. The page has no back or menu button
		// of its own: the soft keys leave it and open its action list.
		if (type == -1)
		{
			if (container.contains(event.getRow(), event.getColumn()))
			{
				if (avatar.contains(event.getRow(), event.getColumn()) || titlePanel.contains(event.getRow(), event.getColumn()))
				{
					// The user's own photo shows full size; its menu command brings back the
					// action list above the soft keys.
					if (touchList != null && !usingDefaultAvatar && avatar.getIcon() != null && avatar.contains(event.getRow(), event.getColumn()))
					{
						ActionHandler.presentScreen(new ScaledImageScreen(avatar.getIcon(), centerPanel, touchList), false);
						return;
					}
					AppCore.getInstance().callback.showScreen(new PresentsScreen(profile), false);
				}
			}
		}
	}

	protected final MenuScreen createLayout()
	{
		if (!Platform.getInstance().isTouchScreen())
		{
			// The details item is created once and reused by every menu built later.
			if (detailsItem == null)
			{
				detailsItem = new Arguments(new Object[]{AppCore.getInstance().getString(266)}, this);
			}
			return new MenuScreen(true, new Arguments[]{detailsItem});
		}
		return super.createLayout();
	}

	protected final void refreshLayout()
	{
		// Keeps an open popup anchored under the header after a relayout.
		if (popup != null)
		{
			popup.setY(titlePanel.getY() + titlePanel.getHeight());
		}
	}

	public final void refresh()
	{
		// Uses the same touch test as buildContent to pick whichever list was created.
		if (!Platform.getInstance().isTouchScreen())
		{
			list.setScreen(new RefreshCommand(profile));
		}
		else
		{
			touchList.setScreen(new RefreshCommand(profile));
		}
		if (!profile.isAnonymous())
		{
			titleText.clear();
			Options format;
			(format = new Options()).mode = 1;
			format.colors[0] = Strings.HIGHLIGHT_COLOR;
			titleText.appendSegment(AppCore.getInstance().getFormattedString(281, new String[]{profile.getName()}), format);
			// A positive count selects the text that includes it; zero or less uses the plain
			// text.
			if (profile.getScore() > 0)
			{
				summaryText.setText(AppCore.getInstance().getFormattedString(283, new String[]{String.valueOf(profile.getScore())}));
			}
			else
			{
				summaryText.setText(AppCore.getInstance().getString(282));
			}
		}
		super.refresh();
		refreshLayout();
	}

	public final void onCommand(SelectionItem event, ActionItem command)
	{
		if (!Platform.getInstance().isTouchScreen())
		{
			AppCore.getInstance().callback.showPopup(layout);
			return;
		}
		ActionHandler.setScrollbarVisible(touchList, false);
		touchList.setX(0);
		// Example: a content area 340 high (between the header and the soft key bar) and a list 150
		// high place the list at y 190 in that area.
		ScreenNavigator window = AppCore.getInstance().callback;
		// Place the list directly above the soft key bar
		touchList.setY(window.getContentArea().getHeight() - touchList.getPreferredHeight());
		// The list opens only while the screen is not locked (no popup open).
		if (!done)
		{
			popup = touchList;
			window.showOverlay(popup);
		}
	}
}
