import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Taking a photo: the avatar's PHOTO_MAKE opens the camera form (MMAPI capture player of the
 * stand-in camera), its snapshot command shows the preview, and fire uploads it in chunks (62);
 * the stand-in then serves it as the avatar, which the own profile shows.
 */
public class PhotoTest {
	/** Taps the own avatar and the row of the photo menu (0 take, 1 gallery, 2 unblock). */
	static void avatarAction(final ProfilePanel profile, final int row) throws Exception {
		final int[] at = EmulatedPhone.onUiThread(() -> new int[] { profile.avatar.getAbsoluteX() + 5, profile.avatar.getAbsoluteY() + 5 });
		EmulatedPhone.tap(at[0], at[1]);
		EmulatedPhone.waitFor("the photo menu", 5000, () -> EmulatedPhone.overlay() instanceof ActionList);
		// all three rows are drawn inside the popup, a line between each two: five drawn bands
		assertEquals(5, (int) EmulatedPhone.onUiThread(() -> {
			final ActionList list = (ActionList) EmulatedPhone.overlay();
			final javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(list.getWidth(), list.getHeight());
			final GraphicsContext g = new GraphicsContext(image.getGraphics());
			g.translate(-list.getX(), -list.getY());
			list.paint(g);
			final int[] line = new int[list.getWidth()];
			int bands = 0;
			boolean drawnAbove = false;
			for (int y = 0; y < list.getHeight(); y++) {
				image.getRGB(line, 0, list.getWidth(), 0, y, list.getWidth(), 1);
				boolean drawn = false;
				for (final int pixel : line) {
					drawn |= (pixel & 0xFFFFFF) != 0xFFFFFF;
				}
				bands += drawn && !drawnAbove ? 1 : 0;
				drawnAbove = drawn;
			}
			return bands;
		}));
		final int[] item = EmulatedPhone.onUiThread(() -> {
			final ActionList list = (ActionList) EmulatedPhone.overlay();
			return new int[] { list.getAbsoluteX() + 10, list.getAbsoluteY() + list.getHeight() * (2 * row + 1) / 6 };
		});
		EmulatedPhone.tap(item[0], item[1]);
	}

