import java.util.Vector;

/** Test support for the contact jobs: open home page buttons, pick rows and row actions by keys. */
final class Contacts {
	private Contacts() {
	}

	/** Closes the notice of the licence check that follows the login with its "no" button. */
	static void closeActivationNotice() throws Exception {
		EmulatedPhone.waitFor("the activation notice", 10000, () -> EmulatedPhone.overlayText().startsWith("key#432"));
		tapButton(1);
		EmulatedPhone.waitFor("no notice", 5000, () -> EmulatedPhone.overlay() == null);
	}

	/** Taps the button at the index (in layout order) of the dialog on show. */
	static void tapButton(final int index) throws Exception {
		final int[] at = EmulatedPhone.onUiThread(() -> {
			final Vector buttons = new Vector();
			collect(EmulatedPhone.overlay(), buttons);
			final Component b = (Component) buttons.elementAt(index);
			return new int[] { b.getAbsoluteX() + 3, b.getAbsoluteY() + 3 };
		});
		EmulatedPhone.tap(at[0], at[1]);
	}

	private static void collect(final Component c, final Vector out) {
		if (c instanceof Button) {
			out.addElement(c);
		}
		if (c instanceof Panel) {
			for (int i = 0; i < ((Panel) c).getChildCount(); i++) {
				collect(((Panel) c).getChild(i), out);
			}
		}
	}

	/** Moves the home page's selection to the button with the keys and opens its page. */
	static void openHomePage(final int button) throws Exception {
		final Object home = EmulatedPhone.screen();
		for (int i = 0; i < 7 && ((Integer) HomeLogin.field(home, "selected")).intValue() != button; i++) {
			EmulatedPhone.key(-4);
		}
		// The first fire selects the button, the next one opens its page.
		for (int i = 0; i < 2 && EmulatedPhone.screen() == home; i++) {
			EmulatedPhone.key(-5);
		}
		EmulatedPhone.waitFor("the page", 5000, () -> !(EmulatedPhone.screen() instanceof DefaultPage));
	}

	/** The list screen on show (the tab on show of a tabbed screen). */
	static ChatListScreen list() {
		final BaseComponent s = EmulatedPhone.screen();
		return (ChatListScreen) (s instanceof SwitchPanel ? ((SwitchPanel) s).getSelectedChild() : s);
	}

	/**
	 * Whether the list screen on show shows the loading label (string 142), as a row or in place of
	 * its rows; call it on the UI thread.
	 */
	static boolean showsLoading() {
		final String loading = AppCore.getInstance().getString(142);
		final MixedList rows = list().selectionModel;
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i) instanceof ScrollingLabel && loading.equals(((ScrollingLabel) rows.get(i)).getText())) {
				return true;
			}
		}
		return shows(list().getContainer(), loading);
	}

	private static boolean shows(final Component c, final String text) {
		if (c instanceof ScrollingLabel && text.equals(((ScrollingLabel) c).getText())) {
			return true;
		}
		for (int i = 0; c instanceof Panel && i < ((Panel) c).getChildCount(); i++) {
			if (shows(((Panel) c).getChild(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** Moves the focus down the list to the row of that type for that user; the row. */
	@SuppressWarnings("unchecked")
	static <T> T focusRow(final Class<T> type, final long user) throws Exception {
		EmulatedPhone.waitFor("the row in the list", 5000, () -> {
			final MixedList rows = list().selectionModel;
			for (int i = 0; i < rows.size(); i++) {
				if (type.isInstance(rows.get(i)) && ((ChatListItem) rows.get(i)).channel.id.longValue() == user) {
					return true;
				}
			}
			return false;
		});
		for (int i = 0; i < 30; i++) {
			final Object row = EmulatedPhone.onUiThread(() -> {
				final int at = list().listView.getFocusedIndex();
				return at < 0 ? null : list().selectionModel.get(at);
			});
			if (type.isInstance(row) && ((ChatListItem) row).channel.id.longValue() == user) {
				return (T) row;
			}
			EmulatedPhone.key(-2);
		}
		throw new AssertionError("no row " + type.getName() + " of user " + user);
	}

	/**
	 * Opens the action list of the focused row with the right key (fire opens a chat on the
	 * messages page), moves down to the action and fires it.
	 */
	static void runAction(final StickerInfo action) throws Exception {
		EmulatedPhone.key(-4);
		pick(action);
	}

	/** Moves down the action list on show to the action and fires it. */
	static void pick(final StickerInfo action) throws Exception {
		EmulatedPhone.waitFor("the action list", 5000, () -> EmulatedPhone.overlay() instanceof ActionList);
		final ActionList popup = (ActionList) EmulatedPhone.overlay();
		final ActionMenu menu = (ActionMenu) HomeLogin.field(popup, "menu");
		final StickerInfo[] actions = menu.getActions();
		for (int i = 0; i < actions.length; i++) {
			final int row = ((Integer) HomeLogin.field(popup, "selected")).intValue();
			if (actions[(row + menu.getSelectedIndex()) % actions.length] == action) {
				EmulatedPhone.key(-5);
				return;
			}
			EmulatedPhone.key(-2);
		}
		throw new AssertionError("no action " + action.label + " on the row");
	}

	/** Answers the confirmation dialog on show with its default button (fire). */
	static void confirm() throws Exception {
		EmulatedPhone.waitFor("the confirmation", 5000, () -> EmulatedPhone.overlay() instanceof DialogScreen);
		final BaseScreen dialog = EmulatedPhone.overlay();
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the confirmation closed", 5000, () -> EmulatedPhone.overlay() != dialog);
	}

	/** Whether queue 11 holds a friendship request notice (mode 3) of that user. */
	static boolean asks(final long user) {
		final Vector rows = DeviceRegistry.getQueue(11);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.elementAt(i) instanceof FriendshipLayout && ((FriendshipLayout) rows.elementAt(i)).mode == 3
					&& ((ChatListItem) rows.elementAt(i)).channel.id.longValue() == user) {
				return true;
			}
		}
		return false;
	}

	/** The index in the registry queue of the row of that user, or -1. */
	static int indexOf(final int queue, final long user) {
		final Vector rows = DeviceRegistry.getQueue(queue);
		for (int i = 0; i < rows.size(); i++) {
			final ChatListItem row = (ChatListItem) rows.elementAt(i);
			if (row.channel != null && row.channel.id.longValue() == user) {
				return i;
			}
		}
		return -1;
	}
}
