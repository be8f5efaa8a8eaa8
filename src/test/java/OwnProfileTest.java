import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;

import org.junit.Test;

/**
 * The own profile from the main menu (31 and 45 answered by the stand-in: details, photo and the
 * presents another user gave; shown again, the photo again), and its editor from the profile's
 * menu: a future birth date is refused, a valid save goes out with 32 and shows on the profile.
 */
public class OwnProfileTest {
	static final String PHONE = "79001112233";

	/** Starts the app, logs the account in (behind the activation prompt, which is closed) and waits for the home page. */
	static void login(final StandInServer server) throws Exception {
		EmulatedPhone.start(server.getPort());
		logIn();
	}

	/** Logs the account in on the started app, as login does. */
	static void logIn() throws Exception {
		EmulatedPhone.waitFor("the welcome screen", 60000, () -> EmulatedPhone.screen() instanceof WelcomeScreen
				&& AppCore.getInstance().network.getState((byte) 0) == 2);
		EmulatedPhone.onUiThread(() -> {
			Messenger.sendLogin(PHONE, "secret", new RequestSink() {
				public void onResponse(final Long id, final Object[] args) {
				}

				public void onComplete() {
				}
			});
			return null;
		});
		EmulatedPhone.waitFor("the activation prompt", 20000, () -> EmulatedPhone.screen() instanceof DefaultPage && EmulatedPhone.overlay() != null);
		EmulatedPhone.onUiThread(() -> {
			EmulatedPhone.overlay().close();
			return null;
		});
		EmulatedPhone.waitFor("the home page", 5000, () -> EmulatedPhone.overlay() == null);
	}

