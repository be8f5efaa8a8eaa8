/**
 * A dialog button: wraps the given command, passes a press on to it and then closes the dialog,
 * unless the command closed it already. Presses after the dialog has closed are ignored, so a
 * dialog answers only once.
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
		inner.handleAction(item);
		if (!dialog.isClosed()) {
			dialog.close();
		}
		item.markHandled();
	}
}
