/**
 * State of the canvas shared with the text-entry path: set updated when edited text has been
 * handed back, so the next frame repaints the whole form.
 */
public final class PlatformContext {
	private boolean updated;

	public final synchronized void setUpdated(final boolean updated) {
		this.updated = updated;
	}

	/**
	 * Returns the flag and clears it.
	 */
	final synchronized boolean takeUpdated() {
		final boolean was = updated;
		updated = false;
		return was;
	}
}
