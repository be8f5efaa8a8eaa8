/**
 * Told when the vertical scroll position of a ContainerList changes.
 */
public interface ScrollListener {
	void scrollChanged();
}
