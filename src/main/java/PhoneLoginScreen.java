/**
 * A base for screens that take a phone number behind a country prefix. buildScreen makes this the
 * picker's listener and lays out the prompt, a '+prefix' label and the number input. It then picks
 * a prefix from the device or the saved preference and hands the matching region to the picker.
 * onSelected fills the label, restores a saved number for that prefix, sizes and limits the input,
 * and calls the onPrefixSet hook before relayout. getPrefix reads the prefix back from the label
 * without its '+'.
 */
abstract class PhoneLoginScreen extends BaseComponent implements
		SelectionListener, Cancellable {
	protected ScrollingLabel titleLabel;
	protected Panel screen;
	protected TextArea phoneInput;
	protected ComboPicker listener;
	private final WelcomeScreen layoutInfo;

	protected PhoneLoginScreen(final WelcomeScreen layoutInfo,
			final String style, final Panel panel) {
		super(style, panel, false);
		this.layoutInfo = layoutInfo;
	}

	protected PhoneLoginScreen(final WelcomeScreen layoutInfo, final Panel panel) {
		super(panel);
		this.layoutInfo = layoutInfo;
	}

	protected final Panel buildScreen(final ComboPicker picker,
			final boolean option, final boolean preferDevicePrefix) {
		picker.setListener(this);
		final ScrollingLabel scrollingLabel = new ScrollingLabel(AppCore
				.getInstance().getString(39));
		titleLabel = new ScrollingLabel();
		(phoneInput = ActionHandler.buildTextField()).setMaxLength(PhoneValidator
				.maxLength(0));
		phoneInput.setTextSize(2);
		WelcomeScreen.applyHighlight(phoneInput, false);
		final String devicePrefix = Utils.getDefaultPrefix();
		final String savedPrefix = Preferences.getInstance().get("login.",
				"prefix");
		String prefix = null;
		// With preferDevicePrefix true, the device prefix is used, else the saved one; with it
		// false, the saved prefix is used, else the device one. With device 7 and saved 380, true
		// gives 7 and false gives 380.
		if (preferDevicePrefix) {
			if (devicePrefix != null)
				prefix = devicePrefix;
		} else if (savedPrefix == null)
			prefix = devicePrefix;
		if (prefix == null)
			prefix = savedPrefix;
		final ScrollingLabel scrollingLabel2;
		(scrollingLabel2 = titleLabel).setStyleName("LabelFromPhoneContainer");
		scrollingLabel2.setNormalStyle(Strings.PREFIX_LABEL_NORMAL);
		scrollingLabel2.setFocusedStyle(Strings.PREFIX_LABEL_FOCUSED);
		scrollingLabel2.setSelectedStyle(Strings.PREFIX_LABEL_SELECTED);
		final Panel panel = new Panel(new BorderLayout());
		panel.add("Center", scrollingLabel2);
		final TextMetrics font = FontRegistry.getFont(0);
		final Style style;
		(style = new Style(Strings.PHONE_INPUT_NORMAL)).setFont(font);
		final Style style2;
		(style2 = new Style(Strings.PHONE_INPUT_FOCUSED)).setFont(font);
		final Style style3;
		(style3 = new Style(Strings.PHONE_INPUT_SELECTED)).setFont(font);
		final Style style4;
		(style4 = new Style(Strings.PHONE_INPUT_DISABLED)).setFont(font);
		final TextArea textArea;
		(textArea = phoneInput).setNormalStyle(style);
		textArea.setFocusedStyle(style2);
		textArea.setSelectedStyle(style3);
		textArea.setDisabledStyle(style4);
		final Panel panel2;
		(panel2 = new Panel(new BorderLayout())).add("Center",
				textArea);
		final Panel panel3;
		(panel3 = new Panel(new BorderLayout())).add("West", panel);
		panel3.add("East", panel2);
		panel3.setInitialFocus(textArea);
		screen = ActionHandler.buildFormRowPair(scrollingLabel,
				panel3, false,
				WelcomeScreen.getContentWidth(layoutInfo));
		// The region matching the prefix becomes the picker's initial item.
		final PhoneField region = RegionCatalog.getInstance().findRegion(prefix);
		picker.setInitialItem(region);
		return screen;
	}

	protected final String getPrefix() {
		String substring;
		if ((substring = titleLabel.getText()).startsWith("+"))
			substring = substring.substring(1);
		return substring;
	}

	public final void onSelected(PhoneField selected) {
		if (selected != null) {
			titleLabel.setText("+".concat(selected.pattern));
			String s = Preferences.getInstance().get("login.", "phone");
			String s2 = Preferences.getInstance().get("login.", "prefix");
			// With no saved phone, a stored number that starts with the region's pattern is split:
			// pattern 7 and stored 71234 give number 1234 and prefix 7.
			if (TextUtils.isEmpty(s))
				try {
					final String stored;
					if ((stored = new String(Utils.readRecord("_pn_number_bt"),
							"UTF-8")).startsWith(selected.pattern)) {
						s = stored.substring(selected.pattern.length());
						s2 = selected.pattern;
					}
				} catch (Throwable t) {
					// no stored number: keep the saved values
				}
			// The number is restored only if its prefix matches the chosen region; otherwise the
			// input is cleared.
			if (selected.pattern != null && selected.pattern.equals(s2)
					&& s != null)
				phoneInput.setText(s);
			else
				phoneInput.setText("");
			// The input width is the content width minus the label's text width minus 15.
			phoneInput
					.setPreferredWidth(WelcomeScreen.getContentWidth(layoutInfo)
							- titleLabel.getStyle().getFont()
									.stringWidth(titleLabel.getText()) - 15);
			WelcomeScreen.applyHighlight(phoneInput, true);
			final int availableWidth = selected.getAvailableWidth();
			phoneInput.setMaxLength(availableWidth);
			phoneInput.setMinLength(selected.minLength);
			phoneInput.setTag(AppCore.getInstance().getFormattedString(40,
					new String[] {
							selected.pattern,
							String.valueOf(selected.name.equals("0") ? availableWidth - 1
									: availableWidth) }));
			this.onPrefixSet(selected.pattern);
			screen.relayout();
			screen.repaint();
		} else {
			// No region: empty label, full-width input, highlight off.
			titleLabel.setText("");
			phoneInput.setPreferredWidth(WelcomeScreen
					.getContentWidth(layoutInfo));
			WelcomeScreen.applyHighlight(phoneInput, false);
		}
	}

	protected void onPrefixSet(final String prefix) {
	}

	public final void onCommand(final SelectionItem selectionItem,
			final ActionItem actionItem) {
		// Shows the picker only when no action item came with the command and listener is set.
		if (actionItem == null && listener != null)
			listener.show();
	}
}