	/** Opens the own profile through the menu soft key: its second entry. */
	static ProfilePanel openOwnProfile() throws Exception {
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the menu", 5000, () -> EmulatedPhone.overlay() instanceof MenuScreen);
		EmulatedPhone.key(-2);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the profile with its details", 10000, () -> EmulatedPhone.screen() instanceof ProfilePanel
				&& ((ProfilePanel) EmulatedPhone.screen()).profile.getCityId() != -1);
		return (ProfilePanel) EmulatedPhone.screen();
	}

	@Test
	public void ownProfileIsShownEditedAndSaved() throws Exception {
		final StandInServer server = new StandInServer(0);
		server.start();
		final long anna = server.addAccount(PHONE, "secret", "Anna", false, 25);
		final long other = server.addAccount("79005556677", "pw12", "Boris", true, 30);
		// her photo
		final Long photoId = Long.valueOf(1000999L);
		final java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(160, 120, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		server.getAccount(anna).photo = png.toByteArray();
		server.getAccount(anna).photoId = photoId;
		((StandInState) HomeLogin.field(server, "state")).photos.put(photoId, png.toByteArray());
		// Boris gives her the same present four times, paid from his wallet
		server.getAccount(other).balance = 1000;
		try (SecondUser boris = new SecondUser(server.getPort(), "79005556677", "pw12")) {
			for (int i = 0; i < 4; i++) {
				boris.request(57, new Long[] { Long.valueOf(anna), Long.valueOf(101) }, "hi", null);
			}
		}
		login(server);
		final ProfilePanel profile = openOwnProfile();
		assertEquals("Anna", EmulatedPhone.onUiThread(() -> profile.profile.getDisplayName()));
		assertTrue(EmulatedPhone.onUiThread(() -> profile.profile.getRegistrationDate() != null));
		// the presents strip (45): four presents, an icon in each of its columns (three on this screen)
		EmulatedPhone.waitFor("the presents strip", 5000, () -> profile.profile.getPresentCount() == 4
				&& profile.presentsContainer.getComponentCount() == 3);
		// the present's picture arriving (23) goes to the icons shown
		EmulatedPhone.onUiThread(() -> {
			profile.onDataChanged(23, Long.valueOf(101));
			return null;
		});
		// a reply to 45 handled after the profile's last refresh still lays the strip out
		assertTrue(EmulatedPhone.onUiThread(() -> {
			profile.onResponse(Long.valueOf(45), new Object[] { null, Long.valueOf(4), new ItemList[0] });
			return profile.presentsContainer.getComponentAt(0).getWidth() > 0;
		}));
		// the photo, and again when the same panel is shown again
		EmulatedPhone.waitFor("the photo", 10000, () -> profile.avatar.getIcon() != null
				&& profile.avatar.getIcon() == DeviceRegistry.getInstance().getImage((byte) 6, photoId));
		EmulatedPhone.key(-7);
		EmulatedPhone.waitFor("the home page", 5000, () -> EmulatedPhone.screen() instanceof DefaultPage);
		EmulatedPhone.onUiThread(() -> {
			AppCore.getInstance().callback.showScreen(profile, false);
			return null;
		});
		EmulatedPhone.waitFor("the photo shown again", 5000, () -> EmulatedPhone.screen() == profile && profile.avatar.getIcon() != null
				&& profile.avatar.getIcon() == DeviceRegistry.getInstance().getImage((byte) 6, photoId));

		// the profile's menu (left soft key), its first entry: the editor
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the profile menu", 5000, () -> EmulatedPhone.overlay() instanceof MenuScreen);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the editor", 10000, () -> EmulatedPhone.screen() instanceof EditProfileForm
				&& OwnProfileTest.field(EmulatedPhone.screen(), "nicknameField") != null && EmulatedPhone.overlay() == null);
		final EditProfileForm form = (EditProfileForm) EmulatedPhone.onUiThread(() -> EmulatedPhone.screen());
		// a birth date in the future is refused: nothing is sent
		fill(form, "Anya", new Date(System.currentTimeMillis() + 400L * 86400000L));
		EmulatedPhone.key(-6);
		Thread.sleep(1000);
		assertTrue(EmulatedPhone.onUiThread(() -> EmulatedPhone.screen() == form));
		assertEquals("Anna", server.getAccount(PHONE).nick);

		fill(form, "Anya", new Date(20L * 365 * 86400000L));
		EmulatedPhone.onUiThread(() -> {
			((TextArea) OwnProfileTest.field(form, "firstNameField")).setText("Anna");
			((TextArea) OwnProfileTest.field(form, "lastNameField")).setText("Petrova");
			return null;
		});
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the profile again", 10000, () -> EmulatedPhone.screen() == profile);
		assertEquals("Anya", server.getAccount(PHONE).nick);
		assertEquals(1989, server.getAccount(PHONE).birth[0]);
		EmulatedPhone.waitFor("the new name on the profile", 5000, () -> "Anya".equals(profile.profile.getDisplayName()));
		// another user who opens the profile (31) reads the two texts where the owner's form put them
		try (SecondUser boris = new SecondUser(server.getPort(), "79005556677", "pw12")) {
			final Profile seen = GraphicsContext.readProfile((ItemList) boris.request(31, Long.valueOf(anna))[0]);
			assertEquals("Anna", seen.getFirstName());
			assertEquals("Petrova", seen.getLastName());
		}
	}

	/**
	 * Types the nickname and picks the birth date. A profile update arriving meanwhile (channel 17)
	 * builds the form's fields anew from the stored profile, so the values are put in again until
	 * they stay.
	 */
	static void fill(final EditProfileForm form, final String nick, final Date date) throws Exception {
		for (int i = 0; i < 5; i++) {
			setBirthDate(form, date);
			EmulatedPhone.onUiThread(() -> {
				((TextArea) OwnProfileTest.field(form, "nicknameField")).setText(nick);
				return null;
			});
			Thread.sleep(700);
			if (EmulatedPhone.onUiThread(() -> nick.equals(((TextArea) OwnProfileTest.field(form, "nicknameField")).getText())
					&& ((DateFieldForm) OwnProfileTest.field(form, "birthDateField")).getDateValue() != null)) {
				return;
			}
		}
	}

	/** Picks the date in the phone's date form, as the date button opens it, and chooses OK. */
	static void setBirthDate(final EditProfileForm form, final Date date) throws Exception {
		EmulatedPhone.onUiThread(() -> {
			final DateFieldForm button = (DateFieldForm) OwnProfileTest.field(form, "birthDateField");
			button.handleAction(null);
			return null;
		});
		EmulatedPhone.waitFor("the date form", 5000, () -> EmulatedPhone.display().getCurrent() instanceof javax.microedition.lcdui.Form);
		EmulatedPhone.onUiThread(() -> {
			final DateFieldForm button = (DateFieldForm) OwnProfileTest.field(form, "birthDateField");
			((DateField) OwnProfileTest.field(button, "dateField")).setDate(date);
			org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) OwnProfileTest.field(button, "okCommand"),
					EmulatedPhone.display().getCurrent());
			return null;
		});
		EmulatedPhone.waitFor("the editor back", 5000, () -> EmulatedPhone.display().getCurrent() instanceof javax.microedition.lcdui.Canvas);
		Thread.sleep(300);
	}

	/** A field of the object or its superclasses, read by reflection (the screens keep their parts private). */
	static Object field(final Object owner, final String name) throws Exception {
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				final java.lang.reflect.Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(owner);
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		throw new NoSuchFieldException(name);
	}
}
