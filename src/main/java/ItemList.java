/**
 * Elements are plain Objects; implementations decide what they hold.
 */
public interface ItemList {
	
	public int size();

	public Messenger getModel();
	
	public Object[] toArray();
	
	public Object[] addAll(Object[] contacts);
	
	public void add(Object profile);
	
	public boolean contains(Object contact);
	
	public boolean isEmpty();
}
