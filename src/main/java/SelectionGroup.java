/*
 * Keeps at most one RadioButton selected among its members, tracked by index, with -1 meaning
 * none. Buttons join through addItem or selectItem and are linked back with setGroup. Selection
 * changes go through setSelectedImpl, so the old button is cleared before the new one is set.
 */
import java.util.Vector;

public final class SelectionGroup {
    private Vector items = new Vector();
    private int selectedIndex = -1;

    public final void addItem(RadioButton btn) {
        // Null and already-added buttons are ignored; a button added while toggled on becomes the
        // selection.
        if (btn == null)
            return;

        if (!items.contains(btn)) {
            items.addElement(btn);

            if (btn.isToggleState())
                setSelectedIndex(items.indexOf(btn));

            btn.setGroup(this);
        }
    }

    public final int count() {
        return items.size();
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void selectItem(RadioButton btn) {
        if (btn != null) {
            int i = items.indexOf(btn);
            if (i < 0) {
                addItem(btn);
                i = items.indexOf(btn);
            }

            setSelectedIndex(i);
        } else if (selectedIndex != -1) {
            if (selectedIndex < items.size())
                ((RadioButton) items.elementAt(selectedIndex))
                        .setSelected(false);
            selectedIndex = -1;
        }
    }

    public final void setSelectedIndex(int index) {
        if (index < 0 || index >= items.size())
            throw new IllegalArgumentException("Index out of bounds");
        // Reselecting the current index does nothing, so buttons are not toggled twice.
        if (selectedIndex == index)
            return;

        if (selectedIndex != -1)
            ((RadioButton) items.elementAt(selectedIndex))
                    .setSelectedImpl(false);
        ((RadioButton) items.elementAt(index)).setSelectedImpl(true);

        selectedIndex = index;
    }
}
