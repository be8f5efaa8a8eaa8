/**
 * Statistics recorder of the session. A key is started for a statistics group; the group is
 * recorded only if the server's session profile names it, otherwise the key is null and every
 * recording call ignores it. An event is recorded either as a timed success (its duration since
 * the key was started) or as a counted failure. The other names are the forms the callers use for
 * these same operations.
 */
public interface Dispatcher {
	/** Starts a key for a statistics group, or returns null if the group is not recorded. */
	TrackingKey keyFor(String group);

	/** Records the event as completed, with the time elapsed since the key was started. */
	void recordDuration(TrackingKey key, String event);

	/** Counts the event as failed or aborted. */
	void recordCount(TrackingKey key, String event);

	/** Keeps an error to send in the error dump. */
	void recordError(Throwable error, String id);

	/** Sends what was collected and stops the periodic sending. */
	void stop();

	// other names of keyFor
	TrackingKey start(String group);

	TrackingKey startEvent(String group);

	TrackingKey startTracking(String group);

	TrackingKey startSession(String group);

	TrackingKey beginStat(String group);

	TrackingKey getKey(String group);

	TrackingKey createKey(String group);

	TrackingKey track(String group);

	TrackingKey channel(String group);

	// other names of recordDuration
	void track(TrackingKey key, String event);

	void logEvent(TrackingKey key, String event);

	void trackEvent(TrackingKey key, String event);

	void report(TrackingKey key, String event);

	void reportSuccess(TrackingKey key, String event);

	void logView(TrackingKey key, String event);

	void logAction(TrackingKey key, String event);

	void markLoaded(TrackingKey key, String event);

	void record(TrackingKey key, String event);

	void end(TrackingKey key, String event);

	void endStat(TrackingKey key, String event);

	// other names of recordCount
	void cancelStat(TrackingKey key, String event);

	void fail(TrackingKey key, String event);

	void logFailure(TrackingKey key, String event);

	void reportFailure(TrackingKey key, String event);

	void markAborted(TrackingKey key, String event);

	void logError(TrackingKey key, String event);

	void trackError(TrackingKey key, String event);

	// other name of recordError
	void trackError(Throwable error, String id);
}
