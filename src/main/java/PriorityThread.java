/**
 * Named background thread that starts running the given Runnable as soon as it is created. It
 * runs at the lowest priority, so background work yields to the user interface.
 */
final class PriorityThread extends Thread {
	PriorityThread(Runnable task, String name) {
		super(task, name);
		setPriority(Thread.MIN_PRIORITY);
		start();
	}
}
