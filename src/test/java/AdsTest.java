/*
 * Logs in once with ad.count set to 5 and records the text of every Message listener call in a
 * shared list. The tests run in name order, and the second depends on the first. Test a waits for
 * one entry in DeviceRegistry queue 12, opens home button 6 and checks the single Descriptor on
 * the AdvertisementScreen. Test b runs OPEN_LINK on that row and expects a recorded message ending
 * with the ad's target.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/**
 * Ads with ad.count > 0: the ad button, queue 12 (42), OPEN_LINK hands the link to the platform.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdsTest {
	/**
	 * A copy-on-write list lets the listener add entries while the test thread reads them, with no
	 * locking.
	 */
	private static final List<String> platformRequests = new CopyOnWriteArrayList<>();
	private static StandInServer server;

	@BeforeClass
	public static void login() throws Exception {
		Message.addListener((level, title, text, error) -> platformRequests.add(String.valueOf(text)));
		server = PaymentSteps.server();
		server.putSetting("ad.count", "5");
		server.addAccount("79001110001", "secret1", "Alice", false, 25);
		PaymentSteps.login(server, "79001110001", "secret1");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void a_theAdButtonShowsTheAdsOfQueue12() throws Exception {
		PaymentSteps.waitFor("the ads", () -> DeviceRegistry.getQueue(12).size() == 1);
		PaymentSteps.openHomeButton(6);
		PaymentSteps.waitFor("the ad screen", () -> EmulatedPhone.screen() instanceof AdvertisementScreen
				&& ((AdvertisementScreen) EmulatedPhone.screen()).selectionModel.size() == 1);
		final Descriptor ad = (Descriptor) ((AdvertisementScreen) EmulatedPhone.screen()).selectionModel.get(0);
		assertEquals("Messenger", ad.title);
		assertEquals("http://localhost/", ad.target);
	}

	@Test
	public void b_openLinkHandsTheAdsTargetToThePlatform() throws Exception {
		// Cleared first so the wait only counts messages raised by the OPEN_LINK action.
		platformRequests.clear();
		PaymentSteps.rowAction(ActionMenu.OPEN_LINK);
		PaymentSteps.waitFor("the platform request", 5000, () -> !platformRequests.isEmpty());
		assertTrue(platformRequests.get(0), platformRequests.get(0).endsWith("http://localhost/"));
	}
}
