import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new user registers on the welcome screen's registration tab, gets the password (the stand-in's
 * SMS) and logs in on the login tab with it: the home page opens and the credentials are stored.
 */
public class RegisterLoginTest {
	@Test
	public void registerThenLogIn() throws Exception {
		final StandInServer server = new StandInServer(0);
		server.start();
		EmulatedPhone.start(server.getPort());
		EmulatedPhone.waitFor("the registration tab", 60000, () -> EmulatedPhone.screen() instanceof WelcomeScreen);
		Thread.sleep(500);
		EmulatedPhone.type("Anna");
		EmulatedPhone.key(-2);
		EmulatedPhone.key(-5);
		EmulatedPhone.choose(1);
		EmulatedPhone.key(-2);
		EmulatedPhone.type("25");
		EmulatedPhone.key(-2);
		EmulatedPhone.type("Tver");
		EmulatedPhone.key(-2);
		EmulatedPhone.key(-5);
		EmulatedPhone.choose(0);
		EmulatedPhone.choose(0);
		EmulatedPhone.key(-2);
		EmulatedPhone.type("9161234567");
		// the prefix label is laid out again with its "+7", beside the number
		final RegistrationScreen registration = EmulatedPhone.onUiThread(() -> (RegistrationScreen) ((WelcomeScreen) EmulatedPhone.screen()).getChild(0));
		assertEquals("+7", registration.titleLabel.getText());
		assertTrue(EmulatedPhone.onUiThread(() -> registration.titleLabel.getWidth() >= registration.titleLabel.getPreferredWidth()
				&& registration.phoneInput.getAbsoluteX() >= registration.titleLabel.getAbsoluteX() + registration.titleLabel.getWidth()));
		EmulatedPhone.key(-2);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the answer", 20000, () -> EmulatedPhone.overlayText().startsWith("key#"));
		assertEquals("key#68 ", EmulatedPhone.onUiThread(EmulatedPhone::overlayText));

		final StandInState.User account = server.getAccount("79161234567");
		assertNotNull(account);
		assertEquals("Anna", account.nick);
		assertEquals(25, account.age);
		assertTrue(!account.male);
		assertEquals("yes", Preferences.getInstance().get("user.", "registered"));
		final LoginScreen login = EmulatedPhone.onUiThread(() -> (LoginScreen) ((WelcomeScreen) EmulatedPhone.screen()).getChild(1));
		assertEquals("9161234567", login.phoneInput.getText());
		assertEquals("7", login.getPrefix());

		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the login tab", 5000, () -> EmulatedPhone.overlay() == null);
		// the focus is on the password field; the submit button is two rows down
		EmulatedPhone.type(account.password);
		EmulatedPhone.key(-2);
		EmulatedPhone.key(-2);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the home page", 20000, () -> EmulatedPhone.screen() instanceof DefaultPage);
		assertTrue(server.isOnline(account.id));
		assertEquals(account.password, Preferences.getInstance().get("login.", "password"));
		assertEquals("9161234567", Preferences.getInstance().get("login.", "phone"));
		assertEquals("yes", Preferences.getInstance().get("user.", "autologon"));
		// the post-login start: the stand-in never activates, so the activation notice shows
		EmulatedPhone.waitFor("the activation notice", 10000, () -> EmulatedPhone.overlayText().contains("key#432"));
	}
}
