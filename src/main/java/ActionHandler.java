import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * The UI service: static builders of the common components (titles, form rows, fields, dialogs,
 * the message editor) and presenters of the common dialogs and prompts. Dialogs and popups are
 * shown as overlays of the navigator, centred in its middle area.
 *
 * An instance is the listener of one prompt: it remembers what the prompt is about and acts on
 * the answer (a soft key, an accepted editor text, or a server reply).
 */
public final class ActionHandler implements Cancellable, Callback, Cancellable2, Runnable {
	// What an instance answers for.
	private static final int MESSAGE = 0;
	private static final int STATUS = 1;
	private static final int NOTE = 2;
	private static final int VOTE = 3;
	private static final int PHOTO_UNBLOCK = 4;
	private static final int STICKERS = 5;
	private static final int REMOVE_CONTACT = 6;
	private static final int DOWNLOAD = 7;
	private static final int UPDATE = 8;
	private static final int RESTORE = 9;
	private static final int QUIT = 10;
	private static final int SHOW = 11;

	/** Background of every second form row. */
	private static final int ALTERNATE_ROW_COLOR = 0xF0F0F0;

	private final int kind;
	private Profile target;
	private boolean like;
	private String sku;
	private StickerPack pack;
	private Object device;
	private boolean critical;
	/** The answer that confirms the prompt. */
	private ActionItem confirm;
	/** The pay-by-SMS answer of the checkout prompt that may follow. */
	private ActionItem payBySms;
	/** The status text being saved. */
	private String statusText;
	/** An overlay to show on the event thread, and whether it replaces the others. */
	private BaseScreen overlay;
	private boolean replace;

	private ActionHandler(final int kind) {
		this.kind = kind;
	}

	// === Builders ==========================================================================

	/**
	 * An empty editable one-line field.
	 */
	public static TextArea buildTextField() {
		final TextArea field = new TextArea();
		field.setStyleClass("TextArea");
		return field;
	}

	/**
	 * A text block that is shown but not edited; null shows nothing.
	 */
	public static TextArea createTextArea(final String text) {
		final TextArea area = new TextArea(text == null ? "" : text);
		area.setStyleClass("Text");
		area.setFocusable(false);
		return area;
	}

	/**
	 * A paragraph of plain text, wrapped to the dialog width.
	 */
	public static Component buildTextItem(final String text) {
		final WrappedText item = new WrappedText();
		item.setStyleClass("Text");
		item.setWidth(DialogScreen.screenWidth());
		item.appendText(text);
		return item;
	}

	/**
	 * A push button with the given label.
	 */
	public static Button createButton(final String label) {
		return new Button(label, (byte) 0);
	}

	/**
	 * A form row with the label above the field. Every second row (alternate) gets a shaded
	 * background.
	 */
	public static Panel buildFormRow(final String label, final Component field, final boolean alternate) {
		return buildFormRowPair(new ScrollingLabel(label), field, alternate, -1);
	}

	/**
	 * A form row with the label left of the field; the field takes the given width.
	 */
	public static Panel buildFormRowWidth(final String label, final Component field, final boolean alternate, final int width) {
		return buildFormRowPair(new ScrollingLabel(label), field, alternate, width);
	}

	/**
	 * A form row of a label component and a field component. A negative width puts the label
	 * above the field; otherwise the label stands left and the field gets the width.
	 */
	public static Panel buildFormRowPair(final Component label, final Component field, final boolean alternate, final int width) {
		final Panel row = new Panel(new BorderLayout());
		applyRowStyle(row, alternate);
		if (width < 0) {
			final Panel column = new Panel(new BoxLayout(2));
			column.add(label);
			column.add(field);
			row.place("Center", column);
		} else {
			label.setPreferredWidth(Math.max(0, Platform.getInstance().getScreenWidth() - width));
			row.place("West", label);
			row.place("Center", field);
		}
		row.setInitialFocus(field);
		return row;
	}

