import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Ignore and the blacklist: Alice ignores Bob from his request notice (44, with its confirm and
 * result note); the blacklist (78) lists him; unignore there (97) takes his row off the list.
 */
public class BlacklistTest {
	@Test
	public void ignoredUserIsListedAndUnignoringTakesTheRowOff() throws Exception {
		final StandInServer server = new StandInServer(0);
		server.start();
		final long bob = server.addAccount("79002222222", "222222", "Bob", true, 30);
		final long alice = HomeLogin.start(server);
		Contacts.closeActivationNotice();
		final SecondUser other = new SecondUser(server.getPort(), "79002222222", "222222");
		other.send(15, Long.valueOf(alice));
		Contacts.openHomePage(0);
		Contacts.focusRow(FriendshipLayout.class, bob);
		Contacts.runAction(ActionMenu.IGNORE);
		Contacts.confirm();
		EmulatedPhone.waitFor("the result note", 5000, () -> EmulatedPhone.overlayText().indexOf("key#23") >= 0);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("ignored at the stand-in", 5000, () -> server.getAccount(alice).ignored.contains(Long.valueOf(bob)));

		// The blacklist, as the own profile's options entry opens it.
		EmulatedPhone.onUiThread(() -> {
			AppCore.getInstance().callback.showScreen(new BlacklistScreen(), false);
			return null;
		});
		EmulatedPhone.waitFor("Bob's row", 5000, () -> Contacts.list().selectionModel.size() == 1);
		Contacts.focusRow(ItemSet.class, bob);
		Contacts.runAction(ActionMenu.UNIGNORE);
		Contacts.confirm();
		EmulatedPhone.waitFor("the result note", 5000, () -> EmulatedPhone.overlayText().indexOf("key#23") >= 0);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the row gone", 5000, () -> {
			final MixedList rows = Contacts.list().selectionModel;
			for (int i = 0; i < rows.size(); i++) {
				if (rows.get(i) instanceof ItemSet) {
					return false;
				}
			}
			return true;
		});
		EmulatedPhone.waitFor("unignored at the stand-in", 5000, () -> server.getAccount(alice).ignored.isEmpty());
		// the emptied list shows no loading label: nothing more is coming
		assertFalse(EmulatedPhone.onUiThread(Contacts::showsLoading));
	}
}
