/**
 * Gives access to the Transform that holds an object's content.
 */
public interface Holder {

	public Transform getContainer();
}
