/**
 * Handles the requests between a component and the underlying screen.
 */
public interface ScreenHandler {

	// === Lifecycle ================================

	/**
	 * Sets the screen for the given message.
	 * 
	 * @param message
	 *            the message.
	 */
	public void setScreen( Message message );

	// === Functionality per command ================

	/**
	 * Loads the given data for a screen class.
	 * 
	 * @param screenClass
	 *            the screen class.
	 * @param data
	 *            the data to load.
	 */
	public void load( Class screenClass, StickerInfo[][] data );

	// === Selection --------------------------------

	/**
	 * Checks whether the given key is handled.
	 * 
	 * @param input
	 *            The key code to check.
	 * @return <code>true</code> if the given key is handled.
	 */

	public boolean isHandled( int input );
}
