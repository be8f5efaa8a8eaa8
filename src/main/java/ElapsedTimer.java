/**
 * Tracking key of a statistics group: remembers the group's name and the time it was created.
 */
final class ElapsedTimer implements TrackingKey {
	public final String name;
	private final long startTime;

	ElapsedTimer(String name) {
		this.name = name;
		this.startTime = System.currentTimeMillis();
	}

	public final long getElapsed() {
		return System.currentTimeMillis() - this.startTime;
	}

	public final long getTimestamp() {
		return System.currentTimeMillis();
	}
}
