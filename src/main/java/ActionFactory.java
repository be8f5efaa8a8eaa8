/**
 * Builds the common soft keys and dialog buttons. Each item made here carries an ActionFactory as
 * its listener, which knows what the key does.
 */
public final class ActionFactory implements Cancellable {
	/** Leaves the current screen, or closes the overlay on top. */
	private static final int BACK = 0;
	/** Opens the contact search. */
	private static final int FIND = 1;

	private final int kind;

	private ActionFactory(final int kind) {
		this.kind = kind;
	}

	/**
	 * The back key of a screen (label 7, right slot).
	 */
	public static ActionItem createBack() {
		return new ActionItem(7, 1, new ActionFactory(BACK));
	}

	/**
	 * Cancel (label 23, right slot): leaves a screen, or closes the dialog it stands in.
	 */
	public static ActionItem createCancel() {
		return new ActionItem(23, 1, new ActionFactory(BACK));
	}

	/**
	 * OK (label 4, left slot) with no listener: as a dialog button it only closes the dialog.
	 */
	public static ActionItem okCommand() {
		return new ActionItem(4, 0);
	}

	/**
	 * The extra key of the contacts page (label 15, left slot): opens the search for people the
	 * user knows.
	 */
	public static ActionItem createFindCommand() {
		return new ActionItem(15, 0, new ActionFactory(FIND));
	}

	/**
	 * A press that comes straight from the soft-key bar carries the item itself. A dialog button
	 * is wrapped (GuardedCommand), has already closed its dialog and carries something else, so
	 * then nothing more is done.
	 */
	public final void onCommand(final SelectionItem source, final ActionItem item) {
		final ScreenNavigator navigator = AppCore.getInstance().callback;
		switch (kind) {
		case BACK: {
			final java.util.Vector overlays = AppCore.getListeners();
			if (!overlays.isEmpty()) {
				((BaseScreen) overlays.lastElement()).close();
			} else if (source.getValue() == item) {
				navigator.goBack(1);
			}
			break;
		}
		case FIND:
			navigator.showScreen(new SearchFilterScreen(2), false);
			break;
		}
		source.markHandled();
	}
}
