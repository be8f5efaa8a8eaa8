/**
 * Receives the component involved when an item is selected or changed.
 */
public interface ItemListener {

    void onItemSelected(Component component);

    void onItemChanged(Component component);

}
