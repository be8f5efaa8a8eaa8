import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * Images: a gift, a sticker, a sticker pack's cover and a smiley asked of the registry are queued, loaded
 * over pipe 1 by the loader, cached, and announced on their channels (23, 22, 19); an image the
 * server does not have is given up without an announcement.
 */
public class ImagesTest {
	@Test
	public void queuedImagesArriveOnTheirChannels() throws Exception {
		final StandInServer server = new StandInServer(0);
		server.start();
		HomeLogin.start(server);
		final List<String> arrived = new CopyOnWriteArrayList<>();
		final KeyHandler listener = new KeyHandler() {
			public void onIndexedChange(final int vid, final int op, final int index, final Object element) {
			}

			public void onDataChanged(final int vid, final Object element) {
				arrived.add(vid + ":" + element);
			}
		};
		final DeviceRegistry registry = DeviceRegistry.getInstance();
		EmulatedPhone.onUiThread(() -> {
			for (final int channel : new int[] { 19, 22, 23 }) {
				registry.addListener(channel, listener);
			}
			// not loaded yet: queued
			assertNull(registry.getImage((byte) 0, new Long(101)));
			assertNull(registry.getImage((byte) 1, new Long(1101)));
			assertNull(registry.getImage((byte) 3, new Long(11)));
			assertNull(registry.getImage((byte) 0, new Long(999)));
			// a smiley's image (type 9) has a cache of its own
			assertNull(registry.getImage((byte) 9, new Long(5)));
			return null;
		});
		EmulatedPhone.waitFor("the three images", 20000, () -> arrived.contains("23:101") && arrived.contains("22:1101") && arrived.contains("19:11"));
		EmulatedPhone.onUiThread(() -> {
			assertNotNull(registry.getImage((byte) 0, new Long(101)));
			assertTrue(registry.getImage((byte) 1, new Long(1101)).getWidth() > 0);
			assertNotNull(registry.getImage((byte) 3, new Long(11)));
			return null;
		});
		Thread.sleep(2000);
		assertTrue(!arrived.contains("23:999"));
	}
}
