/*
 * Shows a list model as a scrollable panel with one ScrollItem child per model item. setModel
 * builds the children and registers a ContainerListModelListener, and entryAdded, entryRemoved and
 * entryChanged then keep the children in step with later model changes. With a visible limit the
 * panel holds at most that many children while allItems keeps every model item, so a removal can
 * refill from items not shown. Each accepted scroll notifies the ScrollListeners, the popup flag
 * freezes the position, and paint draws only the children in view. The static accessors hand the
 * private state to other classes of the package.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class ContainerList extends Panel
{
	private ViewFactory renderer;
	private ListModel model;
	private ContainerListModelListener modelListener;
	/**
	 * Listeners told by notifyScrollListeners after each accepted setScrollY; addScrollListener
	 * skips one already present.
	 */
	private Vector scrollListeners;
	/**
	 * Maximum number of children; 0 means no limit, as isLimited shows.
	 */
	private int visibleLimit;
	private boolean entriesUnfocusable;
	private boolean startAtTop;
	/**
	 * Every model item in order, shown or not; created by setVisibleLimit and kept up to date only
	 * while limited.
	 */
	private Vector allItems;
	private boolean layoutSuspended;
	/**
	 * Set through setPopupOpen; while true, setScrollY ignores every request.
	 */
	private boolean popupOpen;
	/**
	 * Stored and read only through the static setScrollOffset and getScrollOffset accessors.
	 */
	private int scrollOffset;

	public ContainerList()
	{
		new EventBroadcaster();
		scrollListeners = new Vector();
		visibleLimit = 0;
		entriesUnfocusable = false;
		startAtTop = true;
		layoutSuspended = false;
		setUIID("ContainerList");
		setScrollableY(true);
	}

	public final void setRenderer(ViewFactory renderer)
	{
		this.renderer = renderer;
	}

	public final ListModel getModel()
	{
		return model;
	}

	public final void addScrollListener(ScrollListener listener)
	{
		if (!scrollListeners.contains(listener))
		{
			scrollListeners.addElement(listener);
		}
	}

	public final void removeScrollListener(ScrollListener listener)
	{
		scrollListeners.removeElement(listener);
	}

	private void notifyScrollListeners()
	{
		Enumeration enumeration = scrollListeners.elements();
		while (enumeration.hasMoreElements())
		{
			((ScrollListener) enumeration.nextElement()).scrollChanged();
		}
	}

	public final void setScrollY(int scrollY)
	{
		// The row popup is placed from the scroll position, so the list holds still while it is
		// open.
		if (popupOpen)
		{
			return;
		}
		super.setScrollY(scrollY);
		notifyScrollListeners();
	}

	public final void paint(GraphicsContext g)
	{
		int top;
		// Visible band in the panel's content coordinates: with scrollY 100 and height 200 it runs
		// from 100 up to 300.
		int bottom = (top = getScrollY()) + getHeight();
		g.translate(getX(), getY());
		// Only entries inside the visible area are painted
		for (int index = 0; index < getComponentCount(); index++)
		{
			Component child;
			int childTop;
			int childBottom = (childTop = (child = getComponentAt(index)).getY()) + child.getHeight();
			// A child at y 280 and 40 high overlaps that band and is painted; one spanning 60 to
			// 100 ends at the top and is skipped.
			if (childTop < bottom && childBottom > top)
			{
				child.paint(g);
			}
			else if (childTop >= bottom)
			{
				// Children are stacked downward in index order, so the first one starting at or
				// below the band's bottom ends the loop; a child at y 300 stops it in the example.
				break;
			}
		}
		g.translate(-getX(), -getY());
	}

	public final void setModel(ListModel newModel)
	{
		if (model != null)
		{
			// The old listener is detached from the model before it is released, so it gets no
			// further notices for this list.
			model.removeDataChangedListener(modelListener);
			model.removeSelectionListener(modelListener);
			synchronized (this)
			{
				ContainerListModelListener.release(modelListener);
			}
			modelListener = null;
			if (allItems != null)
			{
				allItems.removeAllElements();
			}
		}
		// All children go even when there is no new model, so setModel(null) leaves an empty
		// panel.
		removeAll();
		model = newModel;
		if (newModel != null)
		{
			boolean limited = isLimited();
			int size = newModel.getSize();
			for (int index = 0; index < size; index++)
			{
				Object item = newModel.getItemAt(index);
				// With limit 3 and 5 model items, children are built for indexes 0 to 2 while all
				// 5 items go into allItems.
				if (!limited || index < visibleLimit)
				{
					addComponent(new ScrollItem(this, item));
				}
				if (limited)
				{
					allItems.addElement(item);
				}
			}
			if (modelListener == null)
			{
				modelListener = new ContainerListModelListener(this);
			}
			model.addDataChangedListener(modelListener);
			model.addSelectionListener(modelListener);
			if (isInitialized())
			{
				revalidate();
			}
		}
		if (newModel != null && !this.startAtTop)
		{
			// Starts scrolled to the end: a preferred height of 500 in a panel 200 high gives
			// scrollY 300. While the popup flag is set this call is ignored.
			setScrollY(getPreferredSize().getHeight() - getHeight());
		}
	}

	public final Object getSelectedItem()
	{
		if (model != null)
		{
			return model.getItemAt(model.getSelectedIndex());
		}
		return null;
	}

	public final void setVisibleLimit(int limit)
	{
		if (limit < 0)
		{
			limit = 0;
		}
		// The full item list is rebuilt from the values of the children present now, so it has to
		// be taken before the trim below removes any.
		allItems = new Vector();
		for (int index = 0; index < getComponentCount(); index++)
		{
			allItems.addElement(ScrollItem.getValue((ScrollItem) getComponentAt(index)));
		}
		this.visibleLimit = limit;
		// A limit of 0, or a negative one clamped to 0, turns limiting off and removes no
		// children.
		if (limit > 0)
		{
			while (getComponentCount() > limit)
			{
				removeComponent(getComponentAt(getComponentCount() - 1));
			}
		}
	}

	private boolean isLimited()
	{
		if (visibleLimit != 0)
		{
			return true;
		}
		return false;
	}

	public final int getFocusedIndex()
	{
		Display2 form;
		Component focused;
		// Index of the focused component among the children; -1 when the panel is in no form or
		// nothing has focus.
		if ((form = getComponentForm()) != null && (focused = form.getFocused()) != null)
		{
			return getComponentIndex(focused);
		}
		return -1;
	}

	public final void setEntriesUnfocusable(boolean unfocusable)
	{
		entriesUnfocusable = unfocusable;
		int count = getComponentCount();
		for (int index = 0; index < count; index++)
		{
			getComponentAt(index).setFocusable(!unfocusable);
		}
	}

	public final void setLayoutSuspended(boolean layoutSuspended)
	{
		this.layoutSuspended = layoutSuspended;
		// Clearing the suspension lays the list out again at once; a list with no parent is also
		// repainted directly.
		if (!layoutSuspended)
		{
			revalidate();
			if (getParent() == null)
			{
				repaint();
			}
		}
	}

	public final void setStartAtTop(boolean startAtTop)
	{
		this.startAtTop = startAtTop;
	}

	/**
	 * While the row popup is open the list holds its scroll position.
	 */
	public final void setPopupOpen(boolean open)
	{
		popupOpen = open;
	}

	public final Component getContent()
	{
		return this;
	}

	/**
	 * The selected index of the model, -1 without a model.
	 */
	public final int getSelectedIndex()
	{
		return model != null ? model.getSelectedIndex() : -1;
	}

	// --- Entries ----------------------------------------------------------------------------

	/**
	 * The entry under the point, or null.
	 */
	public final Component getItemAtPoint(int x, int y)
	{
		int count = getComponentCount();
		for (int index = 0; index < count; index++)
		{
			Component entry = getComponentAt(index);
			if (entry.containsPoint(x, y))
			{
				return entry;
			}
		}
		return null;
	}

	public final boolean hasItemAt(int x, int y)
	{
		return getItemAtPoint(x, y) != null;
	}

	/**
	 * The first entry reaching below the top of the visible area, or null for an empty list.
	 */
	public final Component getFirstVisible()
	{
		int top = getScrollY();
		int count = getComponentCount();
		for (int index = 0; index < count; index++)
		{
			Component entry = getComponentAt(index);
			if (entry.getY() + entry.getHeight() > top)
			{
				return entry;
			}
		}
		return null;
	}

	// --- Model changes, applied by ContainerListModelListener -----------------------------------

	/**
	 * How many model items the list already holds: all of them, shown or not, when limited.
	 */
	private int heldCount()
	{
		return isLimited() ? allItems.size() : getComponentCount();
	}

	/**
	 * A notice that comes after the list was built from the model already holding the change
	 * (setModel between the change and its notice) is dropped, so no item is shown twice.
	 */
	final void entryAdded(int index)
	{
		// With limit 3, 5 held items and a model now of 6, the notice applies. At index 1 the item
		// goes into allItems at 1, a child is inserted at 1 and the fourth child is dropped; at
		// index 4 only allItems changes.
		if (heldCount() >= model.getSize())
		{
			return;
		}
		Object item = model.getItemAt(index);
		if (isLimited())
		{
			allItems.insertElementAt(item, Math.min(index, allItems.size()));
			if (index >= visibleLimit)
			{
				return;
			}
		}
		// The index is clamped, so a notice past the end appends instead of throwing.
		insertComponent(Math.min(index, getComponentCount()), new ScrollItem(this, item));
		if (isLimited() && getComponentCount() > visibleLimit)
		{
			removeComponent(getComponentAt(getComponentCount() - 1));
		}
		revalidate();
	}

	final void entryRemoved(int index)
	{
		// The notice applies only when the list holds more items than the model now has; a notice
		// already reflected by a rebuild is dropped here.
		if (heldCount() <= model.getSize())
		{
			return;
		}
		if (isLimited() && index < allItems.size())
		{
			allItems.removeElementAt(index);
		}
		if (index < getComponentCount())
		{
			removeComponent(getComponentAt(index));
		}
		// A limited list fills its last place from the items not shown.
		if (isLimited() && getComponentCount() < visibleLimit && getComponentCount() < allItems.size())
		{
			// Example: limit 3 with 5 held items, model down to 4, index 0 removed. allItems then
			// has 4, two children remain, and the item now at allItems index 2, hidden before,
			// becomes the third child.
			addComponent(new ScrollItem(this, allItems.elementAt(getComponentCount())));
		}
		revalidate();
	}

	final void entryChanged(int index)
	{
		// Both copies are updated in place; revalidate runs only when a shown child changed.
		Object item = model.getItemAt(index);
		if (isLimited() && index < allItems.size())
		{
			allItems.setElementAt(item, index);
		}
		if (index < getComponentCount())
		{
			ScrollItem.setValue((ScrollItem) getComponentAt(index), item);
			revalidate();
		}
	}

	/**
	 * Brings the entry at the index into view by focusing it; a negative index or an entry that
	 * takes no focus changes nothing.
	 */
	final void showEntry(int index)
	{
		if (index < 0 || index >= getComponentCount())
		{
			return;
		}
		Component entry = getComponentAt(index);
		if (!entry.hasFocus() && entry.isFocusable())
		{
			entry.requestFocus();
		}
	}

	static boolean isEntriesUnfocusable(ContainerList list)
	{
		return list.entriesUnfocusable;
	}

	static ListModel getModel(ContainerList list)
	{
		return list.model;
	}

	static ViewFactory getRenderer(ContainerList list)
	{
		return list.renderer;
	}

	static boolean isLimited(ContainerList list)
	{
		return list.isLimited();
	}

	static Vector getAllItems(ContainerList list)
	{
		return list.allItems;
	}

	static int getVisibleLimit(ContainerList list)
	{
		return list.visibleLimit;
	}

	static boolean isLayoutSuspended(ContainerList list)
	{
		return list.layoutSuspended;
	}

	static boolean isStartAtTop(ContainerList list)
	{
		return list.startAtTop;
	}

	static void relayout(ContainerList list)
	{
		list.updateLayout(true, false);
	}

	/**
	 * Returns the offset it stored.
	 */
	static int setScrollOffset(ContainerList list, int offset)
	{
		list.scrollOffset = offset;
		return offset;
	}

	static void notifyScrollListeners(ContainerList list)
	{
		list.notifyScrollListeners();
	}

	static int getScrollOffset(ContainerList list)
	{
		return list.scrollOffset;
	}
}
