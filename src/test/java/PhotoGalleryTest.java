import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A photo from the gallery (PHOTO_GALLERY: PhotoGalleryScreen over FileBrowser and the JSR-75 file
 * system of microemu-jsr-75), previewed and uploaded with 62; then PHOTO_UNBLOCK, which goes to the
 * payment path that the stand-in answers unpaid.
 */
public class PhotoGalleryTest {
	@Test
	public void aPictureFromTheFilesIsUploadedAndUnblockingStaysUnpaid() throws Exception {
		final File home = Files.createTempDirectory("phone").toFile();
		final File folder = new File(home, ".microemulator/filesystem/photos");
		assertTrue(folder.mkdirs());
		final java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
		javax.imageio.ImageIO.write(image, "png", new File(folder, "me.png"));
		final byte[] picture = Files.readAllBytes(new File(folder, "me.png").toPath());

		final StandInServer server = new StandInServer(0);
		server.start();
		server.addAccount(OwnProfileTest.PHONE, "secret", "Anna", false, 25);
		EmulatedPhone.startWithFiles(server.getPort(), home);
		OwnProfileTest.logIn();
		final ProfilePanel profile = OwnProfileTest.openOwnProfile();
		PhotoTest.avatarAction(profile, 1);
		EmulatedPhone.waitFor("the gallery", 5000, () -> EmulatedPhone.screen() instanceof PhotoGalleryScreen);
		assertEquals("[photos/]", EmulatedPhone.onUiThread(() -> FileBrowser.getInstance().getEntries().toString()));
		// the select soft key on the root "photos/", then on the picture
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the folder", 5000, () -> "[me.png]".equals(FileBrowser.getInstance().getEntries().toString()));
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the preview", 10000, () -> EmulatedPhone.screen() instanceof PhotoPreviewScreen);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the upload", 20000, () -> server.getAccount(OwnProfileTest.PHONE).photo != null);
		assertArrayEquals(picture, server.getAccount(OwnProfileTest.PHONE).photo);

		EmulatedPhone.waitFor("the gallery again", 10000, () -> EmulatedPhone.screen() instanceof PhotoGalleryScreen && EmulatedPhone.overlay() == null);
		EmulatedPhone.key(-7);
		EmulatedPhone.key(-7);
		EmulatedPhone.waitFor("the profile", 10000, () -> EmulatedPhone.screen() == profile);
		PhotoTest.avatarAction(profile, 2);
		EmulatedPhone.waitFor("the checkout prompt", 5000, () -> EmulatedPhone.overlay() instanceof DialogScreen
				&& EmulatedPhone.overlayText().startsWith("key#427"));
		EmulatedPhone.key(-5);
		// paid by SMS to the offer's short code; the stand-in's app store never confirms it
		EmulatedPhone.waitFor("the help after the unpaid answer", 10000, () -> EmulatedPhone.screen() instanceof SupportScreen);
		final String[][] sent = javax.microedition.midlet.PhoneOutbox.sent();
		assertEquals(1, sent.length);
		assertTrue(sent[0][2].indexOf("b" + server.getAccount(OwnProfileTest.PHONE).id + " ") >= 0);
		assertFalse(server.getAccount(OwnProfileTest.PHONE).photoUnblocked);
	}
}
