import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A request made before the asked user's login puts the asker on her contacts' second tab (104);
 * she confirms it from his row there, and each side lists the other once, as a friend.
 */
public class FriendFromSecondTabTest {
	@Test
	public void confirmingFromTheSecondTabListsTheNewFriendOnce() throws Exception {
		final StandInServer server = new StandInServer(0);
		server.start();
		final long anna = server.addAccount(OwnProfileTest.PHONE, "secret", "Anna", false, 25);
		final long boris = server.addAccount("79005556677", "pw12", "Boris", true, 30);
		final SecondUser him = new SecondUser(server.getPort(), "79005556677", "pw12");
		him.send(15, Long.valueOf(anna));
		OwnProfileTest.login(server);
		Contacts.openHomePage(1);
		EmulatedPhone.onUiThread(() -> {
			((FriendsTab) EmulatedPhone.screen()).switchTo(1);
			return null;
		});
		Contacts.focusRow(ToggleItem.class, boris);
		Contacts.runAction(ActionMenu.FRIENDSHIP_REQUEST);
		Contacts.confirm();
		// his side: the answer (35) files her as a friend
		assertEquals(Boolean.TRUE, him.awaitPush(35)[1]);
		// her side: a friend on the first tab (13), not also pending there (1) nor left on the second tab (14)
		EmulatedPhone.waitFor("the friend listed once", 5000,
				() -> Contacts.indexOf(13, boris) >= 0 && Contacts.indexOf(1, boris) < 0 && Contacts.indexOf(14, boris) < 0);
	}
}
