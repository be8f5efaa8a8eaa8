/**
 * Wraps a selected value with optional position data, either a list index or a row and column,
 * each left at -1 when its constructor does not set it. markHandled sets a one-way flag that
 * callers read through isHandled.
 */
public final class SelectionItem {

	private Object value;

	private int index = -1;

	private boolean handled;

	private int row = -1;
	private int column = -1;

	public SelectionItem(Object value) {
		this.value = value;
	}

	public SelectionItem(Object value, int index) {
		this.value = value;
		this.index = index;
	}

	public SelectionItem(Object value, int row, int column) {
		this.value = value;
		this.row = row;
		this.column = column;
	}

	public final Object getValue() {
		return value;
	}

	public final int getIndex() {
		return index;
	}

	/**
	 * Returns null when the value is not a Component.
	 */
	public final Component asItem() {
		Component item = null;
		if (value instanceof Component)
			item = (Component) value;
		return item;
	}

	public final void markHandled() {
		handled = true;
	}

	public final boolean isHandled() {
		return handled;
	}

	public final int getRow() {
		return row;
	}

	public final int getColumn() {
		return column;
	}

}
