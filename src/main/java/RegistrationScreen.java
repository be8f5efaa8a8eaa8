/*
 * Builds the registration form and drives one registration request at a time. onShow must run
 * before anything else, because it creates every field and the submit button that submit,
 * getChildLayer and handleAction read. handleAction hands a press of the submit button to submit,
 * which checks the fields in a fixed order, opens a wait dialog and sends the request with this
 * screen as the callback. A reply arrives in onResponse, a failure in update and a missing reply
 * in onComplete, and all three end in answer. waitDialog and answerKey carry the state between the
 * send and the reply.
 */
import java.util.Vector;

/**
 * Registration tab of the welcome screen: nickname, gender, age, city and phone (prefix picker and
 * number). Submit checks the fields, then sends command 6
 * [String[]{nick, phone with prefix, city, microedition.platform}, Long age, Boolean male];
 * the reply [Long status] is 0 registered, 1 already exists, 2 wrong phone, anything else an
 * error. On success the preference user.registered is "yes", the phone is saved for the login
 * and the login tab opens filled with it. Checks and answers are counted on the registration
 * statistics under the keys WelcomeScreen hands out.
 */
final class RegistrationScreen extends PhoneLoginScreen implements Cancellable2 {
	/**
	 * Inclusive bounds of the age check in submit. parseAge returns -1 for text that is not a
	 * number, which falls below MIN_AGE, so one check covers both cases: "13" fails, "14" and
	 * "120" pass, "121" fails.
	 */
	private static final int MIN_AGE = 14;
	private static final int MAX_AGE = 120;

	/**
	 * Supplies the content width, the statistics tracker and child 1, the tab that registered
	 * switches to.
	 */
	private final WelcomeScreen owner;
	private TextArea nickField;
	private ComboBox genderChoice;
	private TextArea ageField;
	private TextArea cityField;
	private Button submitButton;
	private Panel nickRow;
	/**
	 * Wait notice of the request in flight. While it is open, submit returns at once, so a second
	 * press does not send a second request.
	 */
	private DialogScreen waitDialog;
	/**
	 * Event for the server's reply, started only after every check has passed; answer reports
	 * success or failure on it.
	 */
	private TrackingKey answerKey;

	RegistrationScreen(final WelcomeScreen owner) {
		super(owner, "registration", new Panel(new BoxLayout(2)));
		this.owner = owner;
		// listener is the inherited field used as the phone prefix picker: onShow puts it in a
		// form row and passes it to buildScreen, and registered hands its current item to the
		// login tab.
		this.listener = new ComboPicker("", (byte) 0);
	}

	public final int getFocusIndex() {
		return 64;
	}

	public final Component getChildLayer() {
		return nickRow;
	}

	public final void onShow() {
		final AppCore core = AppCore.getInstance();
		final int width = WelcomeScreen.getContentWidth(owner);
		container.add(ActionHandler.buildTextItem(core.getString(65)));

		nickField = ActionHandler.buildTextField();
		nickField.setTag(core.getString(38));
		// Uses the limit of PhoneValidator kind 2, the same kind submit validates the nickname
		// with, so the field and the check agree.
		nickField.setMaxLength(PhoneValidator.maxLength(2));
		nickRow = ActionHandler.buildFormRowWidth(core.getString(38), nickField, true, width);
		container.add(nickRow);

		final Vector genders = new Vector();
		genders.addElement(core.getString(41));
		genders.addElement(core.getString(42));
		// Index 0 holds string 41 and index 1 string 42. submit sends Boolean true when index 0 is
		// selected and treats a negative index as no choice.
		genderChoice = new ComboBox(core.getString(34), core.getString(32), genders);
		container.add(ActionHandler.buildFormRowWidth(core.getString(302), genderChoice, false, width));

		ageField = ActionHandler.buildTextField();
		ageField.setTag(core.getString(279));
		ageField.setMaxLength(3);
		// TextField.NUMERIC
		ageField.setConstraints(2);
		container.add(ActionHandler.buildFormRowWidth(core.getString(279), ageField, true, width));

		cityField = ActionHandler.buildTextField();
		cityField.setTag(core.getString(272));
		container.add(ActionHandler.buildFormRowWidth(core.getString(272), cityField, false, width));

		container.add(ActionHandler.buildFormRowWidth(core.getString(339), listener, true, width));
		container.add(buildScreen(listener, false, true));

		final Panel buttons = new Panel(new FlowLayout());
		buttons.setStretched(true);
		buttons.setStyleClass("MultiLineFormButtonContainer");
		buttons.setStyle(Strings.buttonBarStyle);
		buttons.setFocusedStyle(Strings.buttonBarFocusedStyle);
		buttons.setPressedStyle(Strings.buttonBarPressedStyle);
		submitButton = ActionHandler.createButton(core.getString(66));
		submitButton.setStretched(true);
		submitButton.setListener(this);
		buttons.add(submitButton);
		buttons.setFocusedChild(submitButton);
		container.add(buttons);

		container.setScrollable(true);
		container.setCyclic(true);
		container.relayout();
	}

	public final void handleAction(final SelectionItem item) {
		// The inherited handler runs first, and an item it marks handled is not looked at again
		// here.
		super.handleAction(item);
		if (item.isHandled()) {
			return;
		}
		// submitButton stays null until onShow, so an earlier action is ignored instead of
		// failing.
		if (submitButton != null && submitButton.equals(item.getValue())) {
			submit();
		}
	}

