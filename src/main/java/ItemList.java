/**
 * Describes an item collection with membership, bulk add, array export and a Messenger model.
 */
public interface ItemList {
	
	public int size();

	public Messenger getModel();
	
	public Object[] toArray();
	
	public Object[] addAll(Object[] items);
	
	public void add(Object item);
	
	public boolean contains(Object item);
	
	public boolean isEmpty();
}
