/**
 * Describes something that reports whether it is shown and can paint itself.
 */
public interface Navigable {
	
	public boolean isShown();
	
	public void show(final GraphicsContext aGraphics);
}
