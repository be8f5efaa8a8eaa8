/**
 * Start-up of the client's background services, run once from Midlet.startApp after the settings
 * are loaded.
 */
public final class Kernel {
	private Kernel() {
	}

	/**
	 * Creates the alert controller, which takes its volume from the stored settings.
	 */
	public static void init() {
		NetworkInit.getInstance();
	}
}
