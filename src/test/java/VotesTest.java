import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Votes on Bob from his rating row: cost prompt, SMS checkout without coins (54, unpaid), wallet with
 * coins (paid); then the payment statuses the code tells apart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VotesTest {
	/**
	 * Started once in login and stopped once in stop.
	 */
	private static StandInServer server;
	private static long alice;
	private static long bob;

	@BeforeClass
	public static void login() throws Exception {
		server = PaymentSteps.server();
		bob = server.addAccount("79001110002", "secret2", "Bob", true, 27);
		alice = server.addAccount("79001110001", "secret1", "Alice", false, 25);
		PaymentSteps.login(server, "79001110001", "secret1");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/**
	 * Returns home, opens the ranking, focuses Bob's row, picks the action and confirms the cost
	 * prompt with key -5.
	 */
	private static void voteOnBob(final StickerInfo action) throws Exception {
		GiftsTest.backHome();
		PaymentSteps.openRanking(3);
		PaymentSteps.focusRowOf(bob);
		PaymentSteps.rowAction(action);
		PaymentSteps.waitFor("the cost prompt", 5000, () -> EmulatedPhone.overlay() instanceof DialogScreen);
		EmulatedPhone.key(-5);
	}

	@Test
	public void a_voteForWithoutCoinsGoesBySmsAndEndsUnpaid() throws Exception {
		voteOnBob(ActionMenu.VOTE_FOR);
		PaymentSteps.waitFor("the checkout", 5000, () -> EmulatedPhone.overlay() instanceof DialogScreen);
		EmulatedPhone.key(-5);
		PaymentSteps.waitFor("the payment help", () -> EmulatedPhone.screen() instanceof SupportScreen);
		final String[] sms = PaymentSteps.lastSms();
		// The SMS goes to 5555 with a body starting "S1", then Alice's id and a space; on failure
		// the body is the assertion message.
		assertTrue(sms[1], sms[0].equals("5555") && sms[1].startsWith("S1" + alice + " "));
		assertEquals(0, server.getAccount(bob).likes);
		assertEquals(0, server.getMessages().size());
	}

	@Test
	public void b_voteAgainstWithCoinsIsPaidFromTheWallet() throws Exception {
		PaymentSteps.addCoins(server, alice, 2);
		PaymentSteps.waitFor("the coins", () -> DeviceRegistry.getInstance().getCurrentChat().getBalance() == 2);
		EmulatedPhone.key(-5);
		// Kept so the later check can show that the wallet vote sent no SMS.
		final String[] sms = PaymentSteps.lastSms();
		voteOnBob(ActionMenu.VOTE_AGAINST);
		PaymentSteps.waitFor("the vote counted", () -> server.getAccount(bob).dislikes == 1);
		// The two coins went to the vote, so Alice's server balance drops to 0.
		assertEquals(0, server.getAccount(alice).balance);
		PaymentSteps.waitFor("message 220", () -> EmulatedPhone.overlay() instanceof DialogScreen);
		assertEquals(0, DeviceRegistry.getInstance().getCurrentChat().getBalance());
		assertEquals(sms[2], PaymentSteps.lastSms()[2]);
		assertEquals(2, server.getMessages().get(0).type);
		EmulatedPhone.key(-5);
	}

	@Test
	public void c_waitingForTheSmsShowsNothingARepeatShowsItsNoticeBothTakeTheBalance() throws Exception {
		// Depends on b having closed message 220 with its last key press.
		PaymentSteps.waitFor("no notice", 5000, () -> EmulatedPhone.overlay() == null);
		reply55(1, 4);
		Thread.sleep(500);
		assertEquals(null, EmulatedPhone.overlay());
		assertEquals(4, DeviceRegistry.getInstance().getCurrentChat().getBalance());
		reply55(3, 6);
		PaymentSteps.waitFor("notice 511", 5000, () -> EmulatedPhone.overlay() instanceof DialogScreen);
		assertEquals(6, DeviceRegistry.getInstance().getCurrentChat().getBalance());
	}

	/** Reply 55 (photo unblock) with the status and balance, as the network hands it over. */
	private static void reply55(final long status, final long balance) throws Exception {
		EmulatedPhone.onUiThread(() -> {
			// Runs on the UI thread as a network reply would, bypassing the server: status 1 shows
			// no overlay, status 3 shows notice 511.
			new CommandHandler(Long.valueOf(55), new Object[0]).onResponse(Long.valueOf(55), new Object[] { status, balance });
			return null;
		});
	}
}
