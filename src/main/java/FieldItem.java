/**
 * A panel item showing two label fields, both following the selection state.
 */
public final class FieldItem extends Panel implements ViewFactory {
	private ScrollingLabel leftField;
	private ScrollingLabel rightField;
	private final ListScreen2 source;

	public FieldItem(ListScreen2 source) {
		this.source = source;
		leftField = new ScrollingLabel();
		rightField = new ScrollingLabel();
		setLayout(new BoxLayout(1));
		setStyle(Strings.fieldItemStyle);
		setFocusedStyle(Strings.fieldItemFocusedStyle);
		setDisabledStyle(Strings.fieldItemDisabledStyle);
		leftField.setStyle(Strings.leftFieldStyle);
		leftField.setFocusedStyle(Strings.leftFieldFocusedStyle);
		rightField.setStyle(Strings.rightFieldStyle);
		rightField.setFocusedStyle(Strings.rightFieldFocusedStyle);
		addComponent(leftField);
		addComponent(rightField);
		setFocusable(true);
	}

	/**
	 * One panel serves every record: both fields are refilled from source and the panel itself is
	 * returned, so each call overwrites what the previous call showed.
	 */
	public final Component createView(Object record, int modelIndex, boolean selected) {
		try {
			rightField.setText(source.labelOf(record));
			rightField.setSelected(selected);
			leftField.setIcon(source.iconOf(record));
			leftField.setSelected(selected);
		} catch (Exception e) {
			removeAll();
		}
		setSelected(selected);
		return this;
	}
}
