/**
 * Popup menu: one row per entry, each entry an Arguments of text and image pieces with the handler
 * that runs when the row is chosen. The common entries are the static fields below; choosing one
 * closes the menu and opens what the entry names.
 */
public final class MenuScreen extends BaseScreen implements Cancellable {
	/** Cached String class, for the exact class test in Arguments. */
	public static Class stringClass;

	/** Statistic labels of the photo actions of the own avatar menu. */
	public static final String photoMakeEvent = "menu.photo-make";
	public static final String photoGalleryEvent = "menu.photo-gallery";

	// Kinds of the common entries; the label is the string at the same position in LABELS (81-92;
	// the phone entry takes the title of the form it opens).
	private static final int SEARCH = 0;
	private static final int PROFILE = 1;
	private static final int SETTINGS = 2;
	private static final int MAIN_MENU = 3;
	private static final int HELP = 4;
	private static final int BACK = 5;
	private static final int INVITE = 6;
	private static final int ADS = 7;
	private static final int EXIT = 8;
	private static final int BLACKLIST = 9;
	private static final int PRESENTS = 10;
	private static final int PHONE = 11;
	private static final int[] LABELS = { 81, 82, 83, 84, 85, 86, 88, 89, 90, 91, 92, 126 };

	/** People search by criteria. */
	public static final Arguments searchCommand = entry(SEARCH);
	/** The own profile; on the own profile page, its editor. */
	public static final Arguments profileCommand = entry(PROFILE);
	public static final Arguments settingsCommand = entry(SETTINGS);
	/** The home page, with the screens above it closed. */
	public static final Arguments mainMenuCommand = entry(MAIN_MENU);
	public static final Arguments helpCommand = entry(HELP);
	/** Closes the menu. */
	public static final Arguments backCommand = entry(BACK);
	/** Inviting a friend by SMS. */
	public static final Arguments inviteCommand = entry(INVITE);
	public static final Arguments adsCommand = entry(ADS);
	public static final Arguments exitCommand = entry(EXIT);
	/** The list of ignored users. */
	public static final Arguments blacklistCommand = entry(BLACKLIST);
	/** The own presents. */
	public static final Arguments presentsCommand = entry(PRESENTS);
	/** Calling or texting a number through the phone (PhoneForm). */
	public static final Arguments phoneCommand = entry(PHONE);

	private static final int ROW_PADDING = 3;

	private final Arguments[] entries;
	/** The highlighted row; -1 for none. */
	private int selected;
	private ActionItem closeCommand;

	public MenuScreen(final boolean compact, final Arguments[] entries) {
		super(compact);
		this.entries = entries;
		// A row is preselected only when keys can move the selection.
		selected = Platform.getInstance().isTouchMode() ? -1 : nextRow(-1, 1);
		setSize(computeSize());
		setPreferredSize(computeSize());
	}

	/**
	 * The photo actions of the own avatar: take a photo, choose one from the files, unblock it.
	 */
	public static StickerInfo[] getPhotoActions() {
		return new StickerInfo[] { ActionMenu.PHOTO_MAKE, ActionMenu.PHOTO_GALLERY, ActionMenu.PHOTO_UNBLOCK };
	}

