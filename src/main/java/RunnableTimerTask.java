import java.util.TimerTask;

/**
 * Timer task that runs the given Runnable each time it is due.
 */
final class RunnableTimerTask extends TimerTask {
	private final Runnable runnable;

	RunnableTimerTask(Runnable runnable) {
		this.runnable = runnable;
	}

	public final void run() {
		this.runnable.run();
	}
}
