/**
 * Focus handler a TabbedPane registers with its form. Mode 0 hears of focus arriving: focus that
 * lands inside the content of another tab selects that tab, without scrolling. Mode 1 hears of
 * focus leaving content: the content pane scrolls back to the selected tab's content. While the
 * pane is switching tabs itself, the focus moves this causes are ignored.
 */
final class TabFormHandler implements EventHandler {

	private final TabbedPane tabs;

	private final int mode;

	TabFormHandler(TabbedPane tabs, int mode) {
		this.tabs = tabs;
		this.mode = mode;
	}

	public final void handleAction(SelectionItem item) {
		final Component component = item.asItem();
		if (component == null || TabbedPane.isSuppressChange(tabs)) {
			return;
		}
		final int index = contentIndexOf(component);
		if (index < 0) {
			return;
		}
		if (mode == 0) {
			if (index != TabbedPane.getSelectedTabIndex(tabs)) {
				TabbedPane.setSuppressChange(tabs, true);
				TabbedPane.selectTabStatic(tabs, index);
				TabbedPane.setSuppressChange(tabs, false);
			}
		} else {
			final Panel pane = TabbedPane.getContentPane(tabs);
			final Component shown = pane.getComponentAt(TabbedPane.getSelectedTabIndex(tabs));
			// Placements 2 and 3 stack the contents vertically, 0 and 1 side by side.
			final int placement = TabbedPane.getTabPlacement(tabs);
			if (placement != 0 && placement != 1) {
				pane.setScrollY(shown.getY());
			} else {
				pane.setScrollX(shown.getX());
			}
		}
	}

	/**
	 * The index of the tab whose content holds the component, or -1.
	 */
	private int contentIndexOf(Component component) {
		final Panel pane = TabbedPane.getContentPane(tabs);
		Component c = component;
		while (c != null && c.getParent() != pane) {
			c = c.getParent();
		}
		return c == null ? -1 : pane.getComponentIndex(c);
	}
}
