import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Complaints: about another user's photo from the user's profile page (74) and about a message
 * on a region's broadcast board (84), each after its confirm.
 */
public class ComplaintsTest {
	@Test
	public void photoComplaintFromTheProfilePageReachesTheServer() throws Exception {
		final StandInServer server = new StandInServer(0);
		server.start();
		final long bob = server.addAccount("79002222222", "222222", "Bob", true, 30);
		final long alice = HomeLogin.start(server);
		Contacts.closeActivationNotice();
		final SecondUser other = new SecondUser(server.getPort(), "79002222222", "222222");
		other.send(15, Long.valueOf(alice));
		Contacts.openHomePage(0);
		Contacts.focusRow(FriendshipLayout.class, bob);
		Contacts.runAction(ActionMenu.PROFILE);
		EmulatedPhone.waitFor("Bob's profile", 5000, () -> EmulatedPhone.screen() instanceof ProfileScreen);
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the profile's action list", 5000, () -> EmulatedPhone.overlay() instanceof ActionList);
		final BaseScreen list = EmulatedPhone.overlay();
		// All its rows on screen, directly above the soft keys.
		assertEquals(list.getParent().getHeight(), list.getY() + list.getHeight());
		Contacts.pick(ActionMenu.PHOTO_COMPLAIN);
		Contacts.confirm();
		EmulatedPhone.waitFor("the complaint", 5000, () -> server.getComplaints().size() == 1);
		assertEquals(74, server.getComplaints().get(0).command);
		assertEquals(bob, server.getComplaints().get(0).target);
		assertEquals(alice, server.getComplaints().get(0).reporter);

		// The board of a region (chosen as the settings choose one), with a post of Bob's.
		EmulatedPhone.onUiThread(() -> {
			RegionCatalog.getInstance().addRegion(RegionCatalog.getInstance().getRegion("77"));
			return null;
		});
		Thread.sleep(1000);
		final long post = server.postBroadcast(bob, "77", "Hello, region");
		for (int i = 0; i < 3 && !(EmulatedPhone.screen() instanceof DefaultPage); i++) {
			EmulatedPhone.key(-7);
		}
		Contacts.openHomePage(5);
		EmulatedPhone.waitFor("the board", 5000, () -> EmulatedPhone.screen() instanceof BroadcastMessageScreen);
		Contacts.focusRow(LongKeyedEntry.class, bob);
		Contacts.runAction(ActionMenu.MESSAGE_COMPLAIN);
		Contacts.confirm();
		EmulatedPhone.waitFor("the second complaint", 5000, () -> server.getComplaints().size() == 2);
		assertEquals(84, server.getComplaints().get(1).command);
		assertEquals(post, server.getComplaints().get(1).target);
	}
}