	/**
	 * The first field that fails its check is reported and nothing is sent.
	 */
	private void submit() {
		if (waitDialog != null && !waitDialog.isClosed()) {
			return;
		}
		final AppCore core = AppCore.getInstance();
		final Dispatcher tracker = WelcomeScreen.getTracker(owner);
		// One event per attempt. It ends in failure at the first failed check, or in success when
		// all of them pass.
		final TrackingKey key = tracker.startEvent(AppCore.REGISTRATION_STAT);
		String failed = null;
		int label = 0;
		final int age = parseAge(ageField.getText());
		// Checks run in the order nick, gender, age, city, phone and stop at the first failure.
		// label is the string id of that field's caption, so the message names the field. With a
		// valid nick, a gender chosen and age "abc", parseAge gives -1 and the age branch sets
		// validationAgeKey and 279.
		if (!PhoneValidator.validate(2, nickField)) {
			failed = WelcomeScreen.validationNickKey();
			label = 38;
		} else if (genderChoice.getSelectedIndex() < 0) {
			failed = WelcomeScreen.validationGenderKey();
			label = 302;
		} else if (age < MIN_AGE || age > MAX_AGE) {
			failed = WelcomeScreen.validationAgeKey();
			label = 279;
		} else if (TextUtils.isBlank(cityField.getText())) {
			failed = WelcomeScreen.validationCityKey();
			label = 272;
		} else if (!PhoneValidator.validate(0, phoneInput)) {
			failed = WelcomeScreen.validationPhoneKey();
			label = 39;
		}
		if (failed != null) {
			tracker.reportFailure(key, "registration".concat(".").concat(failed));
			ActionHandler.showMessage(core.getString(label));
			return;
		}
		tracker.reportSuccess(key, "registration".concat(".").concat(WelcomeScreen.validationSuccessKey()));

		// Shown before sending, so that answer finds a dialog to close even when the send itself
		// throws.
		waitDialog = ActionHandler.buildDialog(core.getString(67), null);
		ActionHandler.presentScreen(waitDialog, false);
		answerKey = tracker.startEvent(AppCore.REGISTRATION_STAT);
		try {
			final Long code = new Long(6L);
			core.network.sendMessageWithCallback(code, new Object[] {
					new String[] { nickField.getText(), getPrefix().concat(phoneInput.getText()), cityField.getText(),
							TextUtils.getPropertyOr("microedition.platform", "") },
					new Long(age), new Boolean(genderChoice.getSelectedIndex() == 0) }, this);
		} catch (Exception ex) {
			// A send that throws is handled like an error reply: the dialog closes and string 71
			// is shown.
			ex.printStackTrace();
			answer(WelcomeScreen.answerErrorKey(), 71);
		}
	}

	/**
	 * The age typed, or -1 when it is not a number.
	 */
	private static int parseAge(final String text) {
		try {
			// Surrounding spaces are ignored; null or non-numeric text lands in the catch.
			return Integer.parseInt(text.trim());
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Closes the wait notice, counts the answer and shows its text.
	 */
	private void answer(final String answer, final int textId) {
		if (waitDialog != null) {
			waitDialog.close();
		}
		final Dispatcher tracker = WelcomeScreen.getTracker(owner);
		final String label = "registration".concat(".").concat(answer);
		// Only the success key counts as a success; exist, wrong phone, error and timeout are all
		// reported as failures.
		if (answer.equals(WelcomeScreen.answerSuccessKey())) {
			tracker.reportSuccess(answerKey, label);
		} else {
			tracker.reportFailure(answerKey, label);
		}
		ActionHandler.showMessage(AppCore.getInstance().getString(textId));
	}

	public final void onResponse(final Long code, final Object[] args) {
		final int status = (int) ((Long) args[0]).longValue();
		switch (status) {
		case 0:
			// registered runs before answer, so the preferences are saved and the login tab is
			// open before the success message appears.
			registered();
			answer(WelcomeScreen.answerSuccessKey(), 68);
			break;
		case 1:
			answer(WelcomeScreen.answerExistKey(), 69);
			break;
		case 2:
			answer(WelcomeScreen.answerWrongPhoneKey(), 70);
			break;
		default:
			answer(WelcomeScreen.answerErrorKey(), 71);
			break;
		}
	}

	/**
	 * Reported as an error whatever the code is.
	 */
	public final void update(final long code) {
		answer(WelcomeScreen.answerErrorKey(), 71);
	}

	public final void onComplete() {
		answer(WelcomeScreen.answerTimeoutKey(), 72);
	}

	/**
	 * Marks the registration for the first login and hands the phone to the login tab.
	 */
	private void registered() {
		final String prefix = getPrefix();
		final String number = phoneInput.getText();
		final Preferences preferences = Preferences.getInstance();
		// Each group is saved right after its values are put, so user. and login. are written
		// separately.
		preferences.put("user.", "registered", "yes");
		preferences.save("user.");
		preferences.put("login.", "prefix", prefix);
		preferences.put("login.", "phone", number);
		preferences.save("login.");
		// Child 1 is filled only if it is a LoginScreen, but the switch to tab 1 happens either
		// way.
		final BaseComponent login = owner.getChild(1);
		if (login instanceof LoginScreen) {
			((LoginScreen) login).showCallerInfo(listener.getCurrentItem(), prefix, number);
		}
		owner.switchTo(1);
	}
}
