/**
 * Login form with a prefix picker, phone entry, password and autologon checkbox. Submit sends
 * through Messenger.sendLogin, and the reply arrives in onResponse.
 */
final class LoginScreen extends PhoneLoginScreen implements RequestSink, ResultListener2
{
	/**
	 * Supplies the content width for form rows and the tracker used in onResponse, and is passed
	 * on to ExitScreen.
	 */
	private final WelcomeScreen owner;

	private Button linkButton;
	private TextArea passwordField;
	private Panel loginItem;
	private Panel menuContainer;
	private CheckBox autologonCheck;
	private Button submitButton;

	/**
	 * Stops reentry while the submit branch runs. It is cleared at the end of that branch whether
	 * or not a request was sent.
	 */
	private boolean busy;

	LoginScreen(WelcomeScreen owner)
	{
		super(owner, new Panel(new BoxLayout(2)));
		this.owner = owner;
		this.busy = false;

		// Set before onShow so onShow can pass it to the form row and to buildScreen.
		this.listener = new ComboPicker("", (byte) 0);
	}

	public final int getFocusIndex()
	{
		return 74;
	}

	public final Component getChildLayer()
	{
		// Focus goes to the first missing step: this.screen when no phone is saved, the password
		// row when only the phone is saved, and the submit bar when both are saved.
		String phone = Preferences.getInstance().get("login.", "phone");
		String password = Preferences.getInstance().get("login.", "password");
		if (phone != null)
		{
			if (password != null)
				return this.menuContainer;
			return this.loginItem;
		}
		return this.screen;
	}

	public final void onShow()
	{
		AppCore localAppCore = AppCore.getInstance();
		SessionStorage localPreferences = Preferences.getInstance();
		Object localObject1 = new ScrollingLabel(localAppCore.getString(75));
		((Component) localObject1).setStyleClass("Text");
		((Component) localObject1).setStyle(new Style(Strings.textStyle));
		((Component) localObject1).getStyle().setFont(FontRegistry.getFont(3));
		this.container.add((Component)localObject1);
		localObject1 = ActionHandler.buildTextItem(localAppCore.getString(76));
		this.container.add((Component)localObject1);

		localObject1 = ActionHandler.buildFormRowWidth(localAppCore.getString(339), this.listener, true, WelcomeScreen.getContentWidth(this.owner));

		this.container.add((Component)localObject1);
		localObject1 = buildScreen(this.listener, false, false);
		this.container.add((Component)localObject1);
		this.phoneInput.setListener(this);
		this.passwordField = ActionHandler.buildTextField();
		this.passwordField.setTag(localAppCore.getString(77));
		this.passwordField.setMaxLength(PhoneValidator.maxLength(1));
		this.passwordField.setMinLength(PhoneValidator.minLength(1));
		this.passwordField.setConstraints(327682);
		this.passwordField.setListener(this);
		this.loginItem = ActionHandler.buildFormRowWidth(localAppCore.getString(77), this.passwordField, true, WelcomeScreen.getContentWidth(this.owner));

		this.container.add(this.loginItem);
		// Autologon defaults to on the first time, and the checkbox shows the stored value.
		if (localPreferences.get("user.", "autologon") == null)
		{
			localPreferences.put("user.", "autologon", "yes");
		}
		this.autologonCheck = new CheckBox(localAppCore.getString(78));
		this.autologonCheck.setChecked("yes".equals(localPreferences.get("user.", "autologon")));
		localObject1 = ActionHandler.buildFormRowSingle(this.autologonCheck, false);
		this.container.add((Component)localObject1);
		// The submit bar, kept as menuContainer so getChildLayer can focus it.
		Object localObject2 = this.menuContainer = new Panel(new FlowLayout());

		((Panel)localObject2).setStretched(true);

		((Panel)localObject2).setStyleClass("MultiLineFormButtonContainer");
		((Panel)localObject2).setStyle(Strings.buttonBarStyle);
		((Panel)localObject2).setFocusedStyle(Strings.buttonBarFocusedStyle);
		((Panel)localObject2).setPressedStyle(Strings.buttonBarPressedStyle);

		this.submitButton = ActionHandler.createButton(localAppCore.getString(80));
		this.submitButton.setStretched(true);
		((Panel)localObject2).add(this.submitButton);
		((Panel)localObject2).setFocusedChild(this.submitButton);
		this.container.add((Component)localObject2);
		this.submitButton.setListener(this);
		localObject2 = new Panel(new FlowLayout());
		((Panel)localObject2).setStyleClass("MultiLineFormButtonContainer");
		((Panel)localObject2).setStyle(new Style(Strings.buttonBarStyle));
		((Panel)localObject2).setFocusedStyle(new Style(Strings.buttonBarFocusedStyle));
		((Panel)localObject2).setPressedStyle(new Style(Strings.buttonBarPressedStyle));
		this.linkButton = new Button(localAppCore.getString(79), (byte) 0);
		this.linkButton.setStyleClass("Link");
		this.linkButton.setStyle(new Style(Strings.linkStyle));
		this.linkButton.setFocusedStyle(new Style(Strings.linkFocusedStyle));
		this.linkButton.setPressedStyle(new Style(Strings.linkPressedStyle));
		this.linkButton.setListener(this);
		((Panel)localObject2).add(this.linkButton);
		((Panel)localObject2).setFocusedChild(this.linkButton);
		this.container.add((Component)localObject2);

		this.container.setScrollable(true);
		this.container.setCyclic(true);
		this.container.relayout();
		// Runs onPrefixSet now that the password row exists, filling it from the picker's current
		// text.
		onPrefixSet(this.listener.getSelectedText());
	}

