import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Events: a friend's new status texts reach the events page, kept from pushes 22 and loaded with
 * 23 (each event its own row, though all are about one user); while the page is on show a new
 * one goes on top; the friend's profile takes the newest text. His new photo's event goes on top
 * as well, its row showing the photo, and the page takes the events that follow.
 */
public class EventsTest {
	@Test
	public void friendsStatusTextsAreListedAndANewOneGoesOnTop() throws Exception {
		final StandInServer server = new StandInServer(0);
		server.start();
		final long bob = server.addAccount("79002222222", "222222", "Bob", true, 30);
		final long alice = HomeLogin.start(server);
		Contacts.closeActivationNotice();
		// Alice (from a second session of hers) and Bob befriend each other.
		final SecondUser her = new SecondUser(server.getPort(), HomeLogin.PHONE, HomeLogin.PASSWORD);
		final SecondUser other = new SecondUser(server.getPort(), "79002222222", "222222");
		her.send(15, Long.valueOf(bob));
		other.send(15, Long.valueOf(alice));
		// The page opened before any event: its empty first page leaves no loading label, and the
		// first event comes in as a row on show.
		Contacts.openHomePage(2);
		EmulatedPhone.waitFor("the empty first page", 5000, () -> !((EventsPanel) EmulatedPhone.screen()).pending);
		assertFalse(EmulatedPhone.onUiThread(Contacts::showsLoading));
		status(other, "status 1");
		EmulatedPhone.waitFor("its row on show", 5000, () -> rows() == 1 && Contacts.list().listView.getParent() != null);
		EmulatedPhone.key(-7);
		EmulatedPhone.waitFor("the home page", 5000, () -> EmulatedPhone.screen() instanceof DefaultPage);
		// Twelve events: the registry keeps the ten newest, the page loads the two older ones (23).
		for (int i = 2; i <= 12; i++) {
			status(other, "status " + i);
		}
		EmulatedPhone.waitFor("ten events", 5000, () -> DeviceRegistry.getQueue(2).size() == 10);
		Contacts.openHomePage(2);
		assertTrue(EmulatedPhone.screen() instanceof EventsPanel);
		EmulatedPhone.waitFor("twelve rows", 5000, () -> rows() == 12);
		status(other, "status 13");
		EmulatedPhone.waitFor("thirteen rows", 5000, () -> rows() == 13);
		final ChatItem top = EmulatedPhone.onUiThread(() -> (ChatItem) Contacts.list().selectionModel.get(0));
		assertEquals(2, top.type);
		assertEquals(bob, top.channel.id.longValue());
		assertEquals("status 13", top.channel.getStatusText());
		// Bob takes a photo (62): its event (4) goes on top of the open page, the row shows his
		// photo, and the page still takes the next event.
		final ByteArrayOutputStream photo = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", photo);
		other.request(62, new Long[] { 0L, 1L }, photo.toByteArray());
		EmulatedPhone.waitFor("the photo's row on top", 10000, () -> rows() == 14 && ((ChatItem) Contacts.list().selectionModel.get(0)).type == 4
				&& ((ChatItem) Contacts.list().selectionModel.get(0)).getIcon() != Icons.getIcon(0));
		status(other, "status 14");
		EmulatedPhone.waitFor("fifteen rows", 5000, () -> rows() == 15);
	}

	private static void status(final SecondUser user, final String text) throws Exception {
		user.request(32, new Long[] { 0L, 0L, 0L, 0L }, new String[] { "Bob", "", "", text, "", "", "", "" }, Boolean.TRUE);
	}

	/** The event rows of the page (its loading rows left out). */
	private static int rows() {
		final MixedList m = Contacts.list().selectionModel;
		int n = 0;
		for (int i = 0; i < m.size(); i++) {
			n += m.get(i) instanceof ChatItem ? 1 : 0;
		}
		return n;
	}
}
