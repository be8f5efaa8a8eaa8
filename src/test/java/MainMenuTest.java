import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The main menu of the home page (left soft key) and of the own profile: each entry opens what
 * it names.
 */
public class MainMenuTest {
	@Test
	public void eachMenuEntryOpensWhatItNames() throws Exception {
		final StandInServer server = new StandInServer(0);
		server.start();
		HomeLogin.start(server);
		HomeLogin.dismissOverlays();
		final DefaultPage home = (DefaultPage) EmulatedPhone.screen();
		choose(MenuScreen.searchCommand, () -> EmulatedPhone.screen() instanceof SearchFilterScreen);
		back(home);
		choose(MenuScreen.settingsCommand, () -> EmulatedPhone.screen() instanceof SettingsScreen);
		back(home);
		choose(MenuScreen.backCommand, () -> EmulatedPhone.overlay() == null);
		assertSame(home, EmulatedPhone.screen());
		choose(MenuScreen.inviteCommand, () -> EmulatedPhone.display().getCurrent() instanceof InviteSmsForm);
		EmulatedPhone.command(javax.microedition.lcdui.Command.BACK);
		EmulatedPhone.waitFor("the canvas", 5000, () -> !(EmulatedPhone.display().getCurrent() instanceof InviteSmsForm));
		choose(MenuScreen.adsCommand, () -> EmulatedPhone.screen() instanceof AdvertisementScreen);
		back(home);
		choose(MenuScreen.profileCommand, () -> EmulatedPhone.screen() instanceof ProfilePanel);
		final BaseComponent profile = EmulatedPhone.screen();
		// The own profile's menu: profile (its editor), options (the ignore list), store (own presents)
		choose(MenuScreen.blacklistCommand, () -> EmulatedPhone.screen() instanceof BlacklistScreen);
		back(profile);
		choose(MenuScreen.presentsCommand, () -> EmulatedPhone.screen() instanceof PresentsOwnList);
		back(profile);
		choose(MenuScreen.profileCommand, () -> EmulatedPhone.screen() instanceof EditProfileForm);
		back(profile);
		back(home);
		// main menu: the home page afresh, with nothing under it
		choose(MenuScreen.mainMenuCommand, () -> EmulatedPhone.screen() instanceof DefaultPage && EmulatedPhone.screen() != home);
		assertEquals(1, ((java.util.Stack) HomeLogin.field(AppCore.getInstance().callback, "screenStack")).size());
		// exit: the MIDlet ends (what quitting sends and saves: QuitTest)
		final Object midlet = AppCore.getInstance().midlet;
		choose(MenuScreen.exitCommand, () -> Boolean.TRUE.equals(HomeLogin.field(midlet, "destroyed")));
	}

	/** Opens the menu with the left soft key, moves down to the entry (a menu keeps its last row) and fires it. */
	private static void choose(final Arguments entry, final Callable<Boolean> opened) throws Exception {
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the menu", 5000, () -> EmulatedPhone.overlay() instanceof MenuScreen);
		final Integer row = EmulatedPhone.onUiThread(() -> Integer.valueOf(Arrays.asList((Arguments[]) HomeLogin.field(EmulatedPhone.overlay(), "entries")).indexOf(entry)));
		assertTrue(row.intValue() >= 0);
		for (int i = 0; i < 12 && !row.equals(HomeLogin.field(EmulatedPhone.overlay(), "selected")); i++) {
			EmulatedPhone.key(-2);
		}
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the entry " + row, 5000, opened);
	}

	private static void back(final BaseComponent to) throws Exception {
		EmulatedPhone.key(-7);
		EmulatedPhone.waitFor("the screen before", 5000, () -> EmulatedPhone.screen() == to && EmulatedPhone.overlay() == null);
	}
}