	/**
	 * A form row holding only a check box.
	 */
	public static Panel buildFormRowSingle(final Component checkBox, final boolean alternate) {
		final Panel row = new Panel(new BorderLayout());
		applyRowStyle(row, alternate);
		row.place("Center", checkBox);
		row.setInitialFocus(checkBox);
		return row;
	}

	private static void applyRowStyle(final Panel row, final boolean alternate) {
		row.setStyleClass("LineFormItem");
		if (alternate) {
			final Style shaded = new Style(Strings.LINE_ITEM_NORMAL);
			shaded.setBgColor(ALTERNATE_ROW_COLOR);
			shaded.setBgTransparency((byte) 0xFF);
			row.setNormalStyle(shaded);
		} else {
			row.setNormalStyle(Strings.LINE_ITEM_NORMAL);
		}
		row.setFocusedStyle(Strings.LINE_ITEM_FOCUSED);
		row.setPressedStyle(Strings.LINE_ITEM_PRESSED);
	}

	/**
	 * The title bar of a page: string titleId, formatted with args when given; -1 gives an empty
	 * title to be set later.
	 */
	public static ScrollingLabel buildPageTitle(final int titleId, final String[] args) {
		final AppCore core = AppCore.getInstance();
		String text = "";
		if (titleId != -1) {
			text = args == null ? core.getString(titleId) : core.getFormattedString(titleId, args);
		}
		final ScrollingLabel title = new ScrollingLabel(text);
		title.setStyleName("PageTitle");
		title.setStyle(Strings.PAGE_TITLE);
		title.setFocusedStyle(Strings.PAGE_TITLE_FOCUSED);
		title.setPressedStyle(Strings.PAGE_TITLE_PRESSED);
		return title;
	}

	/**
	 * A section label inside a page or list.
	 */
	public static ScrollingLabel buildSectionLabel(final String text) {
		final ScrollingLabel header = new ScrollingLabel(text);
		header.setNormalStyle(Strings.SECTION_HEADER);
		return header;
	}

