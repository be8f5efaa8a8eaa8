import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Storage across restarts: after a session with a login and a smiley picked, the app is shut down
 * and what it keeps (login, dialogs, settings, smiley ratings, the regions cache, a large entry over
 * several records, one rewritten over more stores than A to Z) is read back from the record stores by
 * fresh loads.
 */
public class StorageTest {
	@Test
	public void whatTheAppKeepsIsReadBackFromTheRecordStores() throws Exception {
		final StandInServer server = new StandInServer(0);
		server.start();
		HomeLogin.start(server);
		HomeLogin.dismissOverlays();

		// a smiley picked in the text editor
		final TextEditorBox box = EmulatedPhone.onUiThread(() -> {
			final TextEditorBox editor = new TextEditorBox("", "", 100);
			editor.enableSmiles();
			editor.show();
			return editor;
		});
		EmulatedPhone.onUiThread(() -> {
			box.commandAction((Command) HomeLogin.field(box, "smilesCommand"), box);
			return null;
		});
		EmulatedPhone.waitFor("the smiley picker", 5000, () -> EmulatedPhone.display().getCurrent() instanceof SmileysCanvas);
		Thread.sleep(700);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the smiley in the text", 5000, () -> box.getString().length() > 0);

		// an entry larger than one record
		final byte[] big = new byte[80000];
		for (int i = 0; i < big.length; i++) {
			big[i] = (byte) (i * 31);
		}
		assertTrue(ObjectStore.save("big", big));
		// an entry over more record stores than A to Z, written again with other bytes
		final Object[] parts = new Object[28];
		for (int round = 1; round <= 2; round++) {
			for (int i = 0; i < parts.length; i++) {
				parts[i] = new byte[33000];
				java.util.Arrays.fill((byte[]) parts[i], (byte) (round * 40 + i));
			}
			assertTrue(ObjectStore.save("parts", parts));
		}

		final Midlet midlet = (Midlet) org.microemu.MIDletBridge.getCurrentMIDlet();
		EmulatedPhone.onUiThread(() -> {
			AppCore.getInstance().exit();
			return null;
		});
		assertTrue(midlet.shutdownStarted);

		assertEquals(HomeLogin.PHONE.substring(1), group("login.").get("phone"));
		assertEquals("yes", group("user.").get("autologon"));
		assertTrue(group("user.").containsKey("dialogs"));
		assertTrue(group("settings.").size() > 0);
		assertTrue(group("rating.").containsValue("3"));

		// a fresh file store reads the index and the entries' records again
		new DefaultFileStore();
		final Object[] regions = (Object[]) ObjectStore.load("RegionCache");
		assertNotNull(regions);
		assertTrue(((String) regions[1]).length() > 0);
		final byte[] back = (byte[]) ObjectStore.load("big");
		assertEquals(big.length, back.length);
		assertTrue(java.util.Arrays.equals(big, back));
		assertTrue(java.util.Arrays.deepEquals(parts, (Object[]) ObjectStore.load("parts")));
	}

	/** A Preferences group as stored: one record, int count, then UTF key and value pairs. */
	private static Hashtable<String, String> group(final String name) throws Exception {
		final RecordStore store = RecordStore.openRecordStore("P" + name, false);
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
		final Hashtable<String, String> values = new Hashtable<>();
		for (int count = in.readInt(); count > 0; count--) {
			values.put(in.readUTF(), in.readUTF());
		}
		store.closeRecordStore();
		return values;
	}
}
