import java.util.Vector;

/**
 * Settings form that onShow fills with a four-way choice, checkbox toggles, a one-based slider, a
 * home option, region shortcuts, an autologon choice and the version line. Each control starts
 * from SettingsStore, RegionCatalog or Preferences, and nothing is written until onCommand saves
 * every value, flushes and goes back one screen. Moving the slider changes the volume at once
 * through NetworkInit, and onHide restores the starting value when the screen closes without
 * onCommand. handleAction shows or hides the custom region picker as its checkbox changes.
 */
public final class SettingsScreen extends BaseComponent implements Cancellable,
		ChangeListener {

	private CheckBox soundOption;
	private CheckBox vibrateOption;
	private CheckBox lightOption;
	private CheckBox keyOption;
	private CheckBox backlightOption;
	private CheckBox autoStartOption;
	private CheckBox notifyOption;

	private Panel versionRow;

	private Slider chatMenu;

	private CheckBox homeOption;
	private CheckBox regionOption;

	private SelectionGroup autologonList;
	private ComboPicker accountChooser;
	private Panel shortcutList;
	private Panel homeShortcutList;
	private SelectionGroup mainList;
	private Panel accountField;

	/**
	 * When true, getChildLayer reports focus inside the shortcut list instead of the whole
	 * container.
	 */
	private final boolean isSubScreen;

	/**
	 * Stays true until onCommand runs; onHide reads it to undo slider changes on an unsaved exit.
	 */
	private boolean firstShow = true;

	/**
	 * Slider value read in onShow, which onHide restores if the form is left without saving.
	 */
	private int selectedIndex;

	public final int getFocusIndex() {
		return 315;
	}

	public SettingsScreen() {
		this(false);
	}

	public SettingsScreen(boolean sub) {
		super("settings", new Panel(new BoxLayout(2)), false);
		this.isSubScreen = sub;
	}

	public void onShow() {
		ScrollingLabel item;
		ScrollingLabel separator;

		container.setScrollable(true);

		container.add(createHeader(319));

		// The four radio buttons share one group; the selection starts from getLimit, and
		// onCommand saves the chosen position, 0 to 3, under key 3.
		mainList = new SelectionGroup();
		RadioButton radio1, radio2, radio3, radio4;

		radio1 = new RadioButton(AppCore.getInstance().getString(
				320));
		applyLineStyle(radio1);
		mainList.addItem(radio1);
		container.add(radio1);

		radio2 = new RadioButton(
				AppCore.getInstance().getString(321));
		applyLineStyle(radio2);
		mainList.addItem(radio2);
		container.add(radio2);

		radio3 = new RadioButton(
				AppCore.getInstance().getString(322));
		applyLineStyle(radio3);
		mainList.addItem(radio3);
		container.add(radio3);

		radio4 = new RadioButton(
				AppCore.getInstance().getString(323));
		applyLineStyle(radio4);
		mainList.addItem(radio4);
		container.add(radio4);

		int limit = SettingsStore.getInstance().getLimit();
		mainList.setSelectedIndex(limit);

		container.add(createHeader(324));

		soundOption = new CheckBox(AppCore.getInstance().getString(
				325));
		applyLineStyle(soundOption);
		container.add(soundOption);
		// Each checkbox mirrors one SettingsStore flag: soundOption 4, vibrateOption 5 and
		// lightOption 6 here, then 7, 8, 9 and 2 below; onCommand writes each back to the same
		// key.
		soundOption.setChecked(SettingsStore.isEnabled(4L));

		vibrateOption = new CheckBox(AppCore.getInstance().getString(
				326));
		applyLineStyle(vibrateOption);
		container.add(vibrateOption);
		vibrateOption.setChecked(SettingsStore.isEnabled(5L));

		lightOption = new CheckBox(AppCore.getInstance().getString(
				327));
		applyLineStyle(lightOption);
		container.add(lightOption);
		lightOption.setChecked(SettingsStore.isEnabled(6L));

		container.add(createHeader(328));

		keyOption = new CheckBox(AppCore.getInstance().getString(
				329));
		applyLineStyle(keyOption);
		container.add(keyOption);
		keyOption.setChecked(SettingsStore.isEnabled(7L));

		backlightOption = new CheckBox(AppCore.getInstance().getString(
				330));
		applyLineStyle(backlightOption);
		container.add(backlightOption);
		backlightOption.setChecked(SettingsStore.isEnabled(8L));

		autoStartOption = new CheckBox(AppCore.getInstance().getString(
				331));
		applyLineStyle(autoStartOption);
		container.add(autoStartOption);
		autoStartOption.setChecked(SettingsStore.isEnabled(9L));

		notifyOption = new CheckBox(AppCore.getInstance().getString(
				332));
		applyLineStyle(notifyOption);
		container.add(notifyOption);
		notifyOption.setChecked(SettingsStore.isEnabled(2L));

		container.add(createHeader(333));

		Panel chatMenuLayout;

		chatMenuLayout = new Panel(new BorderLayout());
		chatMenuLayout.setFocusable(false);
		applyLineStyle(chatMenuLayout);

		chatMenu = new Slider();
		chatMenu.setFineIncrements();
		chatMenu.setEditable();
		// setThumbImage is called on the class, not on this slider.
		Slider.setThumbImage(Icons.getIcon(35));
		chatMenu.setOneBased();

		// Starting value comes from key 11, with 1 when it is unset.
		selectedIndex = SettingsStore.getInt(11L, 1);

		chatMenu.setShortRange();
		chatMenu.setProgress(selectedIndex);
		chatMenu.setChangeListener(this);

		// Icons 49 and 50 sit west and east of the slider with the same style in every state, and
		// the row hands its focus to the slider.
		item = new ScrollingLabel(Icons.getIcon(49));
		item.setNormalStyle(Strings.SLIDER_ARROW);
		item.setSelectedStyle(Strings.SLIDER_ARROW);
		item.setPressedStyle(Strings.SLIDER_ARROW);

		separator = new ScrollingLabel(Icons.getIcon(50));
		separator.setNormalStyle(Strings.SLIDER_ARROW);
		separator.setSelectedStyle(Strings.SLIDER_ARROW);
		separator.setPressedStyle(Strings.SLIDER_ARROW);

		chatMenuLayout.add("West", item);
		chatMenuLayout.add("East", separator);
		chatMenuLayout.add("Center", chatMenu);

		chatMenuLayout.setFocusedChild(chatMenu);
		container.add(chatMenuLayout);
		container.add(createHeader(334));

		homeOption = new CheckBox(AppCore.getInstance().getString(
				317));
		applyLineStyle(homeOption);
		container.add(homeOption);
		homeOption.setChecked(SettingsStore.isEnabled(12L));

		SettingsScreen self = this;

		container.add(self.createHeader(335));

		self.shortcutList = new Panel(new BoxLayout(2));
		self.container.add(self.shortcutList);

		CheckBox o;
		PhoneField customRegion;
		AppCore core = AppCore.getInstance();
		String homeLabel;
		String caption;

		// The common shortcut is offered only when an active region exists; its box starts checked
		// if region code 8 is set.
		if (RegionCatalog.getActiveRegion() != null) {
			caption = core.getString(317)
					.concat(TextUtils.wrapInParens(core
							.getString(339)));

			o = new CheckBox(caption);
			o.setId(SettingsScreen.REGION_LOCAL);
			o.setListener(self);
			o.setChecked(RegionCatalog.getRegionByCode(8) != null);

			applyLineStyle(o);
			self.shortcutList.add(o);
		}

		homeLabel = core.getString(317)
				.concat(TextUtils.wrapInParens(
						core.getString(336)));

		// The home shortcut is always offered and starts checked if region code 9 is set.
		o = new CheckBox(homeLabel);
		o.setId(self.REGION_USER);
		o.setListener(self);
		o.setChecked(RegionCatalog.getRegionByCode(9) != null);

		applyLineStyle(o);
		self.shortcutList.add(o);

		caption = core.getString(317)
				.concat(TextUtils.wrapInParens(
						core.getString(337)));

		o = new CheckBox(caption);
		o.setId(self.REGION_CUSTOM);
		o.setListener(self);
		// The custom box starts checked when region code 10 exists, and that region also becomes
		// the picker's starting item.
		customRegion = RegionCatalog.getRegionByCode(10);
		o.setChecked(customRegion != null);

		applyLineStyle(o);
		self.shortcutList.add(o);

		self.homeShortcutList = new Panel(new BoxLayout(2));
		self.accountChooser = new ComboPicker(core
				.getString(337), (byte) 1);
		PhoneField area;
		if (customRegion != null)
			self.accountChooser.setInitialItem(customRegion);
		else {
			// Without a saved custom region, the picker starts from the current chat's region
			// code, passed through getFirstRegion and then replaced by its first child item when
			// it has one.
			area = RegionCatalog.getInstance().getRegion(
					DeviceRegistry.getInstance().getCurrentChat()
							.getRegionCode());
			area = RegionCatalog.getInstance().getFirstRegion(area);

			if (area != null && area.items.size() > 0)
				area = (PhoneField) area.items.elementAt(0);
			self.accountChooser.setInitialItem(area);
		}

		// The picker row is built once and added to homeShortcutList only while the custom box is
		// checked; handleAction adds and removes this same row.
		self.accountField = ActionHandler.buildFormRow("",
				self.accountChooser, false);

		if (customRegion != null)
			self.homeShortcutList.add(self.accountField);

		// homeShortcutList is added after the checkboxes, so the picker shows beneath the custom
		// box.
		self.shortcutList.add(self.homeShortcutList);

		item = createHeader(341);

		self.container.add(item);

		autologonList = new SelectionGroup();
		RadioButton option1, option2;

		option1 = new RadioButton(AppCore.getInstance().getString(
				342));
		applyLineStyle(option1);
		option1.setActive(true);
		autologonList.addItem(option1);
		container.add(option1);

		option2 = new RadioButton(AppCore.getInstance().getString(
				343));
		applyLineStyle(option2);
		autologonList.addItem(option2);
		container.add(option2);

		// Index 0 is chosen only when the stored autologon value is exactly yes; any other value,
		// or none, selects 1.
		autologonList.setSelectedIndex("yes".equals(Preferences.getInstance()
				.get("user.", "autologon")) ? 0 : 1);

		String pkgVers;
		pkgVers = AppCore.getInstance().midlet.getAppProperty("MIDlet-Version");

		// The version row appears only when the MIDlet-Version property is present and not empty.
		if (pkgVers != null && pkgVers.length() > 0) {
			versionRow = new Panel();
			WrappedText version = new WrappedText();
			version.appendText(AppCore.getInstance().getString(
					471) + " " + pkgVers);

			version.getStyle().setAlignment(4);
			version.getSelectedStyle().setAlignment(4);
			version.setFocusable(true);
			versionRow.add(version);
			container.add(versionRow);
		}
	}

	/**
	 * Without a save, the volume returns to selectedIndex, undoing any value set by valueChanged
	 * while the slider moved.
	 */
	public final void onHide() {
		super.onHide();
		if (firstShow)
			NetworkInit.getInstance().setVolume(selectedIndex);
	}

	/**
	 * Applies the slider's new end value as the volume right away and plays alert 0.
	 */
	public void valueChanged(int start, int end, Object value) {

		NetworkInit.getInstance().setVolume(end);
		NetworkInit.getInstance().playAlert(0, false, true);

	}

	/**
	 * Only the custom checkbox causes work: unchecking clears homeShortcutList, checking adds the
	 * picker row back, and relayout is then run on the panel.
	 */
	public void handleAction(SelectionItem produced) {
		CheckBox o;
		if (produced.getValue() instanceof CheckBox) {
			o = (CheckBox) produced.getValue();
			if (REGION_CUSTOM.equals(o.getName())) {
				if (!o.isChecked())
					homeShortcutList.removeAll();
				else
					homeShortcutList.add(accountField);
				homeShortcutList.relayout();
			}
		}
	}

	/**
	 * Section headers get only a normal style, as they are not given focused or pressed styles.
	 */
	private static ScrollingLabel createHeader(int captionId) {
		ScrollingLabel header = new ScrollingLabel(AppCore.getInstance().getString(captionId));
		header.setNormalStyle(Strings.SECTION_HEADER);

		return header;
	}

	public final boolean isSelectable() {
		return false;
	}

	/**
	 * One command with code 21 and this screen as its target, plus the standard cancel.
	 */
	public final ActionItem[] getCommands() {
		ActionItem[] commands = new ActionItem[2];
		commands[0] = new ActionItem(21, 0, 1, this, (byte) 0);
		commands[1] = ActionFactory.createCancel();
		return commands;
	}

	/**
	 * Checkbox ids set in onShow and matched in handleAction and onCommand.
	 */
	private static final String REGION_USER = "home";
	private static final String REGION_CUSTOM = "custom";
	private static final String REGION_LOCAL = "common";

	public final void onCommand(SelectionItem source, ActionItem command) {
		// Marks the form as saved, so onHide keeps the volume set here.
		firstShow = false;

		// Save Menu Configurations
		SettingsStore.getInstance().setValue(3L,
				String.valueOf(mainList.getSelectedIndex()), true);
		// When the store is not unlimited, a running Bluetooth inquiry is stopped before the
		// device refresh; otherwise the meet list is requested only while the registry is idle.
		if (!SettingsStore.getInstance().isUnlimited()) {
			DeviceScanner scanner = DeviceScanner.getInstance();
			if (scanner.getBluetooth() != null)
				BluetoothHelper.stopInquiry();
			scanner.refreshDevices();
		} else {
			if (DeviceRegistry.getInstance().isIdle())
				Messenger.requestMeetList();
		}

		SettingsStore.getInstance().setFlag(4L,
				soundOption.isChecked());
		SettingsStore.getInstance().setFlag(5L,
				vibrateOption.isChecked());
		SettingsStore.getInstance().setFlag(6L,
				lightOption.isChecked());
		SettingsStore.getInstance().setFlag(7L,
				keyOption.isChecked());
		SettingsStore.getInstance().setFlag(8L,
				backlightOption.isChecked());
		SettingsStore.getInstance().setFlag(9L,
				autoStartOption.isChecked());
		SettingsStore.getInstance().setFlag(2L,
				notifyOption.isChecked());

		int i;
		i = chatMenu.getProgress();

		// The slider's final value becomes the volume.
		NetworkInit.getInstance().setVolume(i);

		SettingsStore.getInstance().setFlag(12L,
				homeOption.isChecked());

		// shortcutList is null only when onShow has not run.
		if (shortcutList != null) {
			SettingsScreen self = this;
			Vector altRegions = new Vector();

			// Only direct CheckBox children count, so the nested homeShortcutList panel is passed
			// over. Checked boxes add the active region, the current region or the picker's item;
			// with home and custom checked and a named pick, two regions are collected.
			for (int index = 0; index < self.shortcutList.getChildCount(); ++index) {
				Component item = self.shortcutList.getChild(index);
				if (item instanceof CheckBox) {
					CheckBox option = (CheckBox) item;
					if (option.isChecked()) {
						String identity = option.getName();
						if (identity.equals(REGION_LOCAL)) {
							PhoneField area;
							area = RegionCatalog.getActiveRegion();
							if (area != null)
								altRegions.addElement(area);
						} else if (identity.equals(REGION_USER)) {
							PhoneField area;
							area = RegionCatalog.getCurrentRegion();
							if (area != null)
								altRegions.addElement(area);
						} else if (identity.equals(REGION_CUSTOM)) {
							PhoneField area = self.accountChooser
									.getCurrentItem();
							// A custom pick with a blank name is left out.
							if (area != null
									&& !TextUtils
											.isBlank(area.name))
								altRegions.addElement(area);
						}
					}
				}
			}

			// The list is passed even when empty, as happens when no box is checked.
			RegionCatalog.getInstance().setRegions(altRegions);
		}

		Preferences.getInstance().set("user.", "autologon",
				autologonList.getSelectedIndex() == 0 ? "yes" : "no");

		// Pending settings are flushed only after every value above is set.
		SettingsStore.getInstance().flushPending();

		AppCore.getInstance().callback.goBack(1);
	}

	/**
	 * shortcutList is created in onShow, so a sub-screen needs onShow to have run first.
	 */
	public final Component getChildLayer() {
		if (isSubScreen)
			return shortcutList.getFocusedItem();
		return container.getFocusedItem();
	}

	/**
	 * Gives every form row the same style class and the same normal, focused and pressed styles.
	 */
	private static void applyLineStyle(Component c) {
		c.setStyleClass("LineFormItem");
		c.setNormalStyle(Strings.LINE_ITEM_NORMAL);
		c.setSelectedStyle(Strings.LINE_ITEM_FOCUSED);
		c.setPressedStyle(Strings.LINE_ITEM_PRESSED);
	}

}
