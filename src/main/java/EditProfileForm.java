/*
 * Edits the current chat profile in a scrollable form. When shown, the form adds a title and an
 * empty form panel. If the profile's city id is -1, it shows a cancellable loading dialog and
 * sends request 31. The handler for that request gets the profile, a one-element flag array and
 * the dialog. Otherwise the fields are built at once. Profile updates on channel 17 rebuild the
 * fields and close the loading dialog. Save validates three fields, sends request 32 and shows a
 * saving dialog. A true response writes the edited values back into the profile and notifies
 * channel 17. A false response, onComplete and update each show the same error screen.
 */
import java.util.Vector;

public final class EditProfileForm extends BaseComponent implements EventHandler, FormListener, Callback, KeyHandler, Cancellable, Cancellable2 {

	private TextArea nicknameField;
	private TextArea firstNameField;
	private TextArea lastNameField;
	private ComboBox sexChoice;
	private TextArea statusField;
	private TextEditorItem aboutField;
	private TextEditorItem interestsField;
	private DateFieldForm birthDateField;
	private ComboBox cityChoice;
	
	private ActionItem saveCommand;

	/**
	 * Sex chosen at send time, kept so onResponse applies the value that was sent even if the
	 * combo box changes while the request is pending.
	 */
	private boolean male;
	/**
	 * City id resolved from the selected city name at send time, stored for the same reason as
	 * male.
	 */
	private int cityId;
	private DialogScreen savingDialog;
	private DialogScreen loadingDialog;
	private Panel form;
	private ActionItem cancelCommand;
	/**
	 * One-element array passed to request 31's handler. Because both sides hold the same array,
	 * setting the cell to false in onHide is visible to that handler.
	 */
	private boolean[] cancelFlag;
	
	public EditProfileForm() {
		// The form content is a BorderLayout panel: the title goes North and the field panel goes
		// Center in onShow.
		super("edit-profile", new Panel(new BorderLayout()), false);
	}

	public final void onShow() {
		container.place("North", ActionHandler.buildPageTitle(120, null));
		container.place("Center", form = new Panel(new BoxLayout(2)));
		
		final Profile p = DeviceRegistry.getInstance().getCurrentChat();
		// A city id of -1 marks a profile that is not fully loaded yet. In that case the fields
		// are built later, from onDataChanged.
		if (p.getCityId() == -1) {
			cancelCommand = new ActionItem(7, 1, this);
			loadingDialog = ActionHandler.buildDialog(AppCore.getInstance().getString(316), 
					new ActionItem[] { cancelCommand });
			ActionHandler.presentScreen(loadingDialog, false);
			
			try {
				// The flag starts true and is cleared only by onHide.
				cancelFlag = new boolean[] { true };
				AppCore.getInstance().network.send(new Long(31L), new Object[] { p.id }, new CommandHandler(new Long(31L),
						new Object[] { p, cancelFlag, loadingDialog }));
				
			} catch (Exception err) {
				err.printStackTrace();				
			} 
		} else {
			populateFields();
		}
	}
	
	public final void onHide() {
		super.onHide();
		// Null when the profile was already complete on show, because no request was sent then.
		if (cancelFlag != null) {
			cancelFlag[0] = false;
		}
	}
	
	protected final KeyHandler createHandle() {
		return this;
	}
	
	protected final int[] createChannels() {
		// Subscribes only to channel 17, the one onDataChanged handles and onResponse notifies.
		return new int[] { 17 };
	}

	public final void onIndexedChange(int indexedProperty, int index, int range, Object value) {
	}
	
