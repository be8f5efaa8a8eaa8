import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Connection upkeep in one session: keep-alives after the server's connection timeout, a
 * reconnect when one goes unanswered, a settings push, the server's redirect, a reconnect after
 * the server drops, and a kick that shuts the app down (saving the redirect as system.server);
 * and the received chunks put together into whole packets however they are cut.
 */
public class ConnectionUpkeepTest {
	private static final Callable<Boolean> IN_SESSION = () -> AppCore.getInstance().network.getState((byte) 0) == 2;

	@Test
	public void keepAliveSettingsRedirectReconnectAndKick() throws Exception {
		final StandInServer first = new StandInServer(0);
		first.putSetting("connection.timeout", "2000");
		first.start();
		EmulatedPhone.start(first.getPort());
		EmulatedPhone.waitFor("the welcome screen", 60000, () -> EmulatedPhone.screen() instanceof WelcomeScreen);

		// quiet for longer than connection.timeout: the client asks whether the server is there
		final long end = System.currentTimeMillis() + 20000;
		while (first.getKeepAlives() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertTrue(first.getKeepAlives() > 0);
		assertEquals(2, AppCore.getInstance().network.getState((byte) 0));

		// a keep-alive left unanswered times out: the client drops the connection and connects again
		first.setSilent(true);
		final long silence = System.currentTimeMillis() + 20000;
		while (first.getConnections() == 1 && System.currentTimeMillis() < silence) {
			Thread.sleep(200);
		}
		first.setSilent(false);
		assertEquals(2, first.getConnections());
		EmulatedPhone.waitFor("the session again", 10000, IN_SESSION);

		// a settings push reaches the running session
		first.putSetting("primary.timeout", "7000");
		EmulatedPhone.waitFor("the pushed setting", 5000, () -> "7000".equals(AppCore.getInstance().network.getProfile().getValue("primary.timeout")));

		// the redirect: stored, pipe 0 closed, the client connects again
		final StandInServer second = new StandInServer(0);
		second.start();
		first.redirectTo(second);
		EmulatedPhone.waitFor("the stored server", 5000, () -> ("127.0.0.1:" + second.getPort()).equals(Preferences.getInstance().get("system.", "server")));
		EmulatedPhone.waitFor("the session again", 20000, IN_SESSION);

		// the first server goes away: the client ends up on the second one
		first.stop();
		EmulatedPhone.waitFor("a keep-alive at the second server", 40000, () -> second.getKeepAlives() > 0 && IN_SESSION.call());

		// the kick: the app shuts down and saves its preferences
		final Midlet midlet = (Midlet) org.microemu.MIDletBridge.getCurrentMIDlet();
		second.kickAll();
		final long kicked = System.currentTimeMillis() + 10000;
		while (!midlet.shutdownStarted && System.currentTimeMillis() < kicked) {
			Thread.sleep(100);
		}
		assertTrue(midlet.shutdownStarted);
		Thread.sleep(1000);
		final RecordStore store = RecordStore.openRecordStore("Psystem.", false);
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
		String server = null;
		for (int count = in.readInt(); count > 0; count--) {
			final String key = in.readUTF();
			final String value = in.readUTF();
			if (key.equals("server")) {
				server = value;
			}
		}
		assertEquals("127.0.0.1:" + second.getPort(), server);
	}

	@Test
	public void packetsSplitAcrossChunksArriveWhole() {
		final java.util.List<String> packets = new java.util.ArrayList<>();
		final PacketWriter writer = new PacketWriter(new SocketConnection2());
		writer.setHandler(new DataSink() {
			public void onData(final byte[] packet) {
				packets.add(new String(packet));
			}

			public void onClose() {
			}
		});
		// a two-byte packet cut after its first byte, then one cut inside its prefix
		writer.write(new byte[] { 0, 2, 'a' });
		writer.write(new byte[] { 'b', 0 });
		writer.write(new byte[] { 1, 'c' });
		assertEquals(java.util.Arrays.asList("ab", "c"), packets);
	}
}
