/**
 * A soft-key or dialog command: a label from the string table, the slot it takes and an optional
 * listener that is told when it is pressed.
 */
public class ActionItem implements NamedValue, EventHandler {

	/**
	 * The slot: 0 is the left soft key, 1 the right one and 2 the third. Dialogs lay their buttons
	 * out in this order.
	 */
	public final int slot;

	/**
	 * 1 marks the default button of a dialog; on the soft-key bar it selects the alternative
	 * button style. 0 otherwise.
	 */
	public final int priority;

	private final int labelId;

	private final Cancellable listener;

	public ActionItem(int labelId, int slot) {
		this(labelId, slot, 0, null, (byte) 0);
	}

	public ActionItem(int labelId, int slot, Cancellable listener) {
		this(labelId, slot, 0, listener, (byte) 0);
	}

	/**
	 * The byte argument is not used.
	 */
	public ActionItem(int labelId, int slot, int priority, Cancellable listener, byte unused) {
		this.labelId = labelId;
		this.slot = slot;
		this.priority = priority;
		this.listener = listener;
	}

	/**
	 * Copies the label, slot and priority of another item, without its listener.
	 */
	protected ActionItem(ActionItem other) {
		this(other.labelId, other.slot, other.priority, null, (byte) 0);
	}

	public final String getLabel() {
		return AppCore.getInstance().getString(labelId);
	}

	public final String getName() {
		return getLabel();
	}

	/**
	 * Commands carry no icon, so the bar shows their label.
	 */
	public final Image2 getTarget() {
		return null;
	}

	/**
	 * Whether the raw key code triggers this item when it sits in the third slot: the bar's right
	 * and fire keys, which are not control keys of the first two slots.
	 */
	public final boolean hasState(int keyCode) {
		return keyCode == MenuPanel.keyRight || keyCode == MenuPanel.keyFire;
	}

	/**
	 * Tells the listener; an item without one leaves the event unhandled, so the form opens it.
	 * The listener marks the event handled when it has dealt with the press.
	 */
	public void handleAction(SelectionItem item) {
		if (listener != null) {
			listener.onCommand(item, this);
		}
	}
}
