/**
 * Handle of one statistics measurement, started when the key is created.
 */
public interface TrackingKey {
	/**
	 * Milliseconds since the key was created.
	 */
	long getElapsed();

	/**
	 * The current time in milliseconds.
	 */
	long getTimestamp();
}
