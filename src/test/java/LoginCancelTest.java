import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Cancelling the login wait: with a hung server the wait dialog (430) stays up; its cancel closes
 * it and leaves the user at the start, and when the request then fails (the connection drops) the
 * handler's onComplete shows the start again, on the login tab, not logged in.
 */
public class LoginCancelTest {
	@Test
	public void cancelledLoginWaitReturnsToTheStart() throws Exception {
		final StandInServer server = new StandInServer(0);
		server.start();
		final long id = server.addAccount("79035550003", "5555", "Olga", false, 25);
		EmulatedPhone.start(server.getPort());
		EmulatedPhone.waitFor("the welcome screen", 60000, () -> EmulatedPhone.screen() instanceof WelcomeScreen);
		Thread.sleep(500);
		final WelcomeScreen welcome = (WelcomeScreen) EmulatedPhone.screen();
		server.setSilent(true);
		final LoginScreen login = EmulatedPhone.openLoginTab(welcome);
		EmulatedPhone.type("9035550003");
		EmulatedPhone.key(-2);
		EmulatedPhone.type("5555");
		EmulatedPhone.key(-2);
		EmulatedPhone.key(-2);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the wait dialog", 5000, () -> EmulatedPhone.overlayText().contains("key#430"));
		final BaseScreen wait = EmulatedPhone.onUiThread(EmulatedPhone::overlay);
		// the dialog's one button, its cancel, has the focus
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the dialog closed", 5000, () -> EmulatedPhone.overlay() == null);
		assertTrue(wait.isClosed());
		assertTrue(EmulatedPhone.screen() instanceof WelcomeScreen);
		// the unanswered request fails when the hung connection is dropped: the start is shown anew
		EmulatedPhone.waitFor("the start shown anew", 60000, () -> EmulatedPhone.screen() != welcome);
		assertTrue(EmulatedPhone.screen() instanceof WelcomeScreen);
		assertNotSame(welcome, EmulatedPhone.screen());
		assertEquals(1, (int) EmulatedPhone.onUiThread(() -> ((WelcomeScreen) EmulatedPhone.screen()).switcher.getSelectedIndex()));
		assertNull(EmulatedPhone.onUiThread(EmulatedPhone::overlay));
		assertFalse(server.isOnline(id));
	}
}
