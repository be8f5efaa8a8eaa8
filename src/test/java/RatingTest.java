/*
 * Creates three accounts, gives Bob two coins and has Bob's own connection send command 54 for
 * Alice before the emulated phone logs in as Alice. Test a checks the ranking she then sees. Test
 * b runs after it by name order and starts the boost from the same rating screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rating (26, queue 7) after Bob voted for Alice on the wire; the boost (56) by SMS ends unpaid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RatingTest {
	private static StandInServer server;
	private static long alice;
	private static long bob;

	@BeforeClass
	public static void login() throws Exception {
		server = PaymentSteps.server();
		bob = server.addAccount("79001110002", "secret2", "Bob", true, 27);
		alice = server.addAccount("79001110001", "secret1", "Alice", false, 25);
		server.addAccount("79001110003", "secret3", "Carol", false, 30);
		// The coins are added first because command 54 is sent from Bob's balance.
		PaymentSteps.addCoins(server, bob, 2);
		try (SecondUser bobPhone = new SecondUser(server.getPort(), "79001110002", "secret2")) {
			// The first element of the answer must be 0, and try-with-resources closes Bob's
			// connection before Alice logs in.
			assertEquals(Long.valueOf(0), bobPhone.request(54, Long.valueOf(alice), Boolean.TRUE, null)[0]);
		}
		PaymentSteps.login(server, "79001110001", "secret1");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void a_theRankingShowsTheOwnEntryThenTheRankedUsers() throws Exception {
		PaymentSteps.openRanking(4);
		final RatingScreen rating = (RatingScreen) EmulatedPhone.screen();
		// Row 0 is the own entry with no prefix; from row 1 on, the ranked users carry "n."
		// prefixes matching their row index, so row 3 shows "3.".
		final NumberedTitle own = (NumberedTitle) rating.selectionModel.get(0);
		assertEquals(Long.valueOf(alice), own.channel.id);
		assertNull(own.prefix);
		final NumberedTitle first = (NumberedTitle) rating.selectionModel.get(1);
		assertEquals(Long.valueOf(alice), first.channel.id);
		assertEquals("1.", first.prefix);
		assertEquals(Long.valueOf(bob), ((NumberedTitle) rating.selectionModel.get(2)).channel.id);
		assertEquals("3.", ((NumberedTitle) rating.selectionModel.get(3)).prefix);
		// Alice holds Bob's one vote, so both her score and her rating are 1.
		assertEquals(1, DeviceRegistry.getInstance().getCurrentChat().getScore());
		assertEquals(1, DeviceRegistry.getInstance().getCurrentChat().getRating());
		// A ranked row is as tall as its name and its points line (string 246), beside the rank.
		EmulatedPhone.waitFor("the rows laid out", 5000, () -> rating.listView.getComponentAt(1).getHeight() > 0);
		// Read on the UI thread, after the wait above has seen the layout give the row a height.
		final int height = EmulatedPhone.onUiThread(() -> rating.listView.getComponentAt(1).getHeight());
		assertTrue(String.valueOf(height), height >= 2 * Message.ROW_HEIGHT);
	}

	@Test
	public void b_theBoostWithoutCoinsGoesBySmsAndEndsUnpaid() throws Exception {
		// Relies on test a having left the rating screen open.
		EmulatedPhone.key(-6);
		PaymentSteps.waitFor("the checkout", 5000, () -> EmulatedPhone.overlay() instanceof DialogScreen);
		EmulatedPhone.key(-5);
		PaymentSteps.waitFor("the payment help", () -> EmulatedPhone.screen() instanceof SupportScreen);
		final String[] sms = PaymentSteps.lastSms();
		// The SMS must go to 5555 with a text starting "S4", then Alice's id and a space; the text
		// is the failure message.
		assertTrue(sms[1], sms[0].equals("5555") && sms[1].startsWith("S4" + alice + " "));
		// The score stays at the 1 from Bob's vote, because the unpaid boost adds nothing.
		assertEquals(1, server.getAccount(alice).score);
	}
}
