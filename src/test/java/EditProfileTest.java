import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

/**
 * A save of the own profile that the server does not answer (it went away) shows message 307; a
 * profile update reaching the form, opened with the profile complete, rebuilds its fields.
 */
public class EditProfileTest {
	@Test
	public void aSaveThatIsNotTakenShowsTheSaveError() throws Exception {
		// the server goes away when the save arrives, before it answers
		final StandInServer server = new StandInServer(0) {
			@Override
			protected void received(final int cmd) {
				if (cmd == 32) {
					stop();
				}
			}
		};
		server.start();
		server.addAccount(OwnProfileTest.PHONE, "secret", "Anna", false, 25);
		OwnProfileTest.login(server);
		OwnProfileTest.openOwnProfile();
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the profile menu", 5000, () -> EmulatedPhone.overlay() instanceof MenuScreen);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the editor", 10000, () -> EmulatedPhone.screen() instanceof EditProfileForm
				&& OwnProfileTest.field(EmulatedPhone.screen(), "nicknameField") != null && EmulatedPhone.overlay() == null);
		final EditProfileForm form = (EditProfileForm) EmulatedPhone.onUiThread(() -> EmulatedPhone.screen());
		// opened with the city known, it has no loading dialog to close when the profile changes (17)
		EmulatedPhone.onUiThread(() -> {
			form.onDataChanged(17, DeviceRegistry.getInstance().getCurrentChat());
			return null;
		});
		OwnProfileTest.fill(form, "Anya", new Date(20L * 365 * 86400000L));
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the save error", 20000, () -> EmulatedPhone.overlayText().startsWith("key#307"));
		// no answer: the form stays and the profile keeps its name
		assertTrue(EmulatedPhone.onUiThread(() -> EmulatedPhone.screen() == form
				&& "Anna".equals(DeviceRegistry.getInstance().getCurrentChat().getNickname())));
	}
}
