import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The next start after a login: with the credentials and autologon stored (the Preferences record
 * stores a former session left), the app logs in by itself and opens the home page. Leaving the
 * app then (the menu's exit: Platform.quit) tells the server, command 3, before the MIDlet ends.
 */
public class AutoLoginTest {
	@Test
	public void storedCredentialsLogInAtStart() throws Exception {
		final int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		// the app starts while the server is not up yet, so the stores are written before it reads them
		EmulatedPhone.start(port);
		final long end = System.currentTimeMillis() + 30000;
		while ((AppCore.getInstance() == null || AppCore.getInstance().network == null) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		store("Plogin.", new String[] { "prefix", "7", "phone", "9035550002", "password", "2468" });
		store("Puser.", new String[] { "autologon", "yes" });
		final List<Integer> received = new CopyOnWriteArrayList<>();
		final StandInServer server = new StandInServer(port) {
			@Override
			protected void received(final int cmd) {
				received.add(cmd);
			}
		};
		final long id = server.addAccount("79035550002", "2468", "Vera", false, 22);
		server.start();
		EmulatedPhone.waitFor("the home page", 60000, () -> EmulatedPhone.screen() instanceof DefaultPage);
		assertTrue(server.isOnline(id));
		assertTrue(received.contains(2));

		final Midlet midlet = (Midlet) org.microemu.MIDletBridge.getCurrentMIDlet();
		EmulatedPhone.onUiThread(() -> {
			Platform.getInstance().quit();
			return null;
		});
		final long end2 = System.currentTimeMillis() + 10000;
		while (!received.contains(3) && System.currentTimeMillis() < end2) {
			Thread.sleep(100);
		}
		assertTrue(received.contains(3));
		assertTrue(midlet.shutdownStarted);
	}

	/** One Preferences group as its record store holds it: int count, then UTF key and value pairs. */
	private static void store(final String name, final String[] pairs) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(pairs.length / 2);
		for (final String s : pairs) {
			out.writeUTF(s);
		}
		final RecordStore rs = RecordStore.openRecordStore(name, true);
		rs.addRecord(bytes.toByteArray(), 0, bytes.size());
		rs.closeRecordStore();
	}
}
