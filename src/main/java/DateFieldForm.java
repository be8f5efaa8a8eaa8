/*
 * Shows a date as a button label and lets the user edit it in an LCDUI Form holding a DateField.
 * The constructor builds the form and its OK and Cancel commands once; handleAction loads the
 * current value into the field and shows the form; commandAction saves the picked date and
 * relabels the button on OK, and on any command restores the main display.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class DateFieldForm extends Button implements EventHandler, CommandListener {

    private final DateField dateField;
    private final Form form;
    private final Command okCommand;
    /**
     * Null until a date is chosen; formatDate shows date[2], date[1] + 1 and date[0] in that
     * order, so a middle value of 0 prints as 1.
     */
    private int[] dateValue;

    public DateFieldForm() {
        this(null);
    }

    public DateFieldForm(int[] date) {
        dateValue = date;
        AppCore app = AppCore.getInstance();
        dateField = new DateField(null, DateField.DATE);
        form = new Form(app.getString(36));
        okCommand = new Command(app.getString(4), Command.OK, 0);
        Command cancelCommand = new Command(app.getString(23), Command.CANCEL, 0);
        form.append(dateField);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        setText(formatDate(date));
        setStyleClass("TextArea");
        addListener(this);
    }

    public final int[] getDateValue() {
        return dateValue;
    }

    private static String formatDate(int[] date) {
        AppCore app = AppCore.getInstance();
        if (date == null) {
            // A null date is labelled with string 52.
            return app.getString(52);
        }
        return app.getFormattedString(51, new String[]{
                String.valueOf(date[2]), String.valueOf(date[1] + 1), String.valueOf(date[0])});
    }

    public final void handleAction(SelectionItem item) {
        // The field is reloaded from dateValue on each open, so changes left by a cancelled edit
        // do not carry over.
        dateField.setDate(ConfigValues.toDate(dateValue));
        form.setCommandListener(this);
        Platform.getInstance().show(form);
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        // Cancel, or OK with no date in the field, leaves dateValue and the label unchanged.
        if (cmd == okCommand && dateField.getDate() != null) {
            dateValue = ConfigValues.fromDate(dateField.getDate());
            setText(formatDate(dateValue));
        }
        // Runs for both commands, returning from the form to the main display and repainting it.
        Platform.restoreDisplay(AppCore.getInstance().midlet);
        Platform.getInstance().refresh();
    }
}
