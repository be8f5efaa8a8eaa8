/**
 * A dialog button: wraps the given command, closes the dialog before passing the press on, and
 * ignores presses once the dialog has closed, so a dialog answers only once.
 */
public final class GuardedCommand extends ActionItem {

	public final ActionItem inner;

	private final DialogScreen dialog;

	public GuardedCommand(DialogScreen dialog, ActionItem inner) {
		super(inner);
		this.dialog = dialog;
		this.inner = inner;
	}

	public final void handleAction(SelectionItem item) {
		if (dialog.isClosed()) {
			return;
		}
		dialog.close();
		inner.handleAction(item);
		item.markHandled();
	}
}
