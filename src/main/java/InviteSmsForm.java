/*
 * Collects a phone number, sends an invite SMS to it and reports the invite to the server. The
 * constructor builds the entry form. The send command validates the number and hands this form to
 * a PriorityThread as its Runnable. Its run shows a wait form, sends the SMS and then message type
 * 99. Cancel, and both commands of the wait form, lead to the home screen through returnToMain,
 * which closes the page-visit tracking event opened in the constructor.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class InviteSmsForm extends Form implements Runnable, CommandListener {
   public InviteSmsForm() {
      super(AppCore.getInstance().getString(371));
      // Constraint 3 is TextField.PHONENUMBER, with at most 20 characters.
      this.phoneField = new TextField(AppCore.getInstance().getString(372), "", 20, 3);
      this.append(this.phoneField);
      // The invite text embeds the current chat's id and ends with a space; it is fixed once built
      // and is what the SMS carries.
      this.inviteText = AppCore.getInstance().getFormattedString(438, new String[]{DeviceRegistry.getInstance().getCurrentChat().id.toString()}).concat(" ");
      // 131072 is TextField.UNEDITABLE, so this field only shows the invite text.
      this.append(new TextField(AppCore.getInstance().getString(373), this.inviteText, 200, 131072));
      String sendLabel = AppCore.getInstance().getString(14);
      // Type 4 is Command.OK; the 2 used for cancel is Command.BACK.
      this.sendCommand = new Command(sendLabel, 4, 0);
      this.addCommand(this.sendCommand);
      String cancelLabel = AppCore.getInstance().getString(374);
      this.cancelCommand = new Command(cancelLabel, 2, 0);
      this.addCommand(this.cancelCommand);
      this.setCommandListener(this);
      // tracker is set by its field initializer, which runs before this constructor body, so it
      // can be used here.
      this.trackHandle = this.tracker.startEvent(AppCore.PAGE_VISIT_STAT);
   }

   public final void commandAction(Command command, Displayable displayModel) {
      if(this.sendCommand.equals(command)) {
         // Non-digits are stripped first, so spaces, dashes and a plus sign are dropped before
         // validation.
         String cleaned = TextUtils.digitsOnly(this.phoneField.getString());
         if(!PhoneValidator.isValidPhone(cleaned)) {
            // An invalid number shows alert 434 and then comes back to this form, which is passed
            // as the next displayable.
            Display.getDisplay(AppCore.getInstance().midlet).setCurrent(ActionHandler.buildAlert(434), displayModel);
         } else {
            this.phoneNumber = cleaned;
            new PriorityThread(this, "Invite sms");
         }
      } else {
         // Any other command lands here: cancel on this form, and also the back and blank OK
         // commands of the wait form, which share this listener.
         this.returnToMain();
      }
   }

   public final void run() {
      TrackingKey key = this.tracker.startEvent(AppCore.USER_ACTION_STAT);

      try {
         // This first call creates statusItem; without it the setText below would meet a null
         // field.
         this.buildWaitForm();
         AppCore app = AppCore.getInstance();
         this.statusItem.setText(app.getString(436));
         Display.getDisplay(AppCore.getInstance().midlet).setCurrent(this.buildWaitForm());
         boolean demo = AppCore.isDemoVersion();
         if(!demo) {
            // Demo builds skip the SMS but still log success and still report to the server, with
            // the demo flag set.
            ConfigValues.sendSms(this.phoneNumber, this.inviteText);
         }

         this.tracker.logEvent(key, "invite-yes");
         this.statusItem.setText(app.getString(437));
         Object[] req = new Object[]{this.phoneNumber, new Boolean(demo)};

         try {
            // Type 99 carries the number and the demo flag. If it fails, the method returns
            // quietly, leaving the wait form up without logging invite-no.
            AppCore.getInstance().network.sendMessage(new Long(99L), req);
         } catch (Exception e) {
            return;
         }
      } catch (Throwable e) {
         // Reached when building the form or sending the SMS throws: logs invite-no, clears the
         // status and goes home.
         this.tracker.logEvent(key, "invite-no");
         this.statusItem.setText(" ");
         this.returnToMain();
      }

   }

   /**
    * Builds the wait form once and caches it; later calls return the same form. Layout 3 is
    * Item.LAYOUT_CENTER.
    */
   private Form buildWaitForm() {
      if(this.waitForm == null) {
         if(this.statusItem == null) {
            this.statusItem = new StringItem("", "");
            this.statusItem.setLayout(3);
         }

         this.waitForm = new Form("", new Item[]{this.statusItem});
         if(this.backCommand == null) {
            String backLabel = AppCore.getInstance().getString(374);
            this.backCommand = new Command(backLabel, 2, 1);
         }

         this.waitForm.addCommand(this.backCommand);
         if(this.okCommand == null) {
            // A blank-labelled OK command; like back, it reaches commandAction and so returns
            // home.
            this.okCommand = new Command(" ", 4, 1);
         }

         this.waitForm.addCommand(this.okCommand);
         this.waitForm.setCommandListener(this);
      }

      return this.waitForm;
   }

   private void returnToMain() {
      // Closes the page-visit event with invite-single, then attaches the platform to the MIDlet
      // and shows its home screen.
      this.tracker.logEvent(this.trackHandle, "invite-single");
      Platform.attach(AppCore.getInstance().midlet);
      Platform.current().showHome();
   }

   private final Dispatcher tracker = AppCore.getInstance().network.getTracker();
   private TrackingKey trackHandle;
   private Command sendCommand;
   private Command cancelCommand;
   private TextField phoneField;
   private final String inviteText;
   private Form waitForm;
   private StringItem statusItem;
   private Command okCommand;
   private Command backCommand;
   private String phoneNumber;
}
