final class LatencyTracker {
	final long startTime;
	final TrackingKey latencyStat;
	final Cancellable2 target;

	LatencyTracker(SessionTask sessionTask, Connector2 connector,
			Cancellable2 cancellable2, long sent) {
		startTime = System.currentTimeMillis() + sent;
		target = cancellable2;
		latencyStat = sessionTask.session
				.track(connector.isReady() ? "stat.command.latency.primary"
						: "stat.command.latency.resource");

	}

}
