import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The server drops the hello at the start: after the connection timeout the notice 2 shows, as when no server answers. */
public class HelloDroppedTest {
	@Test
	public void aServerThatDropsTheHelloEndsTheStartWithTheNotice() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			final Thread dropper = new Thread(() -> {
				try {
					while (true) {
						try (Socket client = server.accept()) {
							client.getInputStream().read(new byte[17]);
						}
						Thread.sleep(500);
					}
				} catch (Exception closed) {
				}
			});
			dropper.setDaemon(true);
			dropper.start();
			EmulatedPhone.start(server.getLocalPort());
			EmulatedPhone.waitFor("the no-server notice", 60000, () -> EmulatedPhone.overlayText().contains("key#2 "));
		}
	}
}
