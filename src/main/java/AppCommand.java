import javax.microedition.lcdui.Command;

/**
 * A soft command of the application's own on the canvas; choosing it posts an event to the
 * platform's event dispatcher (GameCanvasView.commandAction).
 */
public final class AppCommand extends Command {
	public AppCommand(final String label, final int type, final int priority) {
		super(label, type, priority);
	}
}