	/**
	 * Class.forName with the checked exception turned into an error.
	 */
	public static Class classForName(final String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	private static Arguments entry(final int kind) {
		return new Arguments(new Object[] { AppCore.getInstance().getString(LABELS[kind]) }, new Opener(kind));
	}

	protected final ActionItem[] buildCommands() {
		closeCommand = new ActionItem(7, 1, this);
		return new ActionItem[] { closeCommand };
	}

	public final void onCommand(final SelectionItem source, final ActionItem command) {
		if (command == closeCommand) {
			close();
			source.markHandled();
		}
	}

	private int rowHeight() {
		return Strings.style.getFont().getHeight() + 2 * ROW_PADDING;
	}

	protected final Size computeSize() {
		int width = 0;
		for (int i = 0; i < entries.length; i++) {
			width = Math.max(width, entries[i].totalSize());
		}
		width += 4 * ROW_PADDING;
		if (getPreferredWidth() > width) {
			width = getPreferredWidth();
		}
		width = Math.min(width, Platform.getInstance().getScreenWidth());
		return new Size(width, entries.length * rowHeight() + 2);
	}

	/**
	 * The next row from the given one in the given direction that can be chosen, wrapping around;
	 * -1 when there is none.
	 */
	private int nextRow(final int from, final int step) {
		int row = from;
		for (int i = 0; i < entries.length; i++) {
			row += step;
			if (row < 0) {
				row = entries.length - 1;
			} else if (row >= entries.length) {
				row = 0;
			}
			if (!Arguments.isSilent(entries[row]) && Arguments.isEnabled(entries[row])) {
				return row;
			}
		}
		return -1;
	}

	public final boolean isHandled(final int key) {
		switch (key) {
		case 1:
			selected = nextRow(selected < 0 ? 0 : selected, -1);
			Platform.getInstance().requestRepaint(this);
			return true;
		case 6:
			selected = nextRow(selected, 1);
			Platform.getInstance().requestRepaint(this);
			return true;
		case 2:
			close();
			return true;
		case 8:
			if (selected >= 0) {
				choose(selected);
			}
			return true;
		default:
			return false;
		}
	}

	private int rowAt(final int y) {
		final int row = (y - getAbsoluteY() - 1) / rowHeight();
		return row >= 0 && row < entries.length ? row : -1;
	}

	public final void onPointerPressed(final int x, final int y) {
		if (contains(x, y)) {
			final int row = rowAt(y);
			if (row != selected) {
				selected = row;
				Platform.getInstance().requestRepaint(this);
			}
		}
	}

	public final void onPointerReleased(final int x, final int y) {
		final int row = contains(x, y) ? rowAt(y) : -1;
		if (row >= 0) {
			choose(row);
		} else {
			close();
		}
	}

	/**
	 * Closes the menu first, so the entry's screen is shown without the menu over it.
	 */
	private void choose(final int row) {
		final Arguments entry = entries[row];
		if (Arguments.isSilent(entry) || !Arguments.isEnabled(entry)) {
			return;
		}
		close();
		entry.notifyChange();
	}

	public final void paint(final GraphicsContext g) {
		final Style style = Strings.style;
		final int x = getX();
		final int w = getWidth();
		final int h = rowHeight();
		g.setColor(0xFFFFFF);
		g.fillRect(x, getY(), w, getHeight());
		g.setColor(0xCF7015);
		g.drawLine(x, getY(), x + w - 1, getY());
		g.setFont(style.getFont());
		int y = getY() + 1;
		for (int i = 0; i < entries.length; i++) {
			final Arguments entry = entries[i];
			if (i == selected) {
				g.setColor(0xCF7015);
				g.fillRect(x, y, w, h);
			}
			int px = x + 2 * ROW_PADDING;
			final Object[] values = entry.values;
			for (int j = 0; values != null && j < values.length; j++) {
				if (values[j] instanceof Image2) {
					final Image2 image = (Image2) values[j];
					g.drawImage(image, px, y + (h - image.getHeight()) / 2);
					px += image.getWidth();
				} else {
					final String text = (String) values[j];
					if (!Arguments.isEnabled(entry)) {
						g.setColor(0xA0A0A0);
					} else {
						g.setColor(i == selected ? 0xFFFFFF : style.getFgColor());
					}
					g.drawString(text, px, y + ROW_PADDING, false);
					px += style.getFont().stringWidth(text);
				}
			}
			y += h;
			if (i < entries.length - 1) {
				g.setColor(0xD2D1D0);
				g.drawLine(x, y - 1, x + w - 1, y - 1);
			}
		}
	}

	/**
	 * Opens what a common entry names.
	 */
	private static final class Opener implements EventHandler {
		private final int kind;

		Opener(final int kind) {
			this.kind = kind;
		}

		public final void handleAction(final SelectionItem item) {
			final ScreenNavigator navigator = AppCore.getInstance().callback;
			switch (kind) {
			case SEARCH:
				navigator.showScreen(new SearchFilterScreen(1), false);
				break;
			case PROFILE:
				if (navigator.getCurrentScreen() instanceof ProfilePanel
						&& !(navigator.getCurrentScreen() instanceof ProfileScreen)) {
					navigator.showScreen(new EditProfileForm(), false);
				} else {
					navigator.showScreen(new ProfilePanel(), false);
				}
				break;
			case SETTINGS:
				navigator.showScreen(new SettingsScreen(), false);
				break;
			case MAIN_MENU:
				navigator.showScreen(new DefaultPage(), true);
				break;
			case HELP:
				ActionHandler.showHelp();
				break;
			case BACK:
				break;
			case INVITE:
				Platform.getInstance().showDisplayable(new InviteSmsForm());
				break;
			case ADS:
				navigator.showScreen(new AdvertisementScreen(), false);
				break;
			case EXIT:
				Platform.getInstance().quit();
				break;
			case BLACKLIST:
				navigator.showScreen(new BlacklistScreen(), false);
				break;
			case PRESENTS:
				navigator.showScreen(new PresentsOwnList(), false);
				break;
			case PHONE:
				Platform.getInstance().showDisplayable(new PhoneForm());
				break;
			}
			item.markHandled();
		}
	}
}