	/** Waits for the camera form, presses its snapshot command and returns the camera's player. */
	static Player snapshot() throws Exception {
		EmulatedPhone.waitFor("the camera", 5000, () -> EmulatedPhone.display().getCurrent() instanceof PhotoCaptureForm);
		return EmulatedPhone.onUiThread(() -> {
			final PhotoCaptureForm camera = (PhotoCaptureForm) EmulatedPhone.display().getCurrent();
			final Player player = (Player) OwnProfileTest.field(camera, "player");
			org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) OwnProfileTest.field(camera, "snapshotCommand"), camera);
			return player;
		});
	}

	/** Whether alerts are still silenced for an open camera. */
	static boolean cameraOpen() throws Exception {
		return (Boolean) OwnProfileTest.field(NetworkInit.getInstance(), "suspended");
	}

	@Test
	public void aSnapshotIsUploadedAndBecomesTheAvatar() throws Exception {
		final StandInServer server = new StandInServer(0);
		server.start();
		final long anna = server.addAccount(OwnProfileTest.PHONE, "secret", "Anna", false, 25);
		server.addAccount("79005556677", "pw12", "Boris", true, 30);
		OwnProfileTest.login(server);
		final ProfilePanel profile = OwnProfileTest.openOwnProfile();
		// a camera that cannot give a snapshot (it lists only an encoding it cannot write): the
		// camera is closed and the alerts it silenced sound again
		System.setProperty("video.snapshot.encodings", "encoding=wbmp");
		avatarAction(profile, 0);
		final Player failing = snapshot();
		EmulatedPhone.waitFor("the camera closed and its message", 10000, () -> failing.getState() == Player.CLOSED && !cameraOpen()
				&& EmulatedPhone.overlayText().contains("key#472"));
		System.clearProperty("video.snapshot.encodings");
		EmulatedPhone.onUiThread(() -> {
			EmulatedPhone.overlay().close();
			return null;
		});
		EmulatedPhone.waitFor("the profile", 5000, () -> EmulatedPhone.screen() == profile && EmulatedPhone.overlay() == null);

		avatarAction(profile, 0);
		final Player first = snapshot();
		EmulatedPhone.waitFor("the preview", 10000, () -> EmulatedPhone.screen() instanceof PhotoPreviewScreen && EmulatedPhone.overlay() == null
				&& EmulatedPhone.display().getCurrent() instanceof javax.microedition.lcdui.Canvas);
		// the camera is closed while the preview shows
		assertEquals(Player.CLOSED, first.getState());
		// its close soft key goes back to the camera, which takes another snapshot
		EmulatedPhone.key(-7);
		snapshot();
		EmulatedPhone.waitFor("the second preview", 10000, () -> EmulatedPhone.screen() instanceof PhotoPreviewScreen && EmulatedPhone.overlay() == null
				&& EmulatedPhone.display().getCurrent() instanceof javax.microedition.lcdui.Canvas);
		final byte[] shown = (byte[]) EmulatedPhone.onUiThread(() -> OwnProfileTest.field(EmulatedPhone.screen(), "photoData"));
		// its OK soft key sends it
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the profile after the upload", 20000, () -> EmulatedPhone.screen() == profile);
		final byte[] photo = server.getAccount(OwnProfileTest.PHONE).photo;
		assertNotNull(photo);
		// the camera's picture, whole: the snapshot the preview showed
		assertArrayEquals(shown, photo);
		assertNotNull(javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(photo)));
		// the alerts sound again
		assertTrue(!cameraOpen());

		// another user's phone asking for her details (31) gets the new photo's id
		final Long photoId = server.getAccount(OwnProfileTest.PHONE).photoId;
		try (SecondUser boris = new SecondUser(server.getPort(), "79005556677", "pw12")) {
			assertEquals(photoId.toString(), ((String[]) boris.request(31, Long.valueOf(anna))[1])[2]);
		}

		// the profile, opened again, asks for its details and shows the served photo
		EmulatedPhone.onUiThread(() -> {
			AppCore.getInstance().callback.showScreen(new ProfilePanel(), false);
			return null;
		});
		EmulatedPhone.waitFor("the new avatar", 15000, () -> EmulatedPhone.screen() instanceof ProfilePanel
				&& photoId.equals(((ProfilePanel) EmulatedPhone.screen()).profile.getPhotoId())
				&& ((ProfilePanel) EmulatedPhone.screen()).avatar.getIcon() == DeviceRegistry.getInstance().getImage((byte) 6, photoId)
				&& !((ProfilePanel) EmulatedPhone.screen()).usingDefaultAvatar);

		// the profile page others see (the PROFILE action) shows the photo; a tap on it shows it full size
		EmulatedPhone.onUiThread(() -> {
			ConfigValues.openProfile(DeviceRegistry.getInstance().getCurrentChat());
			return null;
		});
		EmulatedPhone.waitFor("the profile page with the photo", 15000, () -> EmulatedPhone.screen() instanceof ProfileScreen
				&& photoId.equals(((ProfileScreen) EmulatedPhone.screen()).profile.getPhotoId())
				&& !((ProfileScreen) EmulatedPhone.screen()).usingDefaultAvatar);
		final ProfileScreen page = (ProfileScreen) EmulatedPhone.onUiThread(() -> EmulatedPhone.screen());
		final int[] at = EmulatedPhone.onUiThread(() -> new int[] { page.avatar.getAbsoluteX() + 5, page.avatar.getAbsoluteY() + 5 });
		EmulatedPhone.tap(at[0], at[1]);
		EmulatedPhone.waitFor("the photo full size", 5000, () -> EmulatedPhone.overlay() instanceof ScaledImageScreen);
		// its menu soft key brings the page's action list back
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the action list", 5000, () -> EmulatedPhone.overlay() instanceof ActionList);
	}
}
