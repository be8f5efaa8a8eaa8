import java.util.concurrent.Callable;

/** Test support: a login in the emulator, the home page's buttons, rows, popups and menus by keys. */
final class PaymentSteps {
	private PaymentSteps() {
	}

	/** EmulatedPhone.waitFor, telling what was on show on failure. */
	static void waitFor(final String what, final long timeoutMillis, final Callable<Boolean> condition) throws Exception {
		try {
			EmulatedPhone.waitFor(what, timeoutMillis, condition);
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + "; on show: " + EmulatedPhone.screen() + ", overlay " + EmulatedPhone.overlay());
		}
	}

	/** A started stand-in that sends the test JAD's version (no update prompt). */
	static StandInServer server() throws Exception {
		final StandInServer server = new StandInServer(0);
		server.setVersion("1.0.0");
		server.start();
		return server;
	}

	static void waitFor(final String what, final Callable<Boolean> condition) throws Exception {
		waitFor(what, 10000, condition);
	}

	/** Starts the app against the server and logs the account in as the login tab does. */
	static void login(final StandInServer server, final String phone, final String password) throws Exception {
		EmulatedPhone.start(server.getPort());
		EmulatedPhone.waitFor("the welcome screen", 60000, () -> EmulatedPhone.screen() instanceof WelcomeScreen);
		EmulatedPhone.waitFor("the session", 20000, () -> AppCore.getInstance().network.getState((byte) 0) == 2);
		MessagesTest.loginAs(phone, password);
		// Not activated: the prompt for the full version; its answer only opens the download page.
		for (int i = 0; i < 50 && !(EmulatedPhone.overlay() instanceof DialogScreen); i++) {
			Thread.sleep(100);
		}
		EmulatedPhone.key(-5);
		waitFor("the home page alone", () -> EmulatedPhone.overlay() == null);
	}

	/** Opens home button 0-5 or the ad button 6 with arrows and fire (the first press may only select). */
	static void openHomeButton(final int index) throws Exception {
		EmulatedPhone.waitFor("the home page", 10000, () -> EmulatedPhone.screen() instanceof DefaultPage);
		for (int i = 0; i < 8 && selected() != index; i++) {
			// the ad button (6) lies below the top row
			EmulatedPhone.key(index == 6 ? -2 : selected() < index ? -4 : -3);
		}
		final BaseComponent home = EmulatedPhone.screen();
		for (int i = 0; i < 2 && EmulatedPhone.screen() == home && EmulatedPhone.overlay() == null; i++) {
			EmulatedPhone.key(-5);
		}
	}

	/** The rating page from the home page, once it shows that many rows. */
	static void openRanking(final int rows) throws Exception {
		openHomeButton(3);
		waitFor("the ranking", () -> EmulatedPhone.screen() instanceof RatingScreen
				&& ((RatingScreen) EmulatedPhone.screen()).selectionModel.size() == rows);
	}

	private static int selected() throws Exception {
		return EmulatedPhone.onUiThread(() -> ((Integer) HomeLogin.field(EmulatedPhone.screen(), "selected")).intValue());
	}

	/** Presses down until the condition holds (on the UI thread). */
	static void downUntil(final String what, final Callable<Boolean> there) throws Exception {
		for (int i = 0; i < 30 && !EmulatedPhone.onUiThread(there); i++) {
			EmulatedPhone.key(-2);
		}
		waitFor(what, 300, there);
	}

	static void focus(final Component target) throws Exception {
		downUntil("the focus", () -> target.hasFocus());
	}

	static void focusRowOf(final long userId) throws Exception {
		downUntil("the row of " + userId, () -> {
			final ChatListScreen list = (ChatListScreen) EmulatedPhone.screen();
			final int at = list.listView.getFocusedIndex();
			final Object row = at < 0 ? null : list.selectionModel.get(at);
			return row instanceof ChatListItem && ((ChatListItem) row).channel.id.longValue() == userId;
		});
	}

	/** Fire on the focused row opens its action popup; down presses reach the action, fire runs it. */
	static void rowAction(final StickerInfo action) throws Exception {
		EmulatedPhone.key(-5);
		waitFor("the row's actions", () -> EmulatedPhone.overlay() instanceof ActionList);
		final ActionList popup = (ActionList) EmulatedPhone.overlay();
		final ActionMenu menu = (ActionMenu) HomeLogin.field(popup, "menu");
		final StickerInfo[] all = menu.getActions();
		downUntil(action.label, () -> all[(((Integer) HomeLogin.field(popup, "selected")).intValue() + menu.getSelectedIndex()) % all.length] == action);
		EmulatedPhone.key(-5);
	}

	/** The left soft key opens the screen's menu; down presses reach the entry, fire runs it. */
	static void menuEntry(final Arguments entry) throws Exception {
		EmulatedPhone.key(-6);
		waitFor("the menu", () -> EmulatedPhone.overlay() instanceof MenuScreen);
		final MenuScreen menu = (MenuScreen) EmulatedPhone.overlay();
		final Arguments[] entries = (Arguments[]) HomeLogin.field(menu, "entries");
		downUntil("the entry", () -> entries[((Integer) HomeLogin.field(menu, "selected")).intValue()] == entry);
		EmulatedPhone.key(-5);
	}

	/** Accepts the native text editor on show with the text, as its OK command does. */
	static void acceptEditor(final String text) throws Exception {
		EmulatedPhone.waitFor("the text editor", 5000, () -> EmulatedPhone.display().getCurrent() instanceof TextEditorBox);
		EmulatedPhone.onUiThread(() -> {
			final TextEditorBox editor = (TextEditorBox) EmulatedPhone.display().getCurrent();
			editor.setString(text);
			editor.commandAction(MessagesTest.command(editor, "acceptCommand"), editor);
			return null;
		});
	}

	/** The last SMS the phone sent: {number, text, count of SMS sent}. */
	static String[] lastSms() {
		String[] last = null;
		int n = 0;
		for (final String[] sent : javax.microedition.midlet.PhoneOutbox.sent()) {
			if ("sms".equals(sent[0])) {
				last = new String[] { sent[1], sent[2], String.valueOf(++n) };
			}
		}
		return last;
	}

	/**
	 * Credits coins to a user's wallet at the stand-in, as the service does once a coin purchase is
	 * confirmed, and pushes the new balance (53). Test code only: the stand-in never grants coins.
	 */
	static int addCoins(final StandInServer server, final long userId, final int coins) {
		final StandInState.User user = server.getAccount(userId);
		user.balance += coins;
		server.push(userId, 53, new Object[] { Long.valueOf(user.balance) });
		return user.balance;
	}
}
