/**
 * Holds a command's deadline, its callback target, and a latency statistic whose key depends on
 * whether the connector is ready.
 */
final class LatencyTracker {
	final long deadline;
	final TrackingKey latencyStat;
	final Cancellable2 target;

	LatencyTracker(SessionTask sessionTask, Connector2 connector,
			Cancellable2 callback, long timeout) {
		// The deadline is absolute: the time of construction plus timeout milliseconds.
		deadline = System.currentTimeMillis() + timeout;
		target = callback;
		latencyStat = sessionTask.session
				.track(connector.isReady() ? "stat.command.latency.primary"
						: "stat.command.latency.resource");

	}

}
