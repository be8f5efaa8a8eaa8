/**
 * Shows an ActionMenu's actions as a popup and opens the one picked. Rows are painted in rotated
 * order from the menu's selected index, so display row r stands for action (r +
 * menu.getSelectedIndex()) % count. Keys 1 and 6 move r with wraparound, and a pointer press sets
 * it from y. Fire, or a release inside, closes the popup before opening that action with this
 * list's StatsReporter. A row is the icon height plus 5 or, if larger, the font height capped at
 * an even share of the screen less the menu bar and 10 pixels.
 */
public final class ActionList extends BaseScreen implements ScreenHandler, ResultListener, Cancellable {
	private static final ResultListener dividerStyle = new Icon(13, 16777215);
	private static final ResultListener focusStyle = new Icon(18, 16777215);
	private static final int[] colors = {16777215, 16777215, -2960944, -13134755, -1, 16777215, -2960944, -13134755, -1, -1, -2960944, -13134755, -1, -1, -1, -2960944, -13134755, -1, -1, -1, 16777215, -2960944, -13134755, -1, -1, 16777215, 16777215, -2960944, -13134755, -1};
	private final ActionMenu menu;
	private int selected;
	private int scroll;
	private final boolean withBorder;
	private StatsReporter tracker;
	private ActionItem command;
	private boolean autoClose;
	public ActionList(String title) {
		this(true, title);
	}

	public ActionList(boolean withBorder, String title) {
		selected = -1;
		tracker = new StatsReporter();
		this.withBorder = withBorder;
		menu = new ActionMenu();
		tracker.startScreen(title);
		Style styleEntry;
		(styleEntry = new Style(Strings.actionListStyle)).setBorder(this);
		setStyle(styleEntry);
		setFocusedStyle(styleEntry);
		setPressedStyle(styleEntry);
		setDisabledStyle(styleEntry);
		setFramed(false);
		setResizable(false);
	}

	public final boolean isHandled(int key) {
		StickerInfo[] actions = menu.getActions();
		switch (key) {
			case 1: {
				if (selected > 0) {
					--selected;
				} else {
					selected = actions.length - 1;
				}
				Platform.getInstance().requestRepaint(this);
				return true;
			}
			case 2:
			case 49:
			case 55:
				close();
				return true;
			case 6: {
				if (selected < actions.length - 1) {
					++selected;
				} else {
					selected = 0;
				}
				Platform.getInstance().requestRepaint(this);
				return true;
			}
			case 8: {
				if (selected >= 0) {
					int selectedIndex = selected;
					close();
					menu.openActionMenu((selectedIndex + menu.getSelectedIndex()) % menu.getActions().length, tracker);
					return true;
				}
				return false;
			}
			default:
				// An auto-closing list closes on any other key.
				if (autoClose) {
					close();
					return true;
				}
				return false;
		}
	}

	/**
	 * With autoClose set, keys other than up, down, fire and the closing keys close the list
	 * instead of passing through.
	 */
	public final void setAutoClose(boolean autoClose) {
		this.autoClose = autoClose;
	}

	/**
	 * Highlights the display row; -1 highlights none.
	 */
	public final void setSelectedIndex(int row) {
		selected = row;
		Platform.getInstance().requestRepaint(this);
	}

	protected final ActionItem[] buildCommands() {
		command = new ActionItem(7, 1, this);
		return new ActionItem[]{command};
	}

	public final void onCommand(SelectionItem source, ActionItem action) {
		if (action == command) {
			close();
			source.markHandled();
		}
	}

	public final void setScreen(Message title) {
		menu.setScreen(title);
		setPreferredSize(computeSize());
		setResizable(false);
		if (Platform.hasKeyboard() || !Platform.getInstance().isTouchMode()) {
			selected = 0;
		}
	}

	public final void setScrollOffset(int offset) {
		scroll = offset;
	}

	public final void load(Class items, StickerInfo[][] actions) {
		menu.registerActions(items, actions);
	}

	protected final Size computeSize() {
		int width = 0;
		int height = 0;
		StickerInfo[] actions = menu.getActions();
		Style styleEntry = getStyle();
		for (int index = 0; index < actions.length; ++index) {
			int itemWidth = 5 + actions[index].icon.getWidth() + 5;
			itemWidth += styleEntry.getFont().stringWidth(AppCore.getInstance().getString(actions[index].rows)) + 5;
			width = Math.max(width, itemWidth);
			height += measureItem(actions[index]);
		}
		width += styleEntry.getPadding(2) + styleEntry.getPadding(3);
		if (getPreferredWidth() >= width) {
			width = getPreferredWidth();
		}
		if (withBorder) {
			width += 3;
		}
		height += styleEntry.getPadding(0) + styleEntry.getPadding(1);
		return new Size(width, height);
	}

