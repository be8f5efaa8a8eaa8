import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TimerTask;

import org.junit.Test;

/**
 * Statistics and error reports: the groups the server's settings name are counted and sent on the
 * command channel when the reporter's minute is up; a group the settings leave out is not; an error
 * in a task on the event thread goes out as an error report with the device's details.
 */
public class StatsReportTest {
	@Test
	public void namedGroupsAndErrorsAreReported() throws Exception {
		final StandInServer server = new StandInServer(0);
		server.putSetting("stat.serialization", null);
		server.putSetting("error.dump", "true");
		server.start();
		EmulatedPhone.start(server.getPort());
		EmulatedPhone.waitFor("the welcome screen", 60000, () -> EmulatedPhone.screen() instanceof WelcomeScreen);
		Platform.getInstance().callSerially(() -> {
			throw new IllegalStateException("broken task");
		});
		Thread.sleep(500);
		((TimerTask) AppCore.getInstance().network.getDispatcher()).run();
		Thread.sleep(1000);
		final StringBuilder names = new StringBuilder();
		String errors = "";
		for (final Object report : server.getReports()) {
			if (report instanceof String) {
				errors += report;
			} else {
				for (final Object entry : ((ObjectList) report).toArray()) {
					names.append(((ItemList) entry).getModel().next()).append(' ');
				}
			}
		}
		assertTrue(names.indexOf("encryption/encode") >= 0);
		assertFalse(names.indexOf("serialization/") >= 0);
		assertTrue(errors.contains("broken task") && errors.contains("Platform ["));
	}
}
