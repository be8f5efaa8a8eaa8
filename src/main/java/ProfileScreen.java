public final class ProfileScreen extends Screen implements CommandListener, KeyHandler
{
	private RichText titleText;
	private TextArea summaryText;
	private ListView list;
	private TouchListView touchList;
	private MenuItem detailsItem;
	private ProfilePopup popup;

	public ProfileScreen(ScreenManager manager)
	{
		super("profile", manager, true);
	}

	public final void buildContent()
	{
		super.buildContent();
		// Title and summary exist only for non-guest users; refresh checks the same condition
		// before using them.
		if (!user.isGuest())
		{
			titleText = new RichText();
			titleText.setUIID("PageTitle");
			titleText.setFont(Strings.PAGE_TITLE_FONT);
			titleText.setColor(Strings.PAGE_TITLE_COLOR);
			titleText.setBackground(Strings.PAGE_TITLE_BACKGROUND);
			titleText.setLineCount(1);
			body.addComponent(titleText);
			summaryText = Widgets.createTextArea("");
			summaryText.setUIID("ProfileTextComponent");
			summaryText.setFont(Strings.PROFILE_TEXT_FONT);
			body.addComponent(summaryText);
		}
		if (listEnabled)
		{
			// Keypad devices get a list docked at the bottom, touch devices a floating one
			if (!Display.getInstance().isTouchScreen())
			{
				list = new ListView(context);
				list.register(ProfileListModel.class, ProfileListModel.getRenderer());
				content.addComponent((Object) "South", (Component) list);
				// Returns early, so touchList stays null on keypad devices and list stays null on
				// touch devices.
				return;
			}
			touchList = new TouchListView(false, context);
			touchList.register(ProfileListModel.class, ProfileListModel.getRenderer());
			touchList.setSmoothScrolling(true);
		}
	}

	public final Command[] getCommands()
	{
		return new Command[]{new Command(18, 0, 1, this, (byte) 0), Commands.back()};
	}

	public final boolean handleKey(int keyCode)
	{
		// Only the keypad list consumes keys; on touch devices nothing is handled here.
		if (!Display.getInstance().isTouchScreen() && list != null)
		{
			return list.handleKey(keyCode);
		}
		return false;
	}

	public final void handleEvent(SelectionItem event)
	{
		if (event.getValue().equals(detailsItem))
		{
			Screen.show(new ProfileDetailsScreen(user));
			return;
		}
		int type;
		switch (type = event.getIndex())
		{
			case 1:
			case 6:
				{
					navigator.dispatch(type, null);
					break;
				}
			default:
				break;
		}
		// Type -1 is handled by hit-testing its coordinates; the details check and the menu check
		// can both fire for the same point.
		if (type == -1)
		{
			if (backButton.contains(event.getRow(), event.getColumn()))
			{
				goBack();
				return;
			}
			if (content.contains(event.getRow(), event.getColumn()))
			{
				if (avatar.contains(event.getRow(), event.getColumn()) || nameLabel.contains(event.getRow(), event.getColumn()))
				{
					Screen.show(new ProfileDetailsScreen(user));
				}
				// The menu popup opens only while the screen is not locked.
				if (menuButton.contains(event.getRow(), event.getColumn()) && !locked)
				{
					popup = new ProfilePopup(this.header.getBottom(), content, touchList);
					popup.setX(0);
					popup.setY(0);
					Screen.show(popup);
				}
			}
		}
	}

	protected final Menu createMenu()
	{
		if (!Display.getInstance().isTouchScreen())
		{
			// The details item is created once and reused by every menu built later.
			if (detailsItem == null)
			{
				detailsItem = new MenuItem(new Object[]{AppCore.getInstance().getString(266)}, this);
			}
			return new Menu(true, new MenuItem[]{detailsItem});
		}
		return super.createMenu();
	}

	protected final void refreshLayout()
	{
		super.refreshLayout();
		// Keeps an open popup anchored under the header after a relayout.
		if (popup != null)
		{
			popup.setAnchor(header.getBottom());
		}
	}

	public final void refresh()
	{
		// Uses the same touch test as buildContent to pick whichever list was created.
		if (!Display.getInstance().isTouchScreen())
		{
			list.setModel(new ProfileListModel(user));
		}
		else
		{
			touchList.setModel(new ProfileListModel(user));
		}
		if (!user.isGuest())
		{
			titleText.clear();
			TextFormat format;
			(format = new TextFormat()).spanCount = 1;
			format.colors[0] = Strings.HIGHLIGHT_COLOR;
			titleText.setText(AppCore.getInstance().getFormattedString(281, new String[]{user.getName()}), format);
			// A positive count selects the text that includes it; zero or less uses the plain
			// text.
			if (user.getCount() > 0)
			{
				summaryText.setText(AppCore.getInstance().getFormattedString(283, new String[]{String.valueOf(user.getCount())}));
			}
			else
			{
				summaryText.setText(AppCore.getInstance().getString(282));
			}
		}
		super.refresh();
	}

	public final void commandAction(SelectionItem event, Command command)
	{
		if (!Display.getInstance().isTouchScreen())
		{
			AppCore.getInstance().callback.showMenu(menu);
			return;
		}
		Widgets.setScrollbarVisible(touchList, false);
		touchList.setX(0);
		// Example: content at y 400, a soft key bar 40 high and a list 150 high place the list at
		// y 210.
		MainWindow window = AppCore.getInstance().callback;
		// Place the list directly above the soft key bar
		touchList.setY(window.getContentPane().getY() - window.softkeyBar.getPreferredHeight() - touchList.getPreferredHeight());
	}
}
