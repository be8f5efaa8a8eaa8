import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

/** No server answers at the start: after three tries the notice 2 shows, and its answer leaves the app. */
public class NoServerTest {
	@Test
	public void noServerShowsTheNoticeAndItsAnswerQuits() throws Exception {
		final int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		EmulatedPhone.start(port);
		EmulatedPhone.waitFor("the no-server notice", 60000, () -> EmulatedPhone.overlayText().contains("key#2 "));
		final Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
		assertTrue(midlet instanceof Midlet);
		EmulatedPhone.key(-5);
		final long end = System.currentTimeMillis() + 10000;
		while (org.microemu.MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(((Midlet) midlet).shutdownStarted);
	}
}
