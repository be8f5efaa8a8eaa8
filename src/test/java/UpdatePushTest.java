import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The server announces another version that is not critical: the prompt 435 shows over the welcome
 * screen (the start goes on), and taking the update asks for the download page while the app keeps
 * running.
 */
public class UpdatePushTest {
	@Test
	public void nonCriticalUpdatePromptLetsTheAppGoOn() throws Exception {
		final StandInServer server = new StandInServer(0);
		server.setVersion("2.0.0");
		server.start();
		EmulatedPhone.start(server.getPort());
		EmulatedPhone.waitFor("the prompt over the welcome screen", 60000,
				() -> EmulatedPhone.overlayText().contains("key#435") && EmulatedPhone.screen() instanceof WelcomeScreen);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the prompt closed", 5000, () -> EmulatedPhone.overlay() == null);
		Thread.sleep(1000);
		assertFalse(((Midlet) org.microemu.MIDletBridge.getCurrentMIDlet()).shutdownStarted);
		assertEquals(2, AppCore.getInstance().network.getState((byte) 0));
	}
}