	public final void onDataChanged(int id, Object value) {
		switch (id) {
			case 17: {
				final Profile updated = (Profile) value;
				final Profile p = DeviceRegistry.getInstance().getCurrentChat();
				
				// Ignores updates for any profile other than the one being edited.
				if (p.equals(updated)) {
					// Old rows are removed first so that populateFields does not append a second
					// copy of every field.
					form.removeAll();
					populateFields();
					// An update that still has city id -1 rebuilds the rows but leaves the layout
					// and the loading dialog as they are.
					if (updated.getCityId() != -1) {
						container.revalidate();
						// No loading dialog when the profile was complete at the start.
						if (loadingDialog != null) {
							loadingDialog.close();
						}
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Builds the rows in a fixed order from the current profile. Each text field's maximum length
	 * comes from PhoneValidator.maxLength with a per-field code. Nickname uses code 2 and status
	 * uses code 3, the same codes passed to PhoneValidator.validate when saving.
	 */
	private void populateFields() {
		final Profile p = DeviceRegistry.getInstance().getCurrentChat();
		
		form.setScrollable(true);		
		
		nicknameField = ActionHandler.buildTextField();
		nicknameField.setTag(AppCore.getInstance().getString(38));
		nicknameField.setText(p.getNickname());
		nicknameField.setMaxLength(PhoneValidator.maxLength(2));
		form.append(ActionHandler.buildFormRow(AppCore.getInstance().getString(38), nicknameField, false));
		
		firstNameField = ActionHandler.buildTextField();
		firstNameField.setTag(AppCore.getInstance().getString(300));
		firstNameField.setText(p.getFirstName());
		firstNameField.setMaxLength(PhoneValidator.maxLength(5));
		form.append(ActionHandler.buildFormRow(AppCore.getInstance().getString(300), firstNameField, true));
		
		lastNameField = ActionHandler.buildTextField();
		lastNameField.setTag(AppCore.getInstance().getString(301));
		lastNameField.setText(p.getLastName());
		lastNameField.setMaxLength(PhoneValidator.maxLength(6));
		form.append(ActionHandler.buildFormRow(AppCore.getInstance().getString(301), lastNameField, false));
		
		final Vector sexList = new Vector();
		sexList.addElement(AppCore.getInstance().getString(41));
		sexList.addElement(AppCore.getInstance().getString(42));
		sexChoice = new ComboBox(AppCore.getInstance().getString(34), 
				AppCore.getInstance().getString(32),
				sexList);
		form.append(ActionHandler.buildFormRow(AppCore.getInstance().getString(302), sexChoice, true));
		
		birthDateField = new DateFieldForm(p.getDateParts());
		
		form.append(ActionHandler.buildFormRow(AppCore.getInstance().getString(36), birthDateField, false));
		
		// The city list depends on the profile's sex. The stored city is found by name, so a name
		// missing from the list makes indexOf return -1.
		final Vector citiesList = Profile.cityList(p.isMale());
		cityChoice = new ComboBox(AppCore.getInstance().getString(303), 
				AppCore.getInstance().getString(32),
				citiesList);
		if (p.getCityId() != -1) {
			cityChoice.setSelectedIndex(citiesList.indexOf(Profile.cityName(p.getCityId())));
		}
		form.append(ActionHandler.buildFormRow(AppCore.getInstance().getString(303), cityChoice, true));
		// Index 0 is male and 1 is female. The same mapping is read back when saving and in
		// selectionChanged.
		sexChoice.setSelectedIndex(p.isMale() ? 0 : 1);
		// The listener is attached only after the initial sex selection is set.
		sexChoice.setChangeListener(this);
		
		statusField = ActionHandler.buildTextField();
		statusField.setTag(AppCore.getInstance().getString(35));
		statusField.setText(p.getStatusText());
		statusField.setMaxLength(PhoneValidator.maxLength(3));
		form.append(ActionHandler.buildFormRow(AppCore.getInstance().getString(35), statusField, false));
		
		// Long texts are edited in separate editor boxes. Their accept action calls onSubmit on
		// this form, which copies the text into the matching item.
		final TextEditorBox aboutEditor = new TextEditorBox(AppCore.getInstance().getString(304),
				p.getAbout(), PhoneValidator.maxLength(7));
		aboutEditor.setAcceptLabel(AppCore.getInstance().getString(4));
		aboutEditor.setCallback(this);
		aboutEditor.enableSmiles();
		aboutEditor.enableClear();
		aboutField = new TextEditorItem(aboutEditor);
		aboutField.setText(p.getAbout());
		aboutField.setConstraints(1);
		aboutField.setMultiline();
		aboutField.setMaxLength(PhoneValidator.maxLength(7));
		aboutField.updateLayout();
		form.append(ActionHandler.buildFormRow(AppCore.getInstance().getString(304), aboutField, true));
		
		final TextEditorBox itrEditor = new TextEditorBox(AppCore.getInstance().getString(305),
				p.getInterests(), PhoneValidator.maxLength(4));
		itrEditor.setAcceptLabel(AppCore.getInstance().getString(4));
		itrEditor.setCallback(this);
		itrEditor.enableSmiles();
		itrEditor.enableClear();
		interestsField = new TextEditorItem(itrEditor);
		interestsField.setText(p.getInterests());
		interestsField.setMultiline();
		interestsField.setMaxLength(PhoneValidator.maxLength(4));
		interestsField.updateLayout();
		interestsField.setConstraints(1);
		
		form.append(ActionHandler.buildFormRow(AppCore.getInstance().getString(305), interestsField, false));
	}
	
	public final void onSubmit(TextEditorBox textBox, String value) {
		// The two editors are told apart by comparing against each item's own editor.
		if (textBox.equals(aboutField.getEditor())) {
			aboutField.setText(value);
		}
		if (textBox.equals(interestsField.getEditor())) {
			interestsField.setText(value);
		}
	}
	
	protected final int getFocusIndex() {
		return 120;
	}
	
	public final Component getChildLayer() {
		// Null while the profile is still loading: the fields are built when it arrives.
		return nicknameField == null ? null : nicknameField.getParent();
	}

	//--- EVENTHANDLER ---------------------------------------------------------

	public final ActionItem[] getCommands() {
		// Both commands are created anew on each call. onCommand compares by identity, so only the
		// latest instances are recognised.
		saveCommand = new ActionItem(21, 0, 1, this, (byte) 0);
		cancelCommand = new ActionItem(7, 1, this);
		return new ActionItem[] { saveCommand, cancelCommand };
	}

	public final void handleAction(SelectionItem selectionItem) {
		// A selection whose column is positive and less than the bottom edge of the nickname field
		// resets the scroll. Any other selection gets the default handling.
		if (selectionItem.getColumn() > 0 
				&& selectionItem.getColumn() < nicknameField.getY() + nicknameField.getTotalHeight()) {
			resetScroll();
		} else {
			super.handleAction(selectionItem);
		} 
	}
	
	public final void onCommand(SelectionItem source, ActionItem command) {
		if (command == cancelCommand) {
			// Null unless the profile was loading when the form was shown.
			if (loadingDialog != null) {
				loadingDialog.close();
			}
			restart();
			
			AppCore.getInstance().callback.goBack(1);
			
		} else {
			final Profile p = DeviceRegistry.getInstance().getCurrentChat();
			
			// Save is ignored while the profile is loading, because the fields are only built once
			// it arrives.
			if (p.getCityId() == -1) {
				return;
			}
			// The checks short-circuit, so the first failing field stops the rest from being
			// validated.
			if (PhoneValidator.validate(2, nicknameField) && 
					PhoneValidator.validate(11, birthDateField) && 
					PhoneValidator.validate(3, statusField)) {
				// The saving dialog has no commands, so it can only be closed by the response
				// callbacks or by the catch block.
				savingDialog = ActionHandler.buildDialog(AppCore.getInstance().getString(306), null);
				
				try {
					// Sex and city are kept in fields, so onResponse applies the values that
					// were sent.
					male = sexChoice.getSelectedIndex() == 0;
					cityId = Profile.cityIdOf((String)cityChoice.getSelectedValue());
					final int[] v = birthDateField.getDateValue();
					// Payload order: the numbers are the three date parts, then the city. The
					// strings are nickname, first name, last name, status, two empty strings, about and
					// interests. The sex flag comes last. This order must match what the receiver
					// reads.
					AppCore.getInstance().network.send(new Long(32L), new Object[] { 
						new Long[] { new Long(v[0]), new Long(v[1]), new Long(v[2]), new Long(cityId) }, 
						new String[] { nicknameField.getText(), firstNameField.getText(), 
						lastNameField.getText(), 
						statusField.getText(), new String(), new String(), aboutField.getText(), interestsField.getText() }, new Boolean(male) }, this);
					// The dialog is presented only after send returns without throwing.
					ActionHandler.presentScreen(savingDialog, false);
				} catch (Throwable error) {
					// A send failure closes the dialog and shows the same error as a failed
					// response.
					savingDialog.close();
					error.printStackTrace();
					showSaveError();
				}
			}
		}
	}
	
	public final void onComplete() {
		// Treats completion without a response as a failed save.
		savingDialog.close();
		showSaveError();
	}

	public final void onResponse(Long requestId, Object[] values) {
		savingDialog.close();
		// The first response value is the server's success flag, as a Boolean.
		final boolean succeeded = ((Boolean)values[0]).booleanValue();
		if (succeeded) {
			// Navigation back happens first. The profile is then updated from the still-existing
			// fields and broadcast on channel 17.
			AppCore.getInstance().callback.goBack(1);
			
			final Profile p = DeviceRegistry.getInstance().getCurrentChat();
			p.setNickname(nicknameField.getText());
			p.setFirstName(firstNameField.getText());
			p.setLastName(lastNameField.getText());
			p.setStatusText(statusField.getText());
			p.setAbout(aboutField.getText());
			p.setInterests(interestsField.getText());
			p.setMale(male);
			final int[] v = birthDateField.getDateValue();
			
			p.setDateParts(v);
			// Age is recomputed from the saved date parts so that it stays consistent with the
			// birth date.
			p.setAge(ConfigValues.computeAge(v));
			p.setCityId(cityId);
				
			DeviceRegistry.getInstance().notifyItem(17, p);
			
		} else {
			savingDialog.close();
			showSaveError();
		}
	}
	
	public final void update(long commandId) {
		savingDialog.close();
		showSaveError();
	}

	//--- UTILITY --------------------------------------------------------------
	
	private static void showSaveError() {
		// The error screen carries only an OK command and no target.
		ActionHandler.showScreenNoTarget(AppCore.getInstance().getString(307), 
				new ActionItem[] { ActionFactory.okCommand() });
	}

	/**
	 * Rebuilds the city list for the newly chosen sex and keeps the previous selection by index,
	 * not by name.
	 */
	public final void selectionChanged(int parentCategoryId, int selectedCategoryId) {
		int selected = cityChoice.getSelectedIndex();
		// An index of -1 means nothing is selected, so the first city is used.
		selected = selected == -1 ? 0 : selected; 

		// Index 0 is male, matching populateFields.
		boolean m = sexChoice.getSelectedIndex() == 0;
		MixedList citiesList = new MixedList();
		Vector temp = Profile.cityList(m);
		for (int i=0; i < temp.size(); i++) {
			citiesList.add(temp.elementAt(i));
		}
		citiesList.setSelectedIndex(selected);
		cityChoice.setItems(citiesList);
		cityChoice.revalidate();
	}
}
