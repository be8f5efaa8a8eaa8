import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Vector;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Settings changed with the keys and saved with the left soft key: the Bluetooth scan mode,
 * notification flags, the volume slider and a region chat are kept in the record stores (a fresh
 * load reads them back), the volume is applied to the notifications, autologon is set.
 */
public class SettingsTest {
	@Test
	public void settingsAreSavedAppliedAndReadBackFromTheRecordStores() throws Exception {
		final StandInServer server = new StandInServer(0);
		server.start();
		HomeLogin.start(server);
		HomeLogin.dismissOverlays();
		final DefaultPage home = (DefaultPage) EmulatedPhone.screen();
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the menu", 5000, () -> EmulatedPhone.overlay() instanceof MenuScreen);
		EmulatedPhone.key(-2);
		EmulatedPhone.key(-2);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the settings", 5000, () -> EmulatedPhone.screen() instanceof SettingsScreen);
		final SettingsScreen settings = (SettingsScreen) EmulatedPhone.screen();
		assertTrue(SettingsStore.isEnabled(4L) && SettingsStore.isEnabled(2L));
		// A drag that starts on a row scrolls the rows by its length.
		final Panel view = (Panel) settings.getContainer();
		final Component sound = (Component) HomeLogin.field(settings, "soundOption");
		final DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		EmulatedPhone.onUiThread(() -> {
			final int x = sound.getAbsoluteX() + 5, y = sound.getAbsoluteY() + 5;
			access.pointerPressed(x, y);
			access.pointerDragged(x, y - 40);
			access.pointerReleased(x, y - 40);
			return null;
		});
		EmulatedPhone.waitFor("the rows scrolled", 5000, () -> view.getScrollY() == 40);
		// The last scan mode: no timed Bluetooth scanning.
		fire(settings, (Component) ((Vector) HomeLogin.field(HomeLogin.field(settings, "mainList"), "items")).elementAt(3));
		fire(settings, (Component) HomeLogin.field(settings, "soundOption"));
		fire(settings, (Component) HomeLogin.field(settings, "notifyOption"));
		final Slider volume = (Slider) HomeLogin.field(settings, "chatMenu");
		focus(settings, volume);
		// A drag past either end of the volume slider stops at that end's value.
		drag(access, volume, 1);
		EmulatedPhone.waitFor("the most volume", 5000, () -> volume.getProgress() == 10);
		drag(access, volume, -1);
		EmulatedPhone.waitFor("the least volume", 5000, () -> volume.getProgress() == 1);
		EmulatedPhone.key(-4);
		EmulatedPhone.key(-4);
		// Its filled part (2 of 9 steps) shows the full style's green.
		assertEquals(0x37945F, (int) EmulatedPhone.onUiThread(() -> {
			final javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(volume.getWidth(), volume.getHeight());
			final GraphicsContext g = new GraphicsContext(image.getGraphics());
			g.translate(-volume.getX(), -volume.getY());
			volume.paintComponent(g);
			final int[] pixel = new int[1];
			image.getRGB(pixel, 0, 1, 1, volume.getHeight() / 2, 1, 1);
			return pixel[0] & 0xFFFFFF;
		}));
		final Panel regions = (Panel) HomeLogin.field(settings, "shortcutList");
		// A region chat of the user's choice: the last box, then a region from the picker's levels.
		fire(settings, regions.getChild(regions.getChildCount() - 2));
		// The row it adds doesn't push the soft keys off the screen.
		assertTrue(EmulatedPhone.onUiThread(() -> Display2.getCurrent().getMenuBar().getAbsoluteY()
				+ Display2.getCurrent().getMenuBar().getHeight() <= Display2.getCurrent().getHeight()));
		fire(settings, (Component) HomeLogin.field(settings, "accountChooser"));
		EmulatedPhone.choose(0);
		EmulatedPhone.choose(0);
		EmulatedPhone.choose(0);
		final PhoneField chosen = ((ComboPicker) HomeLogin.field(settings, "accountChooser")).getCurrentItem();
		fire(settings, (Component) ((Vector) HomeLogin.field(HomeLogin.field(settings, "autologonList"), "items")).elementAt(1));
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the home page", 5000, () -> EmulatedPhone.screen() == home);

		assertEquals("3", SettingsStore.getValue(3L));
		assertEquals("0", SettingsStore.getValue(4L));
		assertEquals("0", SettingsStore.getValue(2L));
		assertEquals("3", SettingsStore.getValue(11L));
		assertEquals(3, HomeLogin.field(NetworkInit.getInstance(), "level"));
		final String regionCodes = SettingsStore.getValue(10L);
		assertEquals(chosen.name, regionCodes);
		// A fresh start reads the same values from the record stores.
		final Constructor<Preferences> fresh = Preferences.class.getDeclaredConstructor();
		fresh.setAccessible(true);
		final Preferences stored = fresh.newInstance();
		assertEquals("3", stored.get("settings.", "3"));
		assertEquals("0", stored.get("settings.", "4"));
		assertEquals("0", stored.get("settings.", "2"));
		assertEquals("3", stored.get("settings.", "11"));
		assertEquals(regionCodes, stored.get("settings.", "10"));
		// Autologon is kept in memory and written with the other preferences at exit (QuitTest).
		assertEquals("no", Preferences.getInstance().get("user.", "autologon"));
	}

	private static void focus(final SettingsScreen screen, final Component target) throws Exception {
		for (int i = 0; i < 40 && EmulatedPhone.onUiThread(() -> ((Panel) screen.getContainer()).getFocusedItem()) != target; i++) {
			EmulatedPhone.key(-2);
		}
		assertTrue(EmulatedPhone.onUiThread(() -> ((Panel) screen.getContainer()).getFocusedItem() == target));
		// The focused row is brought into view.
		assertTrue(EmulatedPhone.onUiThread(() -> {
			final int top = target.getAbsoluteY() - screen.getContainer().getAbsoluteY();
			return top >= 0 && top + target.getHeight() <= screen.getContainer().getHeight();
		}));
	}

	/** Presses on the slider's middle and drags a whole width to the right (1) or left (-1). */
	private static void drag(final DisplayAccess access, final Slider slider, final int direction) throws Exception {
		EmulatedPhone.onUiThread(() -> {
			final int x = slider.getAbsoluteX() + slider.getWidth() / 2, y = slider.getAbsoluteY() + slider.getHeight() / 2;
			access.pointerPressed(x, y);
			access.pointerDragged(x + direction * slider.getWidth(), y);
			access.pointerReleased(x + direction * slider.getWidth(), y);
			return null;
		});
	}

	private static void fire(final SettingsScreen screen, final Component target) throws Exception {
		focus(screen, target);
		EmulatedPhone.key(-5);
	}
}
