/*
 * Drives one logged-in emulated session through the invite form and the phone form, running the
 * tests in name order so that each one starts from the screen the previous one left. Static fields
 * carry the server, the own user id and the phone form from test to test. Test b reuses the invite
 * form that a left open, and d and e reuse the form that c opened. Helpers open menu entries with
 * key presses, wait for a native Displayable, fire its commands on the UI thread and read or set
 * its private fields through HomeLogin.field. Results are checked against PhoneOutbox and the
 * server's invite list.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.PhoneOutbox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Inviting a friend by SMS (InviteSmsForm, the main menu's features entry) and calling or texting
 * a number (PhoneForm, the main menu's phone entry), in one session: the SMS and the call reach
 * the phone's stand-in (PhoneOutbox), the invite reaches the server stand-in as command 99.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneSmsTest {
	static StandInServer server;
	static long me;
	/**
	 * Set by test c and read by d and e; it stays null if c has not run first.
	 */
	static PhoneForm phoneForm;

	@BeforeClass
	public static void start() throws Exception {
		server = new StandInServer(0);
		server.start();
		// HomeLogin.start returns the own user id, which test b expects both in the invite text
		// and as the invite's sender.
		me = HomeLogin.start(server);
		// Overlays are dismissed so that the home-page wait in openFromMenu, which needs no
		// overlay, can pass.
		HomeLogin.dismissOverlays();
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/** Opens the main menu with the left soft key and chooses the entry with down presses and fire. */
	static void openFromMenu(final Arguments entry) throws Exception {
		// A Form still current means a native screen covers the canvas, so the home page only
		// counts once none is shown.
		EmulatedPhone.waitFor("the home page", 10000, () -> EmulatedPhone.screen() instanceof DefaultPage && EmulatedPhone.overlay() == null
				&& !(EmulatedPhone.display().getCurrent() instanceof Form));
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the main menu", 5000, () -> EmulatedPhone.overlay() instanceof MenuScreen);
		final MenuScreen menu = (MenuScreen) EmulatedPhone.overlay();
		// The menu's entries array and selected index are private and are read by reflection.
		final List<Object> entries = java.util.Arrays.asList((Object[]) HomeLogin.field(menu, "entries"));
		// Each down press moves the selection, and the loop stops once the selected index equals
		// the entry's index; for example, an entry at index 2 with the selection at 0 takes two
		// presses. The bound of entries.size() ends the loop when the entry is absent and indexOf
		// gives -1.
		for (int i = 0; i < entries.size() && !Integer.valueOf(entries.indexOf(entry)).equals(HomeLogin.field(menu, "selected")); i++) {
			EmulatedPhone.key(-2);
		}
		EmulatedPhone.key(-5);
	}

	static <T extends Displayable> T current(final Class<T> type) throws Exception {
		EmulatedPhone.waitFor(type.getName(), 10000, () -> type.isInstance(EmulatedPhone.display().getCurrent()));
		// The current screen is read again after the wait, so the cast assumes it has not changed
		// in between.
		return type.cast(EmulatedPhone.display().getCurrent());
	}

	/** Chooses a command of the native screen on show, as its soft keys do. */
	static void command(final Displayable screen, final Command command) throws Exception {
		EmulatedPhone.onUiThread(() -> {
			// Runs on the UI thread, so the command listener sees the screen as the display's own
			// events would.
			MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, screen);
			return null;
		});
	}

	/** The text of the form's status line; null before the form has one. */
	static String status(final Form form) throws Exception {
		final StringItem item = (StringItem) HomeLogin.field(form, "statusItem");
		return item == null ? null : item.getText();
	}

	static void type(final Form form, final String field, final String text) throws Exception {
		EmulatedPhone.onUiThread(() -> {
			((TextField) HomeLogin.field(form, field)).setString(text);
			return null;
		});
	}

	@Test
	public void a_anInviteToABadNumberShowsAlert434AndSendsNothing() throws Exception {
		// Cleared so that the outbox is empty before a checks that nothing was sent.
		PhoneOutbox.clear();
		openFromMenu(MenuScreen.inviteCommand);
		final InviteSmsForm form = current(InviteSmsForm.class);
		// A number with a dash inside is rejected before anything is sent.
		type(form, "phoneField", "12-3");
		command(form, (Command) HomeLogin.field(form, "sendCommand"));
		assertEquals("key#434", current(Alert.class).getString());
		// Dismissing the alert is expected to return to the same form instance.
		command(EmulatedPhone.display().getCurrent(), Alert.DISMISS_COMMAND);
		assertEquals(form, current(InviteSmsForm.class));
		assertEquals(0, PhoneOutbox.sent().length);
		assertTrue(server.getInvites().isEmpty());
	}

	@Test
	public void b_anInviteGoesBySmsWithTheOwnIdAndIsReportedAs99() throws Exception {
		// Relies on test a having left the invite form current.
		final InviteSmsForm form = current(InviteSmsForm.class);
		// The form strips spaces, parentheses and dashes and keeps the plus sign: "+7 (900)
		// 555-00-11" becomes "+79005550011".
		type(form, "phoneField", "+7 (900) 555-00-11");
		command(form, (Command) HomeLogin.field(form, "sendCommand"));
		// The invite reaches the server asynchronously, hence the wait instead of an immediate
		// check.
		EmulatedPhone.waitFor("the invite at the stand-in", 10000, () -> server.getInvites().size() == 1);
		final String text = (String) HomeLogin.field(form, "inviteText");
		// The text is string 438 formatted with the own id, plus a trailing space.
		assertEquals(AppCore.getInstance().getFormattedString(438, new String[] { String.valueOf(me) }) + " ", text);
		// Each outbox entry holds the kind, the number and the text.
		assertArrayEquals(new String[] { "sms", "+79005550011", text }, PhoneOutbox.sent()[0]);
		final StandInState.Invite invite = server.getInvites().get(0);
		assertEquals(me, invite.from);
		assertEquals("+79005550011", invite.phone);
		assertFalse(invite.demo);
		EmulatedPhone.waitFor("the sent status", 10000, () -> "key#437".equals(status(form)));
		command(EmulatedPhone.display().getCurrent(), (Command) HomeLogin.field(form, "backCommand"));
		EmulatedPhone.waitFor("the home page", 10000, () -> EmulatedPhone.display().getCurrent() instanceof javax.microedition.lcdui.Canvas);
	}

	@Test
	public void c_thePhoneFormCallsTheNumberThroughThePhone() throws Exception {
		// Cleared again so that c's call is at index 0 and d's SMS at index 1.
		PhoneOutbox.clear();
		openFromMenu(MenuScreen.phoneCommand);
		final PhoneForm form = phoneForm = current(PhoneForm.class);
		type(form, "phoneField", "79005550022");
		command(form, (Command) HomeLogin.field(form, "callCommand"));
		// A call carries an empty text.
		assertArrayEquals(new String[] { "tel", "79005550022", "" }, PhoneOutbox.sent()[0]);
	}

	@Test
	public void d_thePhoneFormTextsTheNumberAndShowsTheSentStatus() throws Exception {
		final PhoneForm form = phoneForm;
		// The SMS command is chosen before messageField is typed into, and the form instance stays
		// the same.
		command(form, (Command) HomeLogin.field(form, "smsCommand"));
		type(form, "messageField", "See you at 7, ok?");
		command(form, (Command) HomeLogin.field(form, "sendCommand"));
		EmulatedPhone.waitFor("the sent status", 10000, () -> "key#134".equals(status(form)));
		// Index 1, after test c's call.
		assertArrayEquals(new String[] { "sms", "79005550022", "See you at 7, ok?" }, PhoneOutbox.sent()[1]);
	}

	@Test
	public void e_anSmsThePhoneCannotSendShowsTheFailedStatus() throws Exception {
		// The cancel command is taken from the stored form but fired on whatever is current.
		command(EmulatedPhone.display().getCurrent(), (Command) HomeLogin.field(phoneForm, "cancelCommand"));
		EmulatedPhone.waitFor("the home page", 10000, () -> EmulatedPhone.display().getCurrent() instanceof javax.microedition.lcdui.Canvas);
		openFromMenu(MenuScreen.phoneCommand);
		final PhoneForm again = current(PhoneForm.class);
		type(again, "phoneField", "79005550033");
		command(again, (Command) HomeLogin.field(again, "smsCommand"));
		type(again, "messageField", "Hi");
		// Reset in finally so that a failed wait cannot leave the outbox refusing.
		PhoneOutbox.setRefusing(true);
		try {
			command(again, (Command) HomeLogin.field(again, "sendCommand"));
			EmulatedPhone.waitFor("the failed status", 10000, () -> "key#135".equals(status(again)));
		} finally {
			PhoneOutbox.setRefusing(false);
		}
		// Still two entries, c's call and d's SMS: the refused message is not recorded.
		assertEquals(2, PhoneOutbox.sent().length);
	}
}
