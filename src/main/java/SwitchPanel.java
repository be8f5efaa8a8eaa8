/**
 * A screen made of several child screens shown one at a time, with a row of tab buttons above
 * them. The tab label is the child's focus index string. Each child is built, attached and hidden
 * together with this panel; keys, taps and soft keys go to the child on show.
 */
public abstract class SwitchPanel extends BaseComponent implements ItemListener {
	protected TabbedPane switcher;
	private BaseComponent[] children;
	/** The tab to show; kept while the panel is not built yet (switchTo before the first show). */
	private int selected;

	protected SwitchPanel(final String name) {
		super(name, new Panel(new BorderLayout()), false);
	}

	/**
	 * The child screens, one per tab, in tab order.
	 */
	protected abstract BaseComponent[] createChildren();

	public void onShow() {
		children = createChildren();
		switcher = new TabbedPane(0);
		final AppCore core = AppCore.getInstance();
		for (int i = 0; i < children.length; i++) {
			final BaseComponent child = children[i];
			child.onShow();
			final int titleId = child.getFocusIndex();
			switcher.addTab(titleId == -1 ? "" : core.getString(titleId), child.getContainer());
		}
		if (selected < 0 || selected >= children.length) {
			selected = 0;
		}
		switcher.setSelectedIndex(selected);
		switcher.addChangeListener(this);
		container.place("Center", switcher);
		// Lets a subclass label the buttons for the tab that starts selected.
		if (switcher.getTabCount() > 0) {
			onItemSelected(switcher.getTabsContainer().getComponentAt(selected));
		}
	}

	public void onHide() {
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				children[i].onHide();
			}
		}
	}

	public void attach() {
		super.attach();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				children[i].attach();
			}
		}
	}

	public void detach() {
		super.detach();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				children[i].detach();
			}
		}
	}

	/**
	 * The child at the tab index, or null before the panel is built.
	 */
	final BaseComponent getChild(final int index) {
		if (children == null || index < 0 || index >= children.length) {
			return null;
		}
		return children[index];
	}

	/**
	 * The child on show, or null before the panel is built.
	 */
	protected final BaseComponent getSelectedChild() {
		if (children == null || selected < 0 || selected >= children.length) {
			return null;
		}
		return children[selected];
	}

	/**
	 * Shows the tab with the given index. Before the first show the index is only kept; on show
	 * the soft keys and focus are taken from the new child.
	 */
	public final void switchTo(final int index) {
		if (switcher == null) {
			selected = index;
			return;
		}
		if (index < 0 || index >= switcher.getTabCount()) {
			return;
		}
		final boolean changed = index != selected;
		selected = index;
		switcher.setSelectedIndex(index);
		if (changed) {
			final ScreenNavigator navigator = AppCore.getInstance().callback;
			// Reactivating the current screen takes the new child's commands and focus.
			if (navigator != null && navigator.getCurrentScreen() == this) {
				navigator.goBack(0);
			}
		}
	}

	/**
	 * True while the child on show uses the keys itself, for example with its action bar open.
	 */
	public final boolean isBusy() {
		final BaseComponent child = getSelectedChild();
		return child != null && child.isDone();
	}

	/**
	 * The soft keys of the child on show; never null.
	 */
	public ActionItem[] getCommands() {
		final BaseComponent child = getSelectedChild();
		ActionItem[] commands = null;
		if (child != null) {
			commands = child.getCommands();
		}
		return commands == null ? new ActionItem[0] : commands;
	}

	/**
	 * Passes a command on to the child on show when it listens for commands.
	 */
	public void onCommand(final SelectionItem source, final ActionItem command) {
		final BaseComponent child = getSelectedChild();
		if (child instanceof Cancellable) {
			((Cancellable) child).onCommand(source, command);
		}
	}

	public void handleAction(final SelectionItem item) {
		super.handleAction(item);
		final BaseComponent child = getSelectedChild();
		if (child != null && !item.isHandled()) {
			child.handleAction(item);
		}
	}

	public boolean canEnter(final int keyCode) {
		final BaseComponent child = getSelectedChild();
		return child != null && child.canEnter(keyCode);
	}

	public Component getChildLayer() {
		final BaseComponent child = getSelectedChild();
		return child == null ? null : child.getChildLayer();
	}

	public boolean isSelectable() {
		final BaseComponent child = getSelectedChild();
		return child != null && child.isSelectable();
	}

	public int getStateAt(final int row) {
		final BaseComponent child = getSelectedChild();
		return child == null ? 0 : child.getStateAt(row);
	}

	/**
	 * A tab button got the focus: its tab is shown.
	 */
	public void onItemSelected(final Component component) {
		if (switcher == null) {
			return;
		}
		final int index = switcher.getTabsContainer().getComponentIndex(component);
		if (index >= 0) {
			switchTo(index);
		}
	}

	public void onItemChanged(final Component component) {
	}
}
