/**
 * Builds the component shown for a list item, given the item, its index and whether it is
 * selected.
 */
public interface ViewFactory {
	Component createView(final Object item, final int index, final boolean isSelected);
}