	/**
	 * A native alert with string textId, shown until dismissed.
	 */
	public static Alert buildAlert(final int textId) {
		final Alert alert = new Alert(null, AppCore.getInstance().getString(textId), null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		return alert;
	}

	/**
	 * A dialog with the text and the answers; null answers give a dialog without buttons (a wait
	 * notice that the caller closes).
	 */
	public static DialogScreen buildDialog(final String text, final ActionItem[] actions) {
		return new DialogScreen(text, actions == null ? new ActionItem[0] : actions, null, false);
	}

	/**
	 * A dialog showing the text above a progress bar.
	 */
	public static DialogScreen buildDialogFromText(final WrappedText text, final ActionItem[] actions, final ProgressWidget progress) {
		final Panel content = new Panel(new BoxLayout(2));
		content.add(text);
		content.add(progress);
		return new DialogScreen(content, actions == null ? new ActionItem[0] : actions);
	}

	/**
	 * The message editor for writing to the user: accept sends the text (command 8), and it offers
	 * smileys, clearing and stickers.
	 */
	public static TextEditorBox buildMessageEditor(final Profile recipient) {
		final AppCore core = AppCore.getInstance();
		final TextEditorBox editor = new TextEditorBox(recipient.getDisplayName(), null, PhoneValidator.maxLength(7));
		editor.setAcceptLabel(core.getString(14));
		final ActionHandler sender = new ActionHandler(MESSAGE);
		sender.target = recipient;
		editor.setCallback(sender);
		editor.enableSmiles();
		editor.enableClear();
		editor.setStickerTarget(recipient);
		return editor;
	}

	/**
	 * The coin balance of the current user with the coin icon; it reads the balance each time it
	 * is painted.
	 */
	public static Component buildWalletForm() {
		final FlowLayout layout = new FlowLayout((byte) 0);
		layout.setMainAlignCenter();
		layout.setCrossAlignCenter();
		final Panel panel = new Panel(layout);
		panel.add(new Wallet());
		return panel;
	}

	// === Presenters ========================================================================

	/**
	 * Shows a popup (dialog, action list) centred over the current screen. Before the navigator
	 * exists (a server notice during the start) it is kept with the overlays, and the first screen
	 * shown brings it up.
	 */
	public static void presentScreen(final BaseScreen screen, final boolean replace) {
		final ScreenNavigator navigator = AppCore.getInstance().callback;
		if (navigator == null) {
			AppCore.addListener(screen);
			return;
		}
		// Notices also come from worker threads (SMS, camera, timers): the toolkit is only used
		// on the event thread.
		if (!Platform.getInstance().isEventThread()) {
			final ActionHandler later = new ActionHandler(SHOW);
			later.overlay = screen;
			later.replace = replace;
			Platform.getInstance().runLater(later);
			return;
		}
		if (replace) {
			ScreenNavigator.refreshOverlays();
		}
		int width = screen.getWidth();
		if (width <= 0) {
			width = screen.getPreferredWidth();
		}
		int height = screen.getHeight();
		if (height <= 0) {
			height = screen.getPreferredHeight();
		}
		final int area = navigator.getHeight() - navigator.headerBar.getHeight() - navigator.getMenuBar().getPreferredHeight();
		screen.setX(Math.max(0, (Platform.getInstance().getScreenWidth() - width) / 2));
		screen.setY(Math.max(0, (area - height) / 2));
		navigator.showOverlay(screen);
	}

	/**
	 * Shows an action list again where it was.
	 */
	public static void showActionList(final ActionList list, final boolean replace) {
		final ScreenNavigator navigator = AppCore.getInstance().callback;
		if (replace) {
			ScreenNavigator.refreshOverlays();
		}
		navigator.showOverlay(list);
	}

	/**
	 * A dialog about a user: the user's name above the text, then the answers.
	 */
	public static void showScreen(final String text, final Profile user, final ActionItem[] actions) {
		presentScreen(new DialogScreen(text, actions, user, false), false);
	}

	public static void showScreenNoTarget(final String text, final ActionItem[] actions) {
		presentScreen(new DialogScreen(text, actions, null, false), false);
	}

	/**
	 * A notice with an OK button.
	 */
	public static void showMessage(final String text) {
		showScreenNoTarget(text, new ActionItem[] { ActionFactory.okCommand() });
	}

	/**
	 * The checkout prompt of a paid action.
	 */
	public static void showCheckOutMenu(final String text, final Profile user, final ActionItem[] actions) {
		showScreen(text, user, actions);
	}

	/**
	 * Help: the support page for writing to the service; before login only its hint.
	 */
	public static void showHelp() {
		final ScreenNavigator navigator = AppCore.getInstance().callback;
		if (navigator != null && DeviceRegistry.getInstance().getCurrentChat() != null) {
			navigator.showScreen(new SupportScreen(), false);
		} else {
			showMessage(AppCore.getInstance().getString(440));
		}
	}

	/**
	 * The application's version.
	 */
	public static void showAbout() {
		final String version = AppCore.getAppProperty("MIDlet-Version");
		showMessage(AppCore.getInstance().getString(471) + " " + (version == null ? "" : version));
	}

	/**
	 * The welcome information: the service's privacy page.
	 */
	public static void openWelcome() {
		ConfigValues.open(AppCore.getPrivacyUrl(), false);
	}

	/**
	 * Back to the start: the welcome screen alone on the stack, on the login tab when a phone and
	 * prefix are saved, otherwise on the registration tab.
	 */
	public static void showStartup() {
		final ScreenNavigator navigator = AppCore.getInstance().callback;
		if (navigator == null) {
			return;
		}
		ScreenNavigator.refreshOverlays();
		final WelcomeScreen screen = new WelcomeScreen();
		final Preferences preferences = Preferences.getInstance();
		if (preferences.get("login.", "phone") != null && preferences.get("login.", "prefix") != null) {
			screen.switchTo(1);
		}
		navigator.showScreen(screen, true);
	}

	/**
	 * The editor of the user's own status text (string 35); accept saves it with the profile
	 * (command 32). A profile not fully loaded yet is edited in the profile form instead.
	 */
	public static void showStatusEditor() {
		final ChatChannel own = DeviceRegistry.getInstance().getCurrentChat();
		if (own == null) {
			return;
		}
		final AppCore core = AppCore.getInstance();
		final TextEditorBox editor = new TextEditorBox(core.getString(35), own.getStatusText(), PhoneValidator.maxLength(3));
		editor.setAcceptLabel(core.getString(4));
		editor.setCallback(new ActionHandler(STATUS));
		editor.enableSmiles();
		editor.enableClear();
		editor.show();
	}

	/**
	 * The paid vote for (like) or against a user: the prompt textId with the price and the answer
	 * labelId. Paid from the balance when it covers the price of the offer code, else by SMS.
	 */
	public static void showCostPrompt(final String offerCode, final Profile user, final boolean like, final int textId, final int labelId) {
		final CoinOffer offer = DeviceRegistry.getFileData(offerCode);
		if (offer == null) {
			showAbout();
			return;
		}
		final ActionHandler handler = new ActionHandler(VOTE);
		handler.sku = offerCode;
		handler.target = user;
		handler.like = like;
		handler.confirm = new ActionItem(labelId, 0, 1, handler, (byte) 0);
		showScreen(AppCore.getInstance().getFormattedString(textId, new String[] { String.valueOf(offer.price) }), user,
				new ActionItem[] { handler.confirm, new ActionItem(6, 1) });
	}

	/**
	 * Unblocking the own photo, paid with offer "b" (command 55).
	 */
	public static void showCoinPrompt() {
		final ActionHandler handler = new ActionHandler(PHOTO_UNBLOCK);
		handler.sku = "b";
		handler.showOffer();
	}

	/**
	 * Buying a sticker pack, paid with offer "f" (command 129).
	 */
	public static void showPaymentPrompt(final StickerPack stickers) {
		final ActionHandler handler = new ActionHandler(STICKERS);
		handler.sku = "f";
		handler.pack = stickers;
		handler.showOffer();
	}

	/**
	 * Asks whether to remove the user from the contacts; yes sends the status change (command 105,
	 * status 0). The server answers with push 34.
	 */
	public static void showRemoveFriendPrompt(final Profile user, final boolean plainUser) {
		final ActionHandler handler = new ActionHandler(REMOVE_CONTACT);
		handler.target = user;
		handler.confirm = new ActionItem(5, 0, 1, handler, (byte) 0);
		showScreen(AppCore.getInstance().getString(plainUser ? 228 : 229), user, new ActionItem[] { handler.confirm, new ActionItem(6, 1) });
	}

	/**
	 * Asks whether to remove the contact row's user from the contacts, as showRemoveFriendPrompt.
	 */
	public static void showRemoveFellowPrompt(final ChatListItem contact) {
		final ActionHandler handler = new ActionHandler(REMOVE_CONTACT);
		handler.target = contact.channel;
		handler.confirm = new ActionItem(5, 0, 1, handler, (byte) 0);
		showScreen(AppCore.getInstance().getString(230), contact.channel, new ActionItem[] { handler.confirm, new ActionItem(6, 1) });
	}

	/**
	 * A gift: its picture, who sent it, its text.
	 */
	public static void showGift(final ActionTarget gift) {
		final Panel content = new Panel(new BoxLayout(2));
		Image2 image = DeviceRegistry.getInstance().getImage((byte) 0, gift.key);
		if (image == null || image.getWidth() < 2) {
			image = Icons.getIcon(Icons.GIFT);
		}
		content.add(new ScrollingLabel(image));
		final WrappedText text = new WrappedText();
		text.setWidth(DialogScreen.screenWidth() - 40);
		if (gift.user != null) {
			text.appendSegment(gift.user.getDisplayName(), DialogScreen.describeItem(gift.user));
			text.appendText("\n");
		}
		if (!TextUtils.isBlank(gift.label)) {
			text.appendStyled(gift.label, (byte) 1);
		}
		content.add(text);
		presentScreen(new DialogScreen(content, new ActionItem[] { ActionFactory.okCommand() }), false);
	}

	/**
	 * The editor of a note on a Bluetooth device; accept keeps the note with the device's notes.
	 */
	public static void showNoteEditor(final BluetoothDeviceInfo entry) {
		final AppCore core = AppCore.getInstance();
		final TextEditorBox editor = new TextEditorBox(core.getString(462), null, PhoneValidator.maxLength(7));
		editor.setAcceptLabel(core.getString(4));
		final ActionHandler handler = new ActionHandler(NOTE);
		handler.device = entry;
		editor.setCallback(handler);
		editor.enableSmiles();
		editor.enableClear();
		editor.show();
	}

	/**
	 * The text with a download answer that opens the application's download page.
	 */
	public static void showDownloadPrompt(final String text) {
		final ActionHandler handler = new ActionHandler(DOWNLOAD);
		handler.confirm = new ActionItem(5, 0, 1, handler, (byte) 0);
		showScreenNoTarget(text, new ActionItem[] { handler.confirm, new ActionItem(6, 1) });
	}

	/**
	 * The demo build's offer of the full version (string textId), as showDownloadPrompt.
	 */
	public static void showUpdatePrompt(final int textId) {
		showDownloadPrompt(AppCore.getInstance().getString(textId));
	}

	/**
	 * A prompt to get the new version. A critical one cannot be put off: either answer leaves
	 * the application, yes after opening the download page.
	 */
	public static void showConfirm(final String text, final boolean critical) {
		final ActionHandler handler = new ActionHandler(UPDATE);
		handler.critical = critical;
		handler.confirm = new ActionItem(5, 0, 1, handler, (byte) 0);
		showScreenNoTarget(text, new ActionItem[] { handler.confirm, new ActionItem(6, 1, handler) });
	}

	/**
	 * The server reports the account flag 0 unset (reply 107): yes sets it (command 108).
	 */
	public static void showRestorePrompt() {
		final ActionHandler handler = new ActionHandler(RESTORE);
		handler.confirm = new ActionItem(5, 0, 1, handler, (byte) 0);
		showScreenNoTarget(AppCore.getInstance().getString(431), new ActionItem[] { handler.confirm, new ActionItem(6, 1) });
	}

	/**
	 * No connection could be made at start (three attempts): the notice with an exit answer.
	 */
	public static void showConnectionFailed() {
		final ActionHandler handler = new ActionHandler(QUIT);
		showScreenNoTarget(AppCore.getInstance().getString(2), new ActionItem[] { new ActionItem(19, 0, 1, handler, (byte) 0) });
	}

	/**
	 * Sets whether the component shows its scroll bar.
	 */
	public static void setScrollbarVisible(final Component component, final boolean visible) {
		component.setScrollVisible(visible);
	}

	// === Prompt answers ====================================================================

	public final void run() {
		if (kind == SHOW) {
			presentScreen(overlay, replace);
		}
	}

	/**
	 * The checkout prompt of the paid offer (string 427 with its title, name, description and
	 * price); without the offer, the about notice.
	 */
	private void showOffer() {
		final CoinOffer offer = DeviceRegistry.getFileData(sku);
		if (offer == null) {
			showAbout();
			return;
		}
		confirm = new ActionItem(5, 0, 1, this, (byte) 0);
		showCheckOutMenu(AppCore.getInstance().getFormattedString(427, new String[] { offer.title, offer.name, offer.description, String.valueOf(offer.price) }),
				target, new ActionItem[] { confirm, new ActionItem(6, 1) });
	}

	/**
	 * The prompt was confirmed: pays from the balance when it covers the price, otherwise offers
	 * paying by SMS (not in a demo build).
	 */
	private void pay() {
		final CoinOffer offer = DeviceRegistry.getFileData(sku);
		if (offer == null) {
			showAbout();
			return;
		}
		final ChatChannel own = DeviceRegistry.getInstance().getCurrentChat();
		if (own.getUnreadCount() - offer.price >= 0) {
			payFromBalance(offer);
		} else if (AppCore.isDemoVersion()) {
			showUpdatePrompt(480);
		} else if (kind == VOTE) {
			// The vote prompt did not show the offer yet: its checkout comes now.
			payBySms = new ActionItem(5, 0, 1, this, (byte) 0);
			showCheckOutMenu(AppCore.getInstance().getFormattedString(427, new String[] { offer.title, offer.name, offer.description, String.valueOf(offer.price) }),
					target, new ActionItem[] { payBySms, new ActionItem(6, 1) });
		} else {
			payBySms(offer);
		}
	}

	private void payFromBalance(final CoinOffer offer) {
		if (kind == STICKERS) {
			final DialogScreen wait = buildDialog(AppCore.getInstance().getString(494), new ActionItem[] { ActionFactory.createCancel() });
			presentScreen(wait, false);
			Messenger.reduceBalance(pack, offer.price, wait);
		} else {
			sendPaid(null);
			Messenger.updateCount(sku);
		}
		final Dispatcher tracker = AppCore.getInstance().network.getTracker();
		tracker.logEvent(tracker.startEvent(AppCore.PAYMENT_STAT), paymentLabel().concat("wallet"));
	}

	/**
	 * The SMS carries the offer's short code, the SKU, the user id and the time; the same time
	 * goes with the request, so the server can match the two.
	 */
	private void payBySms(final CoinOffer offer) {
		if (kind == STICKERS) {
			Messenger.sendStamped(pack, offer);
			return;
		}
		final Long timestamp = new Long(System.currentTimeMillis());
		final String text = offer.shortCode.concat(sku).concat(DeviceRegistry.getInstance().getCurrentChat().id.toString()).concat(" ").concat(timestamp.toString());
		Messenger.sendSmsByType(offer, text);
		sendPaid(timestamp);
	}

	private String paymentLabel() {
		switch (kind) {
		case VOTE:
			return "vote-";
		case PHOTO_UNBLOCK:
			return "unblock-photo-";
		default:
			return "stickers-";
		}
	}

	/**
	 * Vote: 54 [target id, like, time or null]; photo unblock: 55 [time or null]. The reply goes
	 * to CommandHandler, which shows the payment result.
	 */
	private void sendPaid(final Long timestamp) {
		try {
			if (kind == VOTE) {
				final Long code = new Long(54L);
				AppCore.getInstance().network.sendMessageWithCallback(code, new Object[] { target.id, new Boolean(like), timestamp },
						new CommandHandler(code, new Object[] { target.id, new Boolean(like) }));
			} else {
				final Long code = new Long(55L);
				AppCore.getInstance().network.sendMessageWithCallback(code, new Object[] { timestamp }, new CommandHandler(code, new Object[0]));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			showHelp();
		}
	}

	public final void onCommand(final SelectionItem source, final ActionItem command) {
		if (payBySms != null && command == payBySms) {
			payBySms(DeviceRegistry.getFileData(sku));
			return;
		}
		switch (kind) {
		case VOTE:
		case PHOTO_UNBLOCK:
		case STICKERS:
			if (command == confirm) {
				pay();
			}
			break;
		case REMOVE_CONTACT:
			if (command == confirm) {
				Messenger.sendStatus(target.id, 0);
			}
			break;
		case DOWNLOAD:
			if (command == confirm) {
				ConfigValues.open(AppCore.getUserAgentUrl(), false);
			}
			break;
		case UPDATE:
			if (command == confirm) {
				// A critical update leaves the application once the page is asked for.
				ConfigValues.open(AppCore.getUserAgentUrl(), critical);
			} else if (critical) {
				Platform.getInstance().quit();
			}
			break;
		case RESTORE:
			if (command == confirm) {
				try {
					AppCore.getInstance().network.sendMessage(new Long(108L), new Object[] { new Object[] { new Long[] { new Long(0L), new Long(0L) } } });
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			break;
		case QUIT:
			Platform.getInstance().quit();
			break;
		}
	}

	/**
	 * An accepted editor text: a message is sent, the own status saved, a device note kept.
	 * Blank text does nothing.
	 */
	public final void onSubmit(final TextEditorBox editor, final String text) {
		if (TextUtils.isBlank(text)) {
			return;
		}
		switch (kind) {
		case MESSAGE:
			sendMessage(text);
			break;
		case STATUS:
			saveStatus(text);
			break;
		case NOTE:
			DeviceNotesPage.addNote((BluetoothDeviceInfo) device, text);
			break;
		}
	}

	/**
	 * The message goes into the conversation at once; reply 8 brings its server id.
	 */
	private void sendMessage(final String text) {
		try {
			final MessageItem message = new MessageItem(target, System.currentTimeMillis(), false, true, MessageItem.MESSAGE, text);
			DeviceRegistry.getInstance().updateDialog(message);
			final Long code = new Long(8L);
			AppCore.getInstance().network.sendMessageWithCallback(code, new Object[] { target.id, text }, new CommandHandler(code, new Object[] { message }));
		} catch (Exception ex) {
			ex.printStackTrace();
			showHelp();
		}
	}

	/**
	 * Command 32 carries the whole profile (as EditProfileForm sends it) with the new status.
	 */
	private void saveStatus(final String text) {
		final ChatChannel own = DeviceRegistry.getInstance().getCurrentChat();
		final int[] date = own.getDateParts();
		if (own.getCityId() == -1 || date == null) {
			AppCore.getInstance().callback.showScreen(new EditProfileForm(), false);
			return;
		}
		statusText = text;
		try {
			AppCore.getInstance().network.sendMessageWithCallback(new Long(32L), new Object[] {
					new Long[] { new Long(date[0]), new Long(date[1]), new Long(date[2]), new Long(own.getCityId()) },
					new String[] { own.getNickname(), own.getFirstName(), own.getLastName(), text, new String(), new String(), own.getAbout(), own.getInterests() },
					new Boolean(own.isMale()) }, this);
		} catch (Exception ex) {
			ex.printStackTrace();
			showMessage(AppCore.getInstance().getString(307));
		}
	}

	/**
	 * Reply 32: true stores the new status and tells the listeners of channel 17.
	 */
	public final void onResponse(final Long code, final Object[] args) {
		if (kind == STATUS) {
			if (((Boolean) args[0]).booleanValue()) {
				final ChatChannel own = DeviceRegistry.getInstance().getCurrentChat();
				own.setStatusText(statusText);
				DeviceRegistry.getInstance().notifyItem(17, own);
			} else {
				showMessage(AppCore.getInstance().getString(307));
			}
		}
	}

	public final void update(final long code) {
		if (kind == STATUS) {
			showMessage(AppCore.getInstance().getString(307));
		}
	}

	public final void onComplete() {
		if (kind == STATUS) {
			showMessage(AppCore.getInstance().getString(307));
		}
	}

	/**
	 * The coin icon and the current balance, read when painted.
	 */
	private static final class Wallet extends ScrollingLabel {
		Wallet() {
			super(Icons.getIcon(Icons.COIN));
		}

		public final void paint(final GraphicsContext g) {
			final ChatChannel own = DeviceRegistry.getInstance().getCurrentChat();
			final String balance = own == null ? "" : String.valueOf(own.getUnreadCount());
			if (!balance.equals(getText())) {
				setText(balance);
			}
			super.paint(g);
		}
	}
}