	protected final void onPrefixSet(String prefix)
	{
		String password = Preferences.getInstance().get("login.", "password");
		// The picker's first choice comes while onShow builds the phone row, before the password
		// row exists; onShow runs this again at its end.
		if (this.passwordField == null)
			return;

		// A non-empty prefix restores the saved password, which may be null; an empty prefix
		// clears the field.
		if (prefix.length() > 0)
			this.passwordField.setText(password);
		else
			this.passwordField.setText("");
	}

	public final void handleAction(SelectionItem item)
	{
		super.handleAction(item);
		if (item.isHandled())
			return;

		// The link button only opens ExitScreen.
		if (this.linkButton.equals(item.asItem()))
		{
			AppCore.getInstance().callback.showScreen(new ExitScreen(this.owner), false);
			return;
		}
		ActionItem action;
		// While the phone field is not filled, pressing submit or tapping inside this.screen shows
		// a message with a single action instead of submitting.
		if (!(this.phoneInput.isFilled()) && ((item.getValue().equals(this.submitButton)) || (this.screen.containsPoint(item.getRow(), item.getColumn()))))
		{
			action = new ActionItem(4, 0, this);
			ActionHandler.showScreenNoTarget(AppCore.getInstance().getString(468), new ActionItem[] { action });
			return;
		}

		if (item.getValue().equals(this.submitButton))
		{
			if (this.busy) {
				return;
			}
			this.busy = true;
			String prefix = getPrefix();
			String phone = this.phoneInput.getText();
			String password = this.passwordField.getText();
			String number = prefix.concat(phone);
			Preferences localPreferences = Preferences.getInstance();
			// On the first submit, the typed values are saved only while no phone is stored yet,
			// and before validation; empty values are skipped. Later changes are saved by
			// onResponse after a successful login.
			if (localPreferences.get("login.", "phone") == null)
			{
				if (!TextUtils.isEmpty(prefix))
					localPreferences.put("login.", "prefix", prefix);
				if (!TextUtils.isEmpty(phone))
					localPreferences.put("login.", "phone", phone);
				if (!TextUtils.isEmpty(password))
					localPreferences.put("login.", "password", password);
				localPreferences.save("login.");
			}
			// Both fields must pass validation, otherwise nothing is sent.
			if ((PhoneValidator.validate(0, this.phoneInput)) && (PhoneValidator.validate(1, this.passwordField)))
			{
				Messenger.sendLogin(number, password, this);
			}

			this.busy = false;
		}
	}

	public final void showCallerInfo(PhoneField region, String prefix, String phone)
	{
		this.listener.setSelected(region);

		// The prefix is shown with a leading plus sign.
		this.titleLabel.setText("+".concat(prefix));
		this.phoneInput.setText(phone);
	}

	public final void onResponse(Long id, Object[] args)
	{
		// args[0] is the success flag; a value that is not a Boolean there throws
		// ClassCastException.
		if (((Boolean)args[0]).booleanValue())
		{
			String prefix = getPrefix();
			String phone = this.phoneInput.getText();
			String password = this.passwordField.getText();
			boolean autologon = this.autologonCheck.isChecked();
			Preferences localPreferences = Preferences.getInstance();

			// Read before the put below, so it holds the value stored before this login.
			boolean wasAutologon = "yes".equals(Preferences.getInstance().get("user.", "autologon"));

			localPreferences.put("user.", "autologon", autologon ? "yes" : "no");
			// Each login value is written only when it differs from the stored one.
			if (!(prefix.equals(localPreferences.get("login.", "prefix"))))
				localPreferences.put("login.", "prefix", prefix);
			if (!(phone.equals(localPreferences.get("login.", "phone"))))
				localPreferences.put("login.", "phone", phone);
			if (!(password.equals(localPreferences.get("login.", "password"))))
				localPreferences.put("login.", "password", password);

			if (autologon != wasAutologon)
				localPreferences.put("user.", "autologon", autologon ? "yes" : "no");

			TrackingKey localTrackingKey = WelcomeScreen.getTracker(this.owner).startEvent(AppCore.SESSION_INFO_STAT);
			// A failed save shows a message and reports failure under welcome.login-to-rms; a
			// successful save reports success under the same key.
			if (!localPreferences.save("login."))
			{
				ActionHandler.showMessage(AppCore.getInstance().getString(478));
				WelcomeScreen.getTracker(this.owner).reportFailure(localTrackingKey, "welcome".concat(".").concat("login-to-rms"));
			}
			else
			{
				WelcomeScreen.getTracker(this.owner).reportSuccess(localTrackingKey, "welcome".concat(".").concat("login-to-rms"));
			}
		}
		else
		{
			ActionHandler.showMessage(AppCore.getInstance().getString(87));
		}
	}

	public final void onComplete()
	{
	}

	public final void onResult(TextArea field)
	{
		// Only the password field triggers PhoneValidator.show; the phone field and any other
		// field leave i at 0.
		int i = 0;
		if (field == this.passwordField)
			i = 1;
		if (field == this.phoneInput)
			i = 0;
		if (i != 0)
			PhoneValidator.show(field);
	}
}
