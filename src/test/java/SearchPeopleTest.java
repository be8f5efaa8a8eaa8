import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * People search from the main menu's first entry: the filter's fields go out with command 16, the
 * stand-in answers with the matching users page by page, and a found user's profile opens.
 */
public class SearchPeopleTest {
	@Test
	public void searchFindsUsersAndOpensAProfile() throws Exception {
		final StandInServer server = new StandInServer(0);
		server.start();
		server.addAccount(OwnProfileTest.PHONE, "secret", "Anna", false, 25);
		server.addAccount("79005556677", "pw12", "Boris", true, 30);
		server.addAccount("79005556688", "pw12", "Bob", true, 52);
		server.addAccount("79005556699", "pw12", "Vera", false, 31);
		OwnProfileTest.login(server);
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the menu", 5000, () -> EmulatedPhone.overlay() instanceof MenuScreen);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the search filter", 5000, () -> EmulatedPhone.screen() instanceof SearchFilterScreen);
		// the name field, then men (the default for a woman), age 30-39
		EmulatedPhone.onUiThread(() -> {
			((TextArea) OwnProfileTest.field(EmulatedPhone.screen(), "nameField")).setText("b");
			((ComboBox) OwnProfileTest.field(EmulatedPhone.screen(), "rangeCombo")).setSelectedIndex(4);
			return null;
		});
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the results", 10000, () -> EmulatedPhone.screen() instanceof SearchResultModule
				&& ((SearchResultModule) EmulatedPhone.screen()).getLoadedCount() > 0);
		Thread.sleep(1000);
		final SearchResultModule results = (SearchResultModule) EmulatedPhone.onUiThread(() -> EmulatedPhone.screen());
		assertEquals(1, (int) EmulatedPhone.onUiThread(() -> results.getLoadedCount()));
		// the row's actions, the first of them: PROFILE
		EmulatedPhone.key(-2);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the row's actions", 5000, () -> EmulatedPhone.overlay() instanceof ActionList);
		// the list starts at the row's second action; up wraps round to the first, PROFILE
		EmulatedPhone.key(-1);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("Boris's profile", 10000, () -> EmulatedPhone.screen() instanceof ProfileScreen
				&& "Boris".equals(((ProfileScreen) EmulatedPhone.screen()).profile.getDisplayName())
				&& ((ProfileScreen) EmulatedPhone.screen()).profile.getRegistrationDate() != null);

		// the contacts page's search key: people the user knows, by phone number
		EmulatedPhone.onUiThread(() -> {
			AppCore.getInstance().callback.showScreen(new FriendsTab(), false);
			return null;
		});
		EmulatedPhone.waitFor("the contacts page", 5000, () -> EmulatedPhone.screen() instanceof FriendsTab);
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the search by phone", 5000, () -> EmulatedPhone.screen() instanceof SearchFilterScreen);
		EmulatedPhone.onUiThread(() -> {
			((TextArea) OwnProfileTest.field(EmulatedPhone.screen(), "cityField")).setText("79005556699");
			return null;
		});
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("Vera found", 10000, () -> EmulatedPhone.screen() instanceof SearchResultModule
				&& ((SearchResultModule) EmulatedPhone.screen()).getLoadedCount() == 1
				&& "Vera".equals(((ChatListItem) ((SearchResultModule) EmulatedPhone.screen()).selectionModel.get(0)).channel.getNickname()));
	}
}
