/**
 * A screen whose onShow builds a vertical ContainerList rendered by FieldItem in the centre, plus
 * a title label in the north when getFocusIndex is not -1. Subclasses supply icons, labels and
 * bindItem. A selection change and a pointer action that hits an item both end in bindItem with
 * the model item and its index. list is created only in onShow, so that call must come before any
 * selection or action.
 */
public abstract class ListScreen2 extends BaseComponent implements EventHandler {
	protected ContainerList list;
	
	protected ListScreen2(final String name) {
		super(name, new Panel(new BorderLayout()), false);
	}
	
	public void onShow() {
		list = new ContainerList();
		list.setLayout(new BoxLayout(2));
		list.setRenderer(new FieldItem(this));
		container.addComponent("Center", list);
		final int focusIndex;
		if ((focusIndex = getFocusIndex()) != -1) {
			final ScrollingLabel label = ActionHandler.buildPageTitle(focusIndex, null);
			container.addComponent("North", label);
		}
	}
	
	public final Component getChildLayer() {
		return list;
	}
	
	abstract Image2 iconOf(final Object item);
	
	abstract String labelOf(final Object item);
	
	protected final void onSelectionChanged() {
		final ListModel model;
		final int selectedIndex = (model = list.getModel()).getSelectedIndex();
		this.bindItem(model.getItemAt(selectedIndex), selectedIndex);
	}
	
	abstract void bindItem(final Object item, final int index);
	
	/**
	 * Until done, an action whose column lies above the list's screen top plus its scroll only
	 * scrolls back to the top. Otherwise the item under row/column is bound, if the list holds it.
	 */
	public final void handleAction(final SelectionItem selectionItem) {
		if (!super.done && selectionItem.getColumn() >= 0 && selectionItem.getColumn() < list.getAbsoluteY() + list.getScrollY()) {
			resetScroll();
			return;
		}
		if (list.hasItemAt(selectionItem.getRow(), selectionItem.getColumn())) {
			final Component component = list.getItemAtPoint(selectionItem.getRow(), selectionItem.getColumn());
			final int index;
			// A component that the list cannot index is ignored.
			if ((index = list.indexOf(component)) < 0) {
				return;
			}
			this.bindItem(list.getModel().getItemAt(index), index);
		}
	}
	
	public final void resetScroll() {
		list.scrollTo(0);
	}
}
