/*
 * Starts a server with Alice and Bob, logs the emulated phone in as Alice and keeps a separate
 * connection for Bob, who holds ten coins. Test a has Bob send gift 201 with command 57, waits for
 * Bob's row in queue 11, opens the messages tab and views the gift. Test b, run after a by name
 * order, hides that row. bobRow scans queue 11 afresh on every call, so the waits can see the row
 * appear and then disappear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A present from user B (paid from B's coins) makes A's row a gift row, whose VIEW_GIFT shows the
 * gift with its text; HIDE_HISTORY then takes the row away on the phone only (no command 123).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReceivedGiftTest {
	private static StandInServer server;
	private static long alice;
	private static long bob;
	/**
	 * Open for the whole class and closed in stop before the server stops.
	 */
	private static SecondUser bobPhone;

	@BeforeClass
	public static void login() throws Exception {
		server = new StandInServer(0);
		server.start();
		alice = server.addAccount("79001140001", "secret1", "Alice", false, 25);
		bob = server.addAccount("79001140002", "secret2", "Bob", true, 27);
		EmulatedPhone.start(server.getPort());
		EmulatedPhone.waitFor("the welcome screen", 60000, () -> EmulatedPhone.screen() instanceof WelcomeScreen);
		MessagesTest.loginAs("79001140001", "secret1");
		bobPhone = new SecondUser(server.getPort(), "79001140002", "secret2");
		// Added after Bob's login to pay for the gift sent in test a.
		PaymentSteps.addCoins(server, bob, 10);
	}

	@AfterClass
	public static void stop() throws Exception {
		bobPhone.close();
		server.stop();
	}

	private static ChatDialogScreen bobRow() {
		// Returns null when queue 11 holds no ChatDialogScreen for Bob's id.
		for (Object row : DeviceRegistry.getQueue(11)) {
			if (row instanceof ChatDialogScreen && ((ChatDialogScreen) row).channel.id.longValue() == bob) {
				return (ChatDialogScreen) row;
			}
		}
		return null;
	}

	@Test
	public void a_viewGiftShowsTheReceivedPresentWithItsText() throws Exception {
		// The Long array holds the recipient and the gift id, followed by the gift text.
		bobPhone.request(57, new Long[] { Long.valueOf(alice), Long.valueOf(201) }, "For you", null);
		EmulatedPhone.waitFor("the gift row", 10000, () -> bobRow() != null);
		final MessageItem gift = (MessageItem) bobRow().getDialogs().lastElement();
		assertEquals(MessageItem.SENT_GIFT, gift.kind);
		assertEquals(Long.valueOf(201), gift.giftId);
		// A received gift gives the row type 4.
		assertEquals(4, bobRow().getRowType());
		EmulatedPhone.onUiThread(() -> {
			AppCore.getInstance().callback.showScreen(new MessagesTab(), false);
			return null;
		});
		EmulatedPhone.waitFor("the messages list", 10000, () -> EmulatedPhone.screen() instanceof MessagesTab
				&& ((MessagesTab) EmulatedPhone.screen()).selectionModel.indexOf(bobRow()) == 0);
		MessagesTest.perform(ActionMenu.VIEW_GIFT);
		// Spaces are removed before the search, so "For you" is found however the overlay spaces
		// its text.
		EmulatedPhone.waitFor("the gift", 5000, () -> EmulatedPhone.overlayText().replace(" ", "").indexOf("Foryou") >= 0);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the gift closed", 5000, () -> EmulatedPhone.overlay() == null);
	}

	@Test
	public void b_hideHistoryTakesTheRowAwayOnThePhoneOnly() throws Exception {
		MessagesTest.perform(ActionMenu.HIDE_HISTORY);
		EmulatedPhone.waitFor("the row gone", 5000, () -> bobRow() == null);
		assertTrue(EmulatedPhone.screen() instanceof MessagesTab);
		// The pause gives any command from the phone time to reach the server before the flag is
		// checked.
		Thread.sleep(500);
		// The gift is the only message on the server, at index 0, and it must not be marked
		// hidden.
		assertFalse(server.getMessages().get(0).hiddenForRecipient);
	}
}
