/**
 * A two-tab panel holding a registration screen and a login screen, both given this panel. It adds
 * one command that opens the welcome flow through ActionHandler. While not busy, it lets actions 2
 * and 5 step backward and forward through the tabs with wrap-around. The static helpers hand the
 * child screens the stats dispatcher, the content width, a text-area highlight routine and the
 * answer and validation key names.
 */
public final class WelcomeScreen extends SwitchPanel implements Cancellable {
    /**
     * Each key is its prefix joined to a suffix, so answerSuccess is answer.success.
     */
    private final static String answerSuccess = "answer.".concat("success");
    private final static String answerExist = "answer.".concat("exist");
    private final static String answerWrongPhone = "answer.".concat("wrong-phone");
    private final static String answerTimeout = "answer.".concat("timeout");
    private final static String answerError = "answer.".concat("error");
    private final static String validationSuccess = "validation.".concat("success");
    private final static String validationNick = "validation.".concat("nick");
    private final static String validationGender = "validation.".concat("gender");
    private final static String validationAge = "validation.".concat("age");
    private final static String validationCity = "validation.".concat("city");
    private final static String validationPhone = "validation.".concat("phone");
    private final int contentWidth;
    private final Dispatcher tracker;
    private ActionItem welcomeCommand;

    public WelcomeScreen() {
        super("welcome");
        tracker = AppCore.getInstance().network.getDispatcher();
        // Three fifths of the canvas width, dividing first: 240 gives 144, and 239 gives 47 times
        // 3, which is 141.
        contentWidth = Platform.getInstance().getCanvasWidth() / 5 * 3;
    }

    protected final BaseComponent[] createChildren() {
        // Array order sets each child's position: registration first, login second.
        BaseComponent[] arr = new BaseComponent[2];
        arr[0] = new RegistrationScreen(this);        
        arr[1] = new LoginScreen(this);                
        return arr;
    }

    public final ActionItem[] getCommands() {
        // A new item is made on every call. onCommand compares by identity, so only the item
        // from the latest call is recognised.
        welcomeCommand = new ActionItem(8, 1, this);
        // The parent's commands are copied in order and the welcome command goes last, so two
        // parent commands give an array of three.
        ActionItem[] arrCmd = super.getCommands();
        ActionItem[] arrNewCmd = new ActionItem[arrCmd.length + 1];
        for (int i = 0; i < arrCmd.length; i++) {
            arrNewCmd[i] = arrCmd[i];
        }
        arrNewCmd[arrCmd.length] = welcomeCommand;
        return arrNewCmd;
    }

    public final void onCommand(SelectionItem sender, ActionItem command) {
        // The parent sees every command before the identity check.
        super.onCommand(sender, command);
        if (command == welcomeCommand) {
            ActionHandler.openWelcome();
        }
    }

    public final boolean canEnter(int keyCode) {
        boolean result = false;
        if (!isBusy()) {
            int index = switcher.getSelectedIndex();
            // With two tabs, action 2 on tab 0 goes to -1 and wraps to 1, and action 5 on tab 1
            // wraps to 0. Returning true makes ScreenNavigator.onKeyPressed return when no overlay
            // is open. While busy, or for any other action, false lets the key go on.
            switch (keyCode) {                
                case 2:
                    index--;
                    if (index < 0) index = switcher.getTabCount() - 1;                    
                    result = true;
                    break;
                case 5:
                    index++;
                    if (index >= switcher.getTabCount()) index = 0;                    
                    result = true;
                    break;
            }
            if (result) switchTo(index);
        }
        return result;
    }

    static void applyHighlight(TextArea ctrl, boolean state) {
        TextArea ta = ctrl;
        // The preferred size is taken before setActive and the colour change and set back
        // afterwards, pinning it to the earlier measure.
        Size prefSize = ta.getPreferredSize(); 
        ta.setActive(state);
        // The normal and selected styles get the same colour, so focus does not change it.
        if (state) {
            ta.getStyle().setFgColor(0xFFFFFF);
            ta.getSelectedStyle().setFgColor(0xFFFFFF);
        } else {
            ta.getStyle().setFgColor(0xD2D1D0);            
            ta.getSelectedStyle().setFgColor(0xD2D1D0);            
        }
        ta.setPreferredSize(prefSize);
        ta.repaint();
    }

    static int getContentWidth(WelcomeScreen instance) {
        return instance.contentWidth;
    }

    static Dispatcher getTracker(WelcomeScreen instance) {
        return instance.tracker;
    }

    static String validationSuccessKey() {
        return validationSuccess;
    }

    static String validationPhoneKey() {
        return validationPhone;
    }

    static String validationCityKey() {
        return validationCity;
    }

    static String validationAgeKey() {
        return validationAge;
    }

    static String validationGenderKey() {
        return validationGender;
    }

    static String validationNickKey() {
        return validationNick;
    }

    static String answerSuccessKey() {
        return answerSuccess;
    }

    static String answerWrongPhoneKey() {
        return answerWrongPhone;
    }

    static String answerExistKey() {
        return answerExist;
    }

    static String answerTimeoutKey() {
        return answerTimeout;
    }

    static String answerErrorKey() {
        return answerError;
    }
}
