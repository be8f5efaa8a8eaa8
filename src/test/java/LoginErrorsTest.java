import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The login tab's error paths: a phone shorter than the region allows is refused at the text box;
 * an incomplete phone shows 468 and sends nothing; a wrong password shows 87 and leaves the user
 * on the login tab, not logged in.
 */
public class LoginErrorsTest {
	@Test
	public void incompletePhoneThenWrongPassword() throws Exception {
		final StandInServer server = new StandInServer(0);
		server.start();
		final long id = server.addAccount("79035550001", "5555", "Boris", true, 30);
		EmulatedPhone.start(server.getPort());
		EmulatedPhone.waitFor("the welcome screen", 60000, () -> EmulatedPhone.screen() instanceof WelcomeScreen);
		Thread.sleep(500);
		final WelcomeScreen welcome = (WelcomeScreen) EmulatedPhone.screen();
		// right goes to the login tab, whose focus starts on the phone; the prefix picker is above it
		final LoginScreen login = EmulatedPhone.openLoginTab(welcome);
		EmulatedPhone.type("9");
		// shorter than the region's shortest number: the text box refuses it, the field stays empty
		assertEquals("", EmulatedPhone.onUiThread(() -> login.phoneInput.getText()));
		EmulatedPhone.key(-2);
		EmulatedPhone.type("5555");
		EmulatedPhone.key(-2);
		EmulatedPhone.key(-2);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the incomplete-phone notice", 5000, () -> EmulatedPhone.overlayText().startsWith("key#"));
		assertEquals("key#468 ", EmulatedPhone.onUiThread(EmulatedPhone::overlayText));
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the login tab", 5000, () -> EmulatedPhone.overlay() == null);
		// nothing went out: no wait notice and no answer follow
		Thread.sleep(1500);
		assertEquals(null, EmulatedPhone.onUiThread(EmulatedPhone::overlay));
		EmulatedPhone.key(-1);
		EmulatedPhone.key(-1);
		EmulatedPhone.key(-1);
		EmulatedPhone.waitFor("the phone field", 5000, () -> Display2.getCurrent().getFocused() == login.phoneInput);
		EmulatedPhone.type("9035550001");
		EmulatedPhone.key(-2);
		EmulatedPhone.type("4444");
		EmulatedPhone.key(-2);
		EmulatedPhone.key(-2);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the wrong-password notice", 10000, () -> EmulatedPhone.overlayText().contains("key#87"));
		assertTrue(EmulatedPhone.screen() instanceof WelcomeScreen);
		assertEquals(1, (int) EmulatedPhone.onUiThread(() -> welcome.switcher.getSelectedIndex()));
		assertFalse(server.isOnline(id));
	}
}
