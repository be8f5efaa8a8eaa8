/**
 * An entry of the soft-key bar. MenuPanel hands it a fresh event when its slot is clicked; an
 * entry that leaves the event unhandled is opened by the owning form.
 */
public interface MenuEntry {
	void handleAction(SelectionItem item);
}
