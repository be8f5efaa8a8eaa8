/**
 * Callback interface for components that need to signal completion.
 */
public interface Completable {
	/**
	 * Called once the implementing component has finished.
	 */
	void onComplete();
}
