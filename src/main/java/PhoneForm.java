/*
 * A form for typing a phone number and then calling or texting it. The constructor opens a
 * tracking session, and closeForm ends it before handing the screen back to the canvas.
 * commandAction checks the digits for every command except OK. The first SMS command grows the
 * form with a message field and a Send button. Send hands this Runnable to a PriorityThread, whose
 * run() shows a status form, sends the message and reports the result.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class PhoneForm extends Form implements Runnable, CommandListener,
		ItemCommandListener {
	private TextField phoneField;
	private final Dispatcher tracker;
	private TrackingKey session;
	private final Command okCommand;
	private final Command callCommand;
	private final Command smsCommand;
	private TextField messageField;
	private Command sendCommand;
	private StringItem statusItem;
	private Command cancelCommand;
	private String smsNumber;

	public PhoneForm() {
		super(AppCore.getInstance().getString(126));
		tracker = AppCore.getInstance().network.getDispatcher();
		// Constraint 3 is TextField.PHONENUMBER, with at most 20 characters; the command types
		// used are BACK (2), OK (4) and ITEM (8).
		phoneField = new TextField(AppCore.getInstance().getString(372), "",
				20, 3);
		this.append(phoneField);
		okCommand = new Command(AppCore.getInstance().getString(374), 2, 0);
		this.addCommand(okCommand);
		callCommand = new Command(AppCore.getInstance().getString(130), 4, 1);
		this.addCommand(callCommand);
		smsCommand = new Command(AppCore.getInstance().getString(131), 8, 2);
		this.addCommand(smsCommand);
		this.setCommandListener(this);
		session = tracker.start(AppCore.PAGE_VISIT_STAT);
	}

	public final void commandAction(final Command command,
			final Displayable displayable) {
		if (command.equals(okCommand))
			this.closeForm();
		else {
			// An invalid number shows alert 434 and returns to the current screen without acting.
			final String number = TextUtils.digitsOnly(phoneField.getString());
			if (!PhoneValidator.isValidPhone(number)) {
				Display.getDisplay(AppCore.getInstance().midlet).setCurrent(
						ActionHandler.buildAlert(434), displayable);
				return;
			}
			// Runs once: smsCommand is removed here, so it can't fire again.
			if (command.equals(smsCommand) && messageField == null) {
				this.append(messageField = new TextField(
						AppCore.getInstance().getString(132), "", 1000, 0));
				sendCommand = new Command(AppCore.getInstance().getString(14),
						4, 0);
				// The StringItem uses appearance 2, a button, with Send as its default command;
				// layout 3 is LAYOUT_CENTER.
				final Item item;
				(item = new StringItem(" ",
						AppCore.getInstance().getString(14), 2))
						.setDefaultCommand(sendCommand);
				item.setLayout(3);
				item.setItemCommandListener(this);
				this.append(item);
				this.removeCommand(smsCommand);
				this.addCommand(sendCommand);
			}
			// cancelCommand stays null until the status form exists, so this only matches that
			// form's cancel.
			if (command.equals(cancelCommand))
				this.closeForm();
			if (command.equals(callCommand))
				Utils.dial(phoneField.getString(), tracker, session,
						"phone-form.call", "phone-form.notify-destroyed");
			if (command.equals(sendCommand)) {
				// run() takes no arguments, so the validated number waits in a field.
				this.smsNumber = number;
				new PriorityThread(this, "sms");
			}
		}
	}

	/**
	 * Runs the send off the command callback. Any Throwable counts as failure and is recorded with
	 * tracker.fail.
	 */
	public final void run() {
		final TrackingKey key = tracker.start(AppCore.USER_ACTION_STAT);
		try {
			// Builds the form first because it creates statusItem, which the text updates below
			// use.
			final Form confirmForm = this.buildConfirmForm();
			final AppCore app = AppCore.getInstance();
			// String 133 shows before sending, 134 after success and 135 on failure.
			statusItem.setText(app.getString(133));
			Display.getDisplay(AppCore.getInstance().midlet).setCurrent(
					confirmForm);
			Utils.sendSms(this.smsNumber, messageField.getString());
			tracker.end(key, "phone-form.send-sms");
			statusItem.setText(app.getString(134));
		} catch (Throwable t) {
			final AppCore app = AppCore.getInstance();
			tracker.fail(key, "phone-form.send-sms");
			statusItem.setText(app.getString(135));
		}
	}

	private Form buildConfirmForm() {
		final Form form = new Form("", new Item[] { statusItem = new StringItem(
				"", "") });
		statusItem.setLayout(3);
		this.cancelCommand = new Command(
				AppCore.getInstance().getString(374), 2, 1);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		return form;
	}

	private void closeForm() {
		tracker.end(session, "phone-form.close");
		Platform.showCanvas(AppCore.getInstance().midlet);
		Platform.getInstance().resume();
	}

	public final void commandAction(final Command command, final Item item) {
		// Item commands, here Send, go through the form's handler with this form as the
		// displayable.
		this.commandAction(command, this);
	}
}