	private int measureItem(StickerInfo action) {
		return Math.max(action.icon.getHeight() + 5, getItemHeight());
	}

	/**
	 * A row's height, the font's: the popup's own preferred height is the sum of its rows.
	 */
	private int getItemHeight() {
		int preferred = getStyle().getFont().getHeight();
		Display2 display2 = AppCore.getInstance().callback;
		int limited = preferred;
		int rowLimit = (Platform.getInstance().getScreenHeight() - display2.getMenuBar().getPreferredHeight() - 10) / menu.getActions().length;
		if (rowLimit < preferred) {
			limited = rowLimit;
		}
		return limited;
	}

	public final void onPointerPressed(int x, int y) {
		updateSelection(x, y);
	}

	public final void updateSelection(int x, int y) {
		if (contains(x, y)) {
			StickerInfo[] items = menu.getActions();
			int index = (y - getAbsoluteY()) * items.length / getViewHeight();
			if (selected != index) {
				selected = index;
				Platform.getInstance().requestRepaint(this);
			}
		}
	}

	public final void onPointerReleased(int x, int y) {
		int selection = selected;
		boolean inside = contains(x, y);
		close();
		if (inside && selection >= 0) {
			menu.openActionMenu((selection + menu.getSelectedIndex()) % menu.getActions().length, tracker);
			return;
		}
	}

	public final void close() {
		if (Platform.getInstance().isTouchMode()) {
			selected = -1;
		}
		// The screen under the popup learns that it closed (ChatListScreen clears its open flag).
		AppCore.getInstance().callback.getCurrentScreen().restart();
		AppCore.getInstance().callback.getCurrentScreen().getContainer().refresh();
		super.close();
		ScreenNavigator.refreshOverlays();
	}

	public final void paint(GraphicsContext g) {
		int startY = getY();
		int startX = getX();
		Style styleEntry = getStyle();
		g.setFont(styleEntry.getFont());
		int left = startX;
		if (withBorder) {
			left = startX + 3;
		}
		int x = left + styleEntry.getPadding(2);
		int y = startY + styleEntry.getPadding(0);
		StickerInfo[] actions = menu.getActions();
		int displayIndex = menu.getSelectedIndex();
		int width = getViewWidth() - styleEntry.getPadding(2) - styleEntry.getPadding(3);
		if (withBorder) {
			width -= 3;
		}
		for (int idx = 0; idx < actions.length; ++idx) {
			int index = (displayIndex + idx) % actions.length;
			int height = measureItem(actions[index]);
			StickerInfo item = actions[index];
			int isSelected = idx == selected ? 1 : 0;
			int bx = x;
			int by = y;
			GraphicsContext focusGraphics = g;
			if (isSelected != 0) {
				focusStyle.onResult(g, new Bounds(bx, by, width, height));
			}

			int txtX = bx + 5;
			Style textStyle = styleEntry;
			focusGraphics.drawImage(item.icon, txtX, by + (height - item.icon.getHeight()) / 2);
			txtX += 5 + item.icon.getWidth();
			focusGraphics = g;
			int textOffset = (height - g.getFont().getHeight()) / 2;
			focusGraphics.setColor(textStyle.getFgColor());
			g.drawString(AppCore.getInstance().getString(item.rows), txtX, by + textOffset, false);
			if (by < 0) {
				tracker.logScreenView("actionbar");
			}

			y += height;
			if (idx < actions.length - 1) {
				g.setColor(13816272);
				g.drawLine(x, y - 1, x + width - 1, y - 1);
			}
		}
	}

	public final void onResult(GraphicsContext g, Bounds bounds) {
		if (withBorder) {
			dividerStyle.onResult(g, new Bounds(bounds.getLeft() + 3, bounds.getTop(), bounds.getSize().getWidth() - 3, bounds.getSize().getHeight()));
			g.drawRGB(colors, bounds.getLeft(), bounds.getTop() + scroll, 5, 6, true);
		} else {
			dividerStyle.onResult(g, new Bounds(bounds.getLeft(), bounds.getTop(), bounds.getSize().getWidth(), bounds.getSize().getHeight()));
		}
	}
}
