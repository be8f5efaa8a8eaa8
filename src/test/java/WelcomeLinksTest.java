import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * The welcome screen's other ways out: its information soft key hands the privacy page to the
 * phone's browser and stays; the login tab's second link (79) shows the closing notice and quits.
 */
public class WelcomeLinksTest {
	@Test
	public void informationKeyOpensThePrivacyPageAndTheLinkQuits() throws Exception {
		final List<String> platformRequests = new CopyOnWriteArrayList<>();
		Message.addListener((level, title, text, error) -> platformRequests.add(String.valueOf(text)));
		final StandInServer server = new StandInServer(0);
		server.start();
		EmulatedPhone.start(server.getPort());
		EmulatedPhone.waitFor("the welcome screen", 60000, () -> EmulatedPhone.screen() instanceof WelcomeScreen);
		Thread.sleep(500);
		final WelcomeScreen welcome = (WelcomeScreen) EmulatedPhone.screen();
		EmulatedPhone.key(-7);
		EmulatedPhone.waitFor("the platform request", 5000, () -> !platformRequests.isEmpty());
		assertTrue(platformRequests.get(0), platformRequests.get(0).endsWith(AppCore.getPrivacyUrl()));
		assertTrue(EmulatedPhone.screen() == welcome);

		EmulatedPhone.key(-4);
		final LoginScreen login = EmulatedPhone.onUiThread(() -> (LoginScreen) welcome.getChild(1));
		EmulatedPhone.waitFor("the phone field", 5000, () -> Display2.getCurrent().getFocused() == login.phoneInput);
		final Midlet midlet = (Midlet) AppCore.getInstance().midlet;
		// password, autologon, submit, then the link
		EmulatedPhone.key(-2);
		EmulatedPhone.key(-2);
		EmulatedPhone.key(-2);
		EmulatedPhone.key(-2);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the MIDlet quitting", 10000, () -> midlet.shutdownStarted);
		assertTrue(EmulatedPhone.screen() instanceof ExitScreen);
	}
}
