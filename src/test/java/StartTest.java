import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: the app connects to the server, loads the regions and shows the welcome screen. */
public class StartTest {
	@Test
	public void startShowsTheRegistrationTabOfTheWelcomeScreen() throws Exception {
		final StandInServer server = new StandInServer(0);
		server.start();
		EmulatedPhone.start(server.getPort());
		EmulatedPhone.waitFor("the welcome screen", 60000, () -> EmulatedPhone.screen() instanceof WelcomeScreen);
		assertEquals(2, AppCore.getInstance().network.getState((byte) 0));
		assertTrue(RegionCatalog.rootRegion.items.size() > 0);
		// the stand-in's catalogue is newer than the built-in one: its fields replace the known ones
		assertEquals(1, RegionCatalog.getInstance().getRegion("0").options.length);
		assertEquals(3, RegionCatalog.getInstance().getRegion("77").minLength);
	}
}
