import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Smileys: the message editor's smileys command opens the picker (the /smiles images), fire puts
 * the chosen smiley into the text being written, the used smiley moves to the front, and its
 * rating is kept (SmileysCanvas.assignRatings, as the exit runs it) for the next start; a tap on
 * the picker's bottom bar leaves no key held.
 */
public class SmileysTest {
	private static StandInServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new StandInServer(0);
		server.start();
		EmulatedPhone.start(server.getPort());
		EmulatedPhone.waitFor("the welcome screen", 60000, () -> EmulatedPhone.screen() instanceof WelcomeScreen);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/** The {smiley, count} pair at a cell of the picker's leading row. */
	private static int[] leading(final int cell) throws Exception {
		final Field ratings = SmileysCanvas.class.getDeclaredField("ratings");
		ratings.setAccessible(true);
		return (int[]) ((Vector) ratings.get(null)).elementAt(cell);
	}

	private static int[] leading() throws Exception {
		return leading(0);
	}

	private static void pick(final TextEditorBox editor) throws Exception {
		EmulatedPhone.onUiThread(() -> {
			editor.commandAction(MessagesTest.command(editor, "smilesCommand"), editor);
			return null;
		});
		EmulatedPhone.waitFor("the smileys", 5000, () -> EmulatedPhone.display().getCurrent() instanceof SmileysCanvas);
		// right moves to the second cell, fire takes it
		EmulatedPhone.key(-4);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the editor again", 5000, () -> EmulatedPhone.display().getCurrent() == editor);
	}

	@Test
	public void aPickedSmileyGoesIntoTheTextAndItsRatingIsKept() throws Exception {
		final String[] names = DeviceRegistry.getInstance().getSmileNames();
		assertTrue(names.length > 1);
		final TextEditorBox editor = EmulatedPhone.onUiThread(() -> ActionHandler.buildMessageEditor(new Profile(Long.valueOf(5))));
		EmulatedPhone.onUiThread(() -> {
			editor.show();
			editor.setString("Hi ");
			return null;
		});
		EmulatedPhone.waitFor("the message editor", 5000, () -> EmulatedPhone.display().getCurrent() == editor);
		final int first = leading(1)[0];
		pick(editor);
		assertEquals("Hi " + names[first] + " ", editor.getString());
		// the used smiley now leads the row
		assertEquals(first, leading()[0]);
		assertEquals(1, leading()[1]);

		// Kept at exit with the stored rating 3, and read back by the next start's load.
		EmulatedPhone.onUiThread(() -> {
			SmileysCanvas.assignRatings();
			return null;
		});
		assertEquals("3", Preferences.getInstance().get("rating.", String.valueOf(first)));
		EmulatedPhone.onUiThread(() -> {
			SmileysCanvas.loadSmiles();
			return null;
		});
		assertEquals(first, leading()[0]);
		assertEquals(3, leading()[1]);

		// A tap on the bar's left half holds no key for the picker's loop to repeat; its right half closes.
		EmulatedPhone.onUiThread(() -> {
			editor.commandAction(MessagesTest.command(editor, "smilesCommand"), editor);
			return null;
		});
		EmulatedPhone.waitFor("the smileys", 5000, () -> EmulatedPhone.display().getCurrent() instanceof SmileysCanvas);
		final SmileysCanvas picker = (SmileysCanvas) EmulatedPhone.onUiThread(() -> EmulatedPhone.display().getCurrent());
		Thread.sleep(600);
		EmulatedPhone.tap(5, picker.getHeight() - 2);
		Thread.sleep(400);
		final Field held = SmileysCanvas.class.getDeclaredField("pressedKey");
		held.setAccessible(true);
		assertEquals(Integer.MIN_VALUE, held.getInt(picker));
		EmulatedPhone.tap(picker.getWidth() - 5, picker.getHeight() - 2);
		EmulatedPhone.waitFor("the editor again", 5000, () -> EmulatedPhone.display().getCurrent() == editor);
		assertEquals("Hi " + names[first] + " ", editor.getString());
	}
}
