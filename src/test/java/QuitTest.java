import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * Quit from the home page's right soft key: command 3 goes out while logged in, the dialogs and
 * preferences are written to the record stores, and the MIDlet is destroyed.
 */
public class QuitTest {
	@Test
	public void rightSoftKeyQuitsSendingLogoutAndSavingPreferences() throws Exception {
		final List<Integer> commands = new CopyOnWriteArrayList<Integer>();
		final StandInServer server = new StandInServer(0) {
			@Override
			protected void received(final int cmd) {
				commands.add(Integer.valueOf(cmd));
			}
		};
		server.start();
		final long me = HomeLogin.start(server);
		HomeLogin.dismissOverlays();
		final Midlet midlet = (Midlet) AppCore.getInstance().midlet;
		// The service's welcome dialog is in the list; a setting changed in memory only.
		EmulatedPhone.onUiThread(() -> {
			Preferences.getInstance().put("user.", "autologon", "no");
			return null;
		});
		EmulatedPhone.key(-7);
		EmulatedPhone.waitFor("the MIDlet destroyed", 10000, () -> Boolean.TRUE.equals(HomeLogin.field(midlet, "destroyed")));
		assertTrue(commands.contains(Integer.valueOf(3)));
		EmulatedPhone.waitFor("the stand-in session closed", 5000, () -> !server.isOnline(me));
		assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
		// What a fresh start reads from the record stores.
		final Constructor<Preferences> fresh = Preferences.class.getDeclaredConstructor();
		fresh.setAccessible(true);
		final Preferences stored = fresh.newInstance();
		assertEquals("no", stored.get("user.", "autologon"));
		assertEquals(String.valueOf(Profile.getServiceId()), stored.get("user.", "dialogs"));
		assertEquals(HomeLogin.PASSWORD, stored.get("login.", "password"));
	}
}
