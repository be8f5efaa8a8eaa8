/**
 * Panel that remembers one child as selected, by index; getSelectedItem returns null while the
 * panel is empty or nothing has been selected.
 */
public final class SelectionContainer extends Panel {

    private int selectedIndex = -1;

    public final Component getSelectedItem() {
        if (getItemCount() == 0) {
            return null;
        }

        if (selectedIndex < 0) {
            return null;
        }

        return getItem(selectedIndex);
    }

    public final void setSelectedItem(Component aItem) {
        selectedIndex = indexOf(aItem);
    }
}
