/*
 * Has Alice give presents on one app session, against the server from PaymentSteps, in
 * NAME_ASCENDING order, so each step relies on the balance and screen left by the one before. b_
 * leaves the balance at 0 with no present stored. c_ credits 12 coins. d_ spends from them, and
 * the balance falls from 12 to 7, so that gift took 5 coins. e_ checks Bob's profile, and f_ has
 * Bob's own SecondUser session send Alice gift 202. backHome brings the phone back to the home
 * page between steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Alice gives Bob a present from his rating row (MAKE_PRESENT, 40, 41, the note, 57): by SMS without
 * coins (unpaid), from the wallet with coins pushed (53); Bob's profile strip, her own presents (45).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GiftsTest {
	/**
	 * Shared by all steps and set once in login.
	 */
	private static StandInServer server;
	private static long alice;
	private static long bob;

	@BeforeClass
	public static void login() throws Exception {
		// Bob's account is added before Alice's; only Alice logs in on the phone.
		server = PaymentSteps.server();
		bob = server.addAccount("79001110002", "secret2", "Bob", true, 27);
		alice = server.addAccount("79001110001", "secret1", "Alice", false, 25);
		PaymentSteps.login(server, "79001110001", "secret1");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void a_makePresentShowsTheCategoriesThenTheGiftsWithTheirPictures() throws Exception {
		PaymentSteps.openRanking(3);
		PaymentSteps.focusRowOf(bob);
		PaymentSteps.rowAction(ActionMenu.MAKE_PRESENT);
		PaymentSteps.waitFor("the categories", () -> EmulatedPhone.screen() instanceof GiftCategoriesForm);
		// The categories screen loads two rows into queue 15.
		assertEquals(2, DeviceRegistry.getQueue(15).size());
		// the rows' view is laid out where it is painted, so its name label gets room
		final Panel row = (Panel) ContainerList.getRenderer(((GiftCategoriesForm) EmulatedPhone.screen()).list);
		// Waits until the second child of the row renderer has a width, which it gets only once
		// the row has been laid out.
		PaymentSteps.waitFor("a painted row's name", 5000, () -> row.getComponent(1).getWidth() > 0);
		EmulatedPhone.key(-5);
		PaymentSteps.waitFor("the gifts of category 1", () -> EmulatedPhone.screen() instanceof PresentsScreen);
		final PresentsScreen gifts = (PresentsScreen) EmulatedPhone.screen();
		PaymentSteps.waitFor("three gifts", 5000, () -> gifts.selectionModel.size() == 3);
		// Gift 101 is the first row. d_ buys the same one, which its check on giftId relies on.
		assertEquals(Long.valueOf(101), ((ActionTarget) gifts.selectionModel.get(0)).key);
		PaymentSteps.waitFor("the first gift's picture", () -> {
			final Image2 picture = DeviceRegistry.getInstance().getImage((byte) 0, Long.valueOf(101));
			// A width above 1 is required, not just a non-null image.
			return picture != null && picture.getWidth() > 1;
		});
	}

	@Test
	public void b_withoutCoinsThePresentIsOfferedBySmsAndEndsUnpaid() throws Exception {
		// Fire on the focused gift 101 opens the note editor.
		EmulatedPhone.key(-5);
		PaymentSteps.acceptEditor("For you");
		PaymentSteps.waitFor("the checkout", 5000, () -> EmulatedPhone.overlay() instanceof DialogScreen);
		// With a balance of 0, accepting the checkout leads to the SMS route and the payment help
		// screen.
		EmulatedPhone.key(-5);
		PaymentSteps.waitFor("the payment help", () -> EmulatedPhone.screen() instanceof SupportScreen);
		final String[] sms = PaymentSteps.lastSms();
		// The SMS goes to "5555", and its text starts with "Sc", Alice's id and a space. The text
		// is also the failure message.
		assertTrue(sms[1], sms[0].equals("5555") && sms[1].startsWith("Sc" + alice + " "));
		assertEquals(0, server.getPresents().size());
		assertEquals(0, DeviceRegistry.getInstance().getCurrentChat().getBalance());
	}

	@Test
	public void c_coinsCreditedByTheServerArePushedWithMessage473() throws Exception {
		// b_ ended on the payment help screen, so the phone first goes back home.
		backHome();
		// addCoins returns the new balance, here 12 from 0.
		assertEquals(12, PaymentSteps.addCoins(server, alice, 12));
		PaymentSteps.waitFor("the new balance", () -> DeviceRegistry.getInstance().getCurrentChat().getBalance() == 12);
		PaymentSteps.waitFor("message 473", 5000, () -> EmulatedPhone.overlay() instanceof DialogScreen);
		EmulatedPhone.key(-5);
		// Waiting for the overlay to close lets d_ start with no dialog up.
		PaymentSteps.waitFor("the notice closed", 5000, () -> EmulatedPhone.overlay() == null);
	}

	@Test
	public void d_withCoinsThePresentIsPaidFromTheWallet() throws Exception {
		// The last SMS is kept so its element 2 can be compared after the wallet payment.
		final String[] sms = PaymentSteps.lastSms();
		PaymentSteps.openRanking(3);
		PaymentSteps.focusRowOf(bob);
		PaymentSteps.rowAction(ActionMenu.MAKE_PRESENT);
		PaymentSteps.waitFor("the categories", () -> EmulatedPhone.screen() instanceof GiftCategoriesForm);
		EmulatedPhone.key(-5);
		PaymentSteps.waitFor("the gifts", () -> EmulatedPhone.screen() instanceof PresentsScreen);
		// The first fire opens the first category, the second picks gift 101. Unlike b_, no
		// checkout dialog follows the note.
		EmulatedPhone.key(-5);
		PaymentSteps.acceptEditor("From my coins");
		PaymentSteps.waitFor("the present at the stand-in", () -> server.getPresents().size() == 1);
		final StandInState.Present present = server.getPresents().get(0);
		// The four fields are compared as one string, so a mismatch shows all of them.
		assertEquals(alice + " " + bob + " 101 From my coins", present.from + " " + present.to + " " + present.giftId + " " + present.text);
		// The server's 12 coins drop to 7, and the phone's balance must match.
		assertEquals(7, server.getAccount(alice).balance);
		PaymentSteps.waitFor("message 380", () -> EmulatedPhone.overlay() instanceof DialogScreen);
		assertEquals(7, DeviceRegistry.getInstance().getCurrentChat().getBalance());
		assertEquals(sms[2], PaymentSteps.lastSms()[2]);
		// Closes the dialog of message 380.
		EmulatedPhone.key(-5);
	}

	@Test
	public void e_theProfileOfTheRecipientShowsThePresentInItsStrip() throws Exception {
		backHome();
		PaymentSteps.openRanking(3);
		PaymentSteps.focusRowOf(bob);
		PaymentSteps.rowAction(ActionMenu.PROFILE);
		PaymentSteps.waitFor("Bob's profile", () -> EmulatedPhone.screen() instanceof ProfileScreen);
		final ProfilePanel profile = (ProfilePanel) EmulatedPhone.screen();
		assertEquals(Long.valueOf(bob), profile.profile.id);
		// presentItems is private, so it is read by reflection; HomeLogin.field searches the
		// superclasses too.
		PaymentSteps.waitFor("the presents strip", () -> ((java.util.Vector) HomeLogin.field(profile, "presentItems")).size() == 1);
		assertEquals(1, profile.profile.getPresentCount());
	}

	@Test
	public void f_ownPresentsListTheOneBobGaveAndShowTheGift() throws Exception {
		// Bob gets 5 coins first, and his request 57 (Alice, gift 202, "Thanks") must answer 0.
		// The try block closes his session.
		PaymentSteps.addCoins(server, bob, 5);
		try (SecondUser bobPhone = new SecondUser(server.getPort(), "79001110002", "secret2")) {
			assertEquals(Long.valueOf(0), bobPhone.request(57, new Long[] { alice, 202L }, "Thanks", null)[0]);
		}
		backHome();
		PaymentSteps.menuEntry(MenuScreen.profileCommand);
		PaymentSteps.waitFor("the own profile", () -> EmulatedPhone.screen() instanceof ProfilePanel);
		PaymentSteps.menuEntry(MenuScreen.presentsCommand);
		// The screen can show before its rows arrive, so the wait also needs an ItemOffer in the
		// first row.
		PaymentSteps.waitFor("the own presents", () -> EmulatedPhone.screen() instanceof PresentsOwnList
				&& ((PresentsOwnList) EmulatedPhone.screen()).selectionModel.get(0) instanceof ItemOffer);
		final ItemOffer row = (ItemOffer) ((PresentsOwnList) EmulatedPhone.screen()).selectionModel.get(0);
		assertEquals(Long.valueOf(202), row.offer.key);
		assertEquals(Long.valueOf(bob), row.channel.id);
		// Bob's profile changing (17) redraws his rows and adds none
		final PresentsOwnList list = (PresentsOwnList) EmulatedPhone.screen();
		final int rows = EmulatedPhone.onUiThread(() -> list.selectionModel.size());
		// onDataChanged is called directly on the UI thread. The row count must stay the same, and
		// the same row object must stay first.
		EmulatedPhone.onUiThread(() -> {
			list.onDataChanged(17, row.channel);
			return null;
		});
		assertEquals(rows, (int) EmulatedPhone.onUiThread(() -> list.selectionModel.size()));
		assertSame(row, EmulatedPhone.onUiThread(() -> list.selectionModel.get(0)));
		// Bob's row in the own presents list gives the VIEW_GIFT action, which shows the gift in a
		// dialog.
		PaymentSteps.focusRowOf(bob);
		PaymentSteps.rowAction(ActionMenu.VIEW_GIFT);
		PaymentSteps.waitFor("the gift", 5000, () -> EmulatedPhone.overlay() instanceof DialogScreen);
	}

	/** Back with the right soft key until the home page shows. */
	static void backHome() throws Exception {
		// At most six presses; the loop stops as soon as the home page shows. The wait after it
		// covers a screen change still pending from the last press.
		for (int i = 0; i < 6 && !(EmulatedPhone.screen() instanceof DefaultPage); i++) {
			EmulatedPhone.key(-7);
		}
		PaymentSteps.waitFor("the home page", 5000, () -> EmulatedPhone.screen() instanceof DefaultPage);
	}
}
