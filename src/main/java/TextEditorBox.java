/*
 * Wraps the platform TextBox as a full-screen editor whose commands are configured first and
 * attached on the first show. The four command setters throw IllegalStateException once show has
 * run, because commands are added only then; close is always added. commandAction routes each
 * command: accept restores the canvas and passes the text to the callback, sticker and close
 * restore the canvas, smileys switches to a reused SmileysCanvas, and clear empties the text. Each
 * of these reports to the dispatcher.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextEditorBox extends TextBox implements CommandListener
{
	private Command acceptCommand;
	private Command smilesCommand;
	private Command stickerCommand;
	private Command clearCommand;
	private Command closeCommand;
	/**
	 * Set by the first show; after that the commands can no longer be configured.
	 */
	private boolean initialized = false;

	private SmileysCanvas smileyPicker;
	private Callback callback;
	private Profile chatTarget;
	private final Dispatcher eventLogger = AppCore.getInstance().network.getDispatcher();
	/**
	 * One tracking event, started when the editor is built and reused for every accept, sticker,
	 * close and clear report.
	 */
	private final TrackingKey logTarget = this.eventLogger.startEvent(AppCore.USER_ACTION_STAT);

	public TextEditorBox(String title, String text, int maxSize)
	{
		super(title, text, maxSize, 0);
	}

	public final void setStickerTarget(Profile profile)
	{
		if (this.initialized) {
			throw new IllegalStateException();
		}
		this.stickerCommand = new Command(AppCore.getInstance().getString(508), 8, 1);
		this.chatTarget = profile;
	}

	public final void enableSmiles()
	{
		if (this.initialized) {
			throw new IllegalStateException();
		}
		this.smilesCommand = new Command(AppCore.getInstance().getString(28), 3, 1);
	}

	public final void enableClear()
	{
		if (this.initialized) {
			throw new IllegalStateException();
		}
		this.clearCommand = new Command(AppCore.getInstance().getString(486), 8, 1);
	}

	public final void setCallback(Callback callback)
	{
		this.callback = callback;
	}

	public final void setAcceptLabel(String label)
	{
		if (this.initialized) {
			throw new IllegalStateException();
		}
		this.acceptCommand = new Command(label, 4, 1);
	}

	public final void commandAction(Command paramCommand, Displayable paramDisplayable)
	{
		Object localObject;
		// Without a callback, accept matches none of the later branches and returns without doing
		// anything.
		if ((paramCommand == this.acceptCommand) && (this.callback != null)) {
			// The canvas is restored before onSubmit runs, and any throw from onSubmit is reported
			// as an accept failure.
			Platform.getInstance().restoreCanvas();
			try {
				this.callback.onSubmit(this, getString());
				this.eventLogger.reportSuccess(this.logTarget, "text-editor" + "." + "accept");
			} catch (Throwable e) {
				this.eventLogger.reportFailure(this.logTarget, "text-editor" + "." + "accept");
			}
		}
		else if (paramCommand == this.stickerCommand)
		{
			this.eventLogger.reportSuccess(this.logTarget, "text-editor" + "." + "sticker");
			new DeferredTask(new DeferredTask(this.chatTarget, 8));
			Platform.getInstance().restoreCanvas();
		}
		else if (paramCommand == this.smilesCommand)
		{
			TrackingKey localTrackingKey = this.eventLogger.startEvent(AppCore.USER_ACTION_STAT);
			try {
				localObject = AppCore.getInstance().midlet;
				Displayable localDisplayable = Display.getDisplay((Midlet)localObject).getCurrent();
				// The picker is built once, with the current displayable, and reset on later
				// opens.
				if (this.smileyPicker == null)
					this.smileyPicker = new SmileysCanvas(localDisplayable, this);
				else {
					this.smileyPicker.reset();
				}
				Display.getDisplay((Midlet)localObject).setCurrent(this.smileyPicker);
				// Reported under its own tracking event and tagged with the smiley variant.
				this.eventLogger.reportSuccess(localTrackingKey, "text-editor" + "." + "smiles" + "@" + ConfigValues.getSmileyVariant());
			} catch (Throwable e) {
				this.eventLogger.reportFailure(localTrackingKey, "text-editor" + "." + "smiles" + "@" + ConfigValues.getSmileyVariant());
			}
		}
		else if (paramCommand == this.closeCommand)
		{
			this.eventLogger.reportSuccess(this.logTarget, "text-editor" + "." + "close");
			Platform.getInstance().restoreCanvas();
		}
		else {
			if (paramCommand != this.clearCommand)
				return;
			this.eventLogger.reportSuccess(this.logTarget, "text-editor" + "." + "clear");
			setString("");
		}
	}

	public final void show()
	{
		if (!(this.initialized))
		{
			TextEditorBox localTextEditorBox = this;

			if (localTextEditorBox.acceptCommand != null)
				localTextEditorBox.addCommand(localTextEditorBox.acceptCommand);
			if (localTextEditorBox.smilesCommand != null)
				localTextEditorBox.addCommand(localTextEditorBox.smilesCommand);
			if (localTextEditorBox.clearCommand != null)
				localTextEditorBox.addCommand(localTextEditorBox.clearCommand);
			if (localTextEditorBox.stickerCommand != null) {
				localTextEditorBox.addCommand(localTextEditorBox.stickerCommand);
			}
			// Close is created only on the first show, so it is added exactly once.
			localTextEditorBox.closeCommand = new Command(AppCore.getInstance().getString(7), 8, 0);

			localTextEditorBox.addCommand(localTextEditorBox.closeCommand);
			localTextEditorBox.setCommandListener(localTextEditorBox);

			this.initialized = true;
		}
		// Every show displays the editor; the commands are attached only the first time.
		Platform.getInstance().showDisplayable(this);
	}
}
