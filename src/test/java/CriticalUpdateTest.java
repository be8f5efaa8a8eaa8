import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The server announces another version and marks it critical: the start stops at the update confirm. */
public class CriticalUpdateTest {
	@Test
	public void criticalUpdateStopsTheStartAtTheConfirm() throws Exception {
		final StandInServer server = new StandInServer(0);
		server.setVersion("2.0.0");
		server.putSetting("critical-update", "true");
		server.start();
		EmulatedPhone.start(server.getPort());
		EmulatedPhone.waitFor("the update confirm", 60000, () -> EmulatedPhone.overlayText().contains("key#435"));
		Thread.sleep(2000);
		assertNull(EmulatedPhone.screen());
		assertSame(AppCore.getInstance().callback, Display2.getCurrent());
	}
}
