/**
 * Counters of one statistics entry: number and total duration of the timed events, and the number
 * of counted (failed) events.
 */
final class StatCounters {
	int count;
	long totalMillis;
	int events;
}
