import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Friendship between the app's user (Alice) and other users (Bob, Carol: sessions of their own at
 * the stand-in): Bob's request reaches Alice as a notice, she accepts it, removes him from the
 * contacts tab, rejects his next request, asks him from a chat row (which answers his request)
 * and sees his removal; Carol turns Alice's request down and Alice removes her from the second
 * tab. Each change is seen on both sides. One app session, steps in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendshipTest {
	/**
	 * Shared by all steps. logIn sets the server, Alice, Bob and his session. Carol and her
	 * session are only set in e_ and are read again in f_.
	 */
	static StandInServer server;
	static long alice;
	static long bob;
	static SecondUser other;
	static SecondUser third;
	static long carol;

	@BeforeClass
	public static void logIn() throws Exception {
		server = new StandInServer(0);
		server.start();
		bob = server.addAccount("79002222222", "222222", "Bob", true, 30);
		// HomeLogin.start adds Alice's own account and returns its id. Bob's session is opened
		// only after she is logged in.
		alice = HomeLogin.start(server);
		// Closing the activation notice first means the later keys reach the home page, not the
		// overlay.
		Contacts.closeActivationNotice();
		other = new SecondUser(server.getPort(), "79002222222", "222222");
	}

	@Test
	public void a_acceptingARequestNoticeMakesBothFriends() throws Exception {
		// Bob's request is sent before the home page opens, so focusRow can find his notice row
		// there.
		other.send(15, Long.valueOf(alice));
		Contacts.openHomePage(0);
		final FriendshipLayout notice = Contacts.focusRow(FriendshipLayout.class, bob);
		assertEquals(3, notice.mode);
		Contacts.runAction(ActionMenu.FRIENDSHIP_ACCEPT);
		Contacts.confirm();
		EmulatedPhone.waitFor("the contact in queue 13", 10000, () -> Contacts.indexOf(13, bob) >= 0);
		assertTrue(server.getLinks().size() == 2);
		assertTrue(server.getNotices().get(0).read);
		// Element 1 of push 35 is TRUE on acceptance. In c_ the same element is FALSE after a
		// rejection.
		assertEquals(Boolean.TRUE, other.awaitPush(35)[1]);
		EmulatedPhone.waitFor("the notice gone", 10000, () -> !Contacts.asks(bob));
	}

	@Test
	public void b_removingTheFriendFromTheContactsTabTellsBoth() throws Exception {
		// The right soft key leaves the screen a_ ended on.
		EmulatedPhone.key(-7);
		EmulatedPhone.waitFor("the home page", 5000, () -> EmulatedPhone.screen() instanceof DefaultPage);
		Contacts.openHomePage(1);
		assertTrue(EmulatedPhone.screen() instanceof FriendsTab);
		// The first tab shows the mutual friends (queue 13); no label while queue 0 is empty.
		assertTrue(EmulatedPhone.onUiThread(() -> Contacts.list().selectionModel.size() == 1));
		Contacts.focusRow(ToggleItem.class, bob);
		Contacts.runAction(ActionMenu.REMOVE_FRIEND);
		Contacts.confirm();
		assertEquals(Long.valueOf(alice), other.awaitPush(34)[0]);
		// Both checks are needed: leaving queue 13 empties the tab's list, which the earlier check
		// saw at one row.
		EmulatedPhone.waitFor("the row gone", 5000, () -> Contacts.indexOf(13, bob) < 0 && Contacts.list().selectionModel.size() == 0);
		// Removal leaves no link at all, so in c_ the link at index 0 is the one Bob's new request
		// creates.
		assertTrue(server.getLinks().isEmpty());
	}

	@Test
	public void c_rejectingANewRequestTellsTheAsker() throws Exception {
		other.send(15, Long.valueOf(alice));
		EmulatedPhone.key(-7);
		EmulatedPhone.waitFor("the home page", 5000, () -> EmulatedPhone.screen() instanceof DefaultPage);
		Contacts.openHomePage(0);
		Contacts.focusRow(FriendshipLayout.class, bob);
		Contacts.runAction(ActionMenu.FRIENDSHIP_REJECT);
		Contacts.confirm();
		assertEquals(Boolean.FALSE, other.awaitPush(35)[1]);
		assertTrue(server.getLinks().get(0).rejected);
		EmulatedPhone.waitFor("the notice gone", 5000, () -> !Contacts.asks(bob));
	}

	@Test
	public void d_requestFromAChatRowAfterHisRequestMakesFriendsAndHisRemovalIsSeen() throws Exception {
		// Bob's message gives him a chat row (queue 11), which is where Alice's request is made
		// from.
		other.request(8, Long.valueOf(alice), "Hello");
		EmulatedPhone.waitFor("the chat row", 5000, () -> Contacts.indexOf(11, bob) >= 0);
		EmulatedPhone.key(-7);
		EmulatedPhone.waitFor("the home page", 5000, () -> EmulatedPhone.screen() instanceof DefaultPage);
		Contacts.openHomePage(0);
		Contacts.focusRow(ChatDialogScreen.class, bob);
		Contacts.runAction(ActionMenu.FRIENDSHIP_REQUEST);
		Contacts.confirm();
		// Bob had asked before: the request answers his, both are friends at once.
		assertEquals(Boolean.TRUE, other.awaitPush(35)[1]);
		EmulatedPhone.waitFor("the contact in queue 13", 5000, () -> Contacts.indexOf(13, bob) >= 0);
		// Bob's command 105 lists one pair, Alice's id with 0. The wait requires him gone from
		// both queue 13 and queue 14, so the removal does not leave a one-way contact.
		other.send(105, StandInCommands.list(new Object[] { new Long[] { Long.valueOf(alice), Long.valueOf(0) } }));
		EmulatedPhone.waitFor("the contact gone", 5000, () -> Contacts.indexOf(13, bob) < 0 && Contacts.indexOf(14, bob) < 0);
	}

	@Test
	public void e_aRejectedRequestLeavesTheUserOnTheSecondTab() throws Exception {
		// Carol's account is only added here, so the earlier steps ran without her.
		carol = server.addAccount("79003333333", "333333", "Carol", false, 22);
		third = new SecondUser(server.getPort(), "79003333333", "333333");
		third.request(8, Long.valueOf(alice), "Hi");
		EmulatedPhone.waitFor("the chat row", 5000, () -> Contacts.indexOf(11, carol) >= 0);
		EmulatedPhone.key(-7);
		EmulatedPhone.waitFor("the home page", 5000, () -> EmulatedPhone.screen() instanceof DefaultPage);
		Contacts.openHomePage(0);
		Contacts.focusRow(ChatDialogScreen.class, carol);
		Contacts.runAction(ActionMenu.FRIENDSHIP_REQUEST);
		Contacts.confirm();
		// Push 110 carries an ItemList; the first Long of its first entry is sent back with
		// command 112 and the value 1, after command 46.
		final Object[] notice = third.awaitPush(110);
		third.send(46, Long.valueOf(alice));
		third.send(112, ((Long[]) ((ItemList) notice[0]).toArray()[0])[0], Long.valueOf(1));
		// After Carol's answer, her row is in queue 14.
		EmulatedPhone.waitFor("the answer", 5000, () -> Contacts.indexOf(14, carol) >= 0);
		EmulatedPhone.key(-7);
		EmulatedPhone.waitFor("the home page", 5000, () -> EmulatedPhone.screen() instanceof DefaultPage);
		Contacts.openHomePage(1);
		// switchTo runs on the UI thread; it selects the second tab, whose list must hold Carol's
		// row alone.
		EmulatedPhone.onUiThread(() -> {
			((FriendsTab) EmulatedPhone.screen()).switchTo(1);
			return null;
		});
		assertTrue(Contacts.list() instanceof FriendsPanel);
		assertEquals(1, (int) EmulatedPhone.onUiThread(() -> Contacts.list().selectionModel.size()));
		assertEquals(carol, ((ChatListItem) EmulatedPhone.onUiThread(() -> Contacts.list().selectionModel.get(0))).channel.id.longValue());
	}

	@Test
	public void f_removingTheOneWayContactFromTheSecondTabTellsHer() throws Exception {
		// Continues on the second tab that e_ left open.
		Contacts.focusRow(ToggleItem.class, carol);
		Contacts.runAction(ActionMenu.REMOVE_FRIEND);
		Contacts.confirm();
		assertEquals(Long.valueOf(alice), third.awaitPush(34)[0]);
		EmulatedPhone.waitFor("the row gone", 5000, () -> Contacts.indexOf(14, carol) < 0 && Contacts.list().selectionModel.size() == 0);
		assertTrue(server.getLinks().stream().noneMatch(l -> l.from == alice && l.to == carol));
	}
}
