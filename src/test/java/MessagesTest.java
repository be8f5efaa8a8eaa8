import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One session of user A in the emulator, user B a second session on the wire: B's message makes
 * a row with its badge, A opens the conversation from the row, answers with the message editor,
 * gets B's next message in the open conversation, and clears the history. Then another user logs
 * in, and A's message to her makes a row that opens its conversation.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagesTest {
	/**
	 * Kept static because JUnit makes a new instance for each test, while all tests share this one
	 * server and session.
	 */
	private static StandInServer server;
	/**
	 * The id addAccount returned, compared below with row channel ids and with the sender of
	 * stored messages.
	 */
	private static long alice;
	private static long bob;
	/**
	 * B's session on the wire: it sends B's messages and receives pushes meant for B.
	 */
	private static SecondUser bobPhone;

	@BeforeClass
	public static void login() throws Exception {
		// Port 0 lets the server pick a free port, which getPort then hands to the emulator and to
		// SecondUser.
		server = new StandInServer(0);
		server.start();
		alice = server.addAccount("79001110001", "secret1", "Alice", false, 25);
		bob = server.addAccount("79001110002", "secret2", "Bob", true, 27);
		EmulatedPhone.start(server.getPort());
		EmulatedPhone.waitFor("the welcome screen", 60000, () -> EmulatedPhone.screen() instanceof WelcomeScreen);
		loginAs("79001110001", "secret1");
		// B's session opens only after A is logged in and the activation notice is closed.
		bobPhone = new SecondUser(server.getPort(), "79001110002", "secret2");
		// The startup lists (SyncTask) end with the service account's welcome row.
		EmulatedPhone.waitFor("the welcome row", 20000, () -> row(0) != null && row(0).channel.id.longValue() == StandInState.SERVICE_ID);
		// A fixed pause after the welcome row, before the first test makes B send.
		Thread.sleep(2000);
	}

	/** Logs in as LoginScreen's submit does. */
	static void loginAs(final String phone, final String password) throws Exception {
		// sendLogin is called on the UI thread, and the sink ignores every callback: success is
		// judged only by the main page appearing.
		EmulatedPhone.onUiThread(() -> {
			Messenger.sendLogin(phone, password, new RequestSink() {
				public void onResponse(Long code, Object[] args) {
				}

				public void update(long status) {
				}

				public void onComplete() {
				}
			});
			return null;
		});
		EmulatedPhone.waitFor("the main page", 20000, () -> EmulatedPhone.screen() instanceof DefaultPage);
		// The app is not activated (the stand-in never activates it): its notice is declined.
		EmulatedPhone.waitFor("the activation notice", 10000, () -> EmulatedPhone.overlayText().indexOf("key#432") >= 0);
		// The last button collected from the notice's tree is taken as the decline button, and the
		// tap lands 3 pixels inside its top-left corner.
		final int[] no = EmulatedPhone.onUiThread(() -> {
			final Vector buttons = new Vector();
			collectButtons(EmulatedPhone.overlay(), buttons);
			final Component last = (Component) buttons.lastElement();
			return new int[] { last.getAbsoluteX() + 3, last.getAbsoluteY() + 3 };
		});
		EmulatedPhone.tap(no[0], no[1]);
		EmulatedPhone.waitFor("the notice closed", 5000, () -> EmulatedPhone.overlay() == null);
	}

	/**
	 * Depth first in child order, so the vector lists the buttons in the order they appear in the
	 * tree.
	 */
	private static void collectButtons(final Component c, final Vector out) {
		if (c instanceof Button) {
			out.addElement(c);
		}
		if (c instanceof Panel) {
			for (int i = 0; i < ((Panel) c).getChildCount(); i++) {
				collectButtons(((Panel) c).getChild(i), out);
			}
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		bobPhone.close();
		server.stop();
	}

	/**
	 * Returns null instead of failing when the queue holds no more than index rows, so waits can
	 * poll before a row exists; for example, index 0 on an empty queue gives null.
	 */
	static ChatDialogScreen row(final int index) {
		final Vector queue = DeviceRegistry.getQueue(11);
		return queue.size() > index ? (ChatDialogScreen) queue.elementAt(index) : null;
	}

	/** The words of a message's body as drawn, before the date line. */
	static String text(final MessageItem message) {
		final StringBuilder out = new StringBuilder();
		// Only the first item's values are read. Strings are joined up to the first "\n", and any
		// other value shows as its class name in brackets.
		for (Object value : message.getItems()[0].values) {
			if ("\n".equals(value)) {
				break;
			}
			out.append(value instanceof String ? (String) value : "[" + value.getClass().getName() + "]");
		}
		return out.toString().trim();
	}

	/** B's row, wherever it is. */
	static ChatDialogScreen bobRow() {
		// Returns null once B's row is gone, which is what the history test waits for.
		for (Object row : DeviceRegistry.getQueue(11)) {
			if (row instanceof ChatDialogScreen && ((ChatDialogScreen) row).channel.id.longValue() == bob) {
				return (ChatDialogScreen) row;
			}
		}
		return null;
	}

	/** Fire on the focused row opens its action list (a touch phone); down picks, fire performs. */
	static void perform(final StickerInfo action) throws Exception {
		final ChatListScreen screen = (ChatListScreen) EmulatedPhone.screen();
		final ActionList list = (ActionList) screen.scrollBar;
		// A focused index below zero means no row has focus yet, so one down press focuses a row
		// before fire opens its list.
		if (EmulatedPhone.onUiThread(() -> screen.listView.getFocusedIndex()) < 0) {
			EmulatedPhone.key(-2);
		}
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the action list", 5000, () -> EmulatedPhone.overlay() == list);
		final Field menuField = ActionList.class.getDeclaredField("menu");
		final Field selectedField = ActionList.class.getDeclaredField("selected");
		menuField.setAccessible(true);
		selectedField.setAccessible(true);
		final ActionMenu menu = (ActionMenu) menuField.get(list);
		final StickerInfo[] actions = menu.getActions();
		// The highlighted action is actions[(selected + menu index) % length]; for example, 4
		// actions, selected 1 and menu index 2 give actions[3]. A negative selected means nothing
		// is highlighted yet. At most length + 1 presses are made, enough to pass each position
		// once.
		for (int i = 0; i <= actions.length && (selectedField.getInt(list) < 0
				|| actions[(selectedField.getInt(list) + menu.getSelectedIndex()) % actions.length] != action); i++) {
			EmulatedPhone.key(-2);
		}
		assertSame(action, actions[(selectedField.getInt(list) + menu.getSelectedIndex()) % actions.length]);
		EmulatedPhone.key(-5);
	}

	/** Taps a row of the list on show: on its text, or on its picture at the left. */
	static void tapRow(final int index, final boolean onPicture) throws Exception {
		final int[] at = EmulatedPhone.onUiThread(() -> {
			final Component row = ((ChatListScreen) EmulatedPhone.screen()).listView.getComponentAt(index);
			// For the picture, x is 4 pixels from the row's left edge; for the text, it is 10
			// pixels from the right edge. y is the row's vertical middle.
			return new int[] { row.getAbsoluteX() + (onPicture ? 4 : row.getWidth() - 10), row.getAbsoluteY() + row.getHeight() / 2 };
		});
		EmulatedPhone.tap(at[0], at[1]);
	}

	/** A soft command of the native editor, as its menu offers it. */
	static javax.microedition.lcdui.Command command(final TextEditorBox editor, final String name) throws Exception {
		// The editor keeps its commands in private fields, so the one named is read by reflection.
		final Field field = TextEditorBox.class.getDeclaredField(name);
		field.setAccessible(true);
		return (javax.microedition.lcdui.Command) field.get(editor);
	}

	@Test
	public void a_receivedMessageMakesARowWithItsBadge() throws Exception {
		// B sends request 8 to A's id with the text.
		bobPhone.request(8, Long.valueOf(alice), "Hello Alice");
		EmulatedPhone.waitFor("B's row", 10000, () -> bobRow() != null);
		final ChatDialogScreen row = row(0);
		assertSame(bobRow(), row);
		// Two rows: the service account's welcome row and B's.
		assertEquals(2, DeviceRegistry.getQueue(11).size());
		// The badge counts B's single unread message.
		assertEquals(1, row.getDismissedCount());
		final MessageItem last = (MessageItem) row.getDialogs().lastElement();
		assertTrue(last.incoming);
		assertEquals("Hello Alice", text(last));
	}

	@Test
	public void b_theRowOpensTheConversationWhichReadsIt() throws Exception {
		EmulatedPhone.onUiThread(() -> {
			// The list is shown directly on the UI thread, with no key presses.
			AppCore.getInstance().callback.showScreen(new MessagesTab(), false);
			return null;
		});
		EmulatedPhone.waitFor("the messages list", 10000,
				() -> EmulatedPhone.screen() instanceof MessagesTab && ((MessagesTab) EmulatedPhone.screen()).selectionModel.size() == 2);
		tapRow(0, false);
		EmulatedPhone.waitFor("the conversation", 10000, () -> EmulatedPhone.screen() instanceof ChatScreen);
		final ChatScreen chat = (ChatScreen) EmulatedPhone.screen();
		assertEquals(1, (int) EmulatedPhone.onUiThread(() -> chat.selectionModel.size()));
		// Opening the conversation brings the row's badge count to zero.
		assertEquals(0, row(0).getDismissedCount());
	}

	@Test
	public void c_theMessageEditorSendsCommand8AndTakesTheServerId() throws Exception {
		// The left soft key is the conversation's write command.
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the message editor", 5000, () -> EmulatedPhone.display().getCurrent() instanceof TextEditorBox);
		final TextEditorBox editor = (TextEditorBox) EmulatedPhone.display().getCurrent();
		EmulatedPhone.onUiThread(() -> {
			editor.setString("Hi Bob");
			// Firing the accept command, as the editor's OK does, sends the text.
			editor.commandAction(command(editor, "acceptCommand"), editor);
			return null;
		});
		// B receives A's message as push 9, and it decodes as incoming on B's side.
		final Object[] push = bobPhone.awaitPush(9);
		final MessageItem got = GraphicsContext.readMessageItem((ItemList) push[0]);
		assertTrue(got.incoming);
		final List<StandInState.Msg> stored = server.getMessages();
		// The server holds B's hello at index 0 and A's reply at index 1.
		assertEquals(2, stored.size());
		assertEquals(alice, stored.get(1).from);
		// Waits until A's last message in the row carries the id the server stored it under.
		EmulatedPhone.waitFor("the server id", 10000, () -> {
			final MessageItem mine = (MessageItem) row(0).getDialogs().lastElement();
			return !mine.incoming && Long.valueOf(stored.get(1).id).equals(mine.getKey());
		});
		assertEquals(2, ((ChatScreen) EmulatedPhone.screen()).selectionModel.size());
	}

	@Test
	public void d_aMessageArrivingInTheOpenConversationShowsThereRead() throws Exception {
		bobPhone.request(8, Long.valueOf(alice), "Still there?");
		EmulatedPhone.waitFor("the new message in the conversation", 10000,
				() -> ((ChatScreen) EmulatedPhone.screen()).selectionModel.size() == 3);
		final ChatScreen chat = (ChatScreen) EmulatedPhone.screen();
		assertTrue(((MessageItem) chat.selectionModel.get(2)).incoming);
		// The count stays at zero because the message arrived in the open conversation.
		assertEquals(0, row(0).getDismissedCount());
	}

	@Test
	public void e_cleanHistoryAsksThenSends123AndDropsTheRow() throws Exception {
		EmulatedPhone.onUiThread(() -> {
			// goBack(1) leaves the conversation for the messages list.
			AppCore.getInstance().callback.goBack(1);
			return null;
		});
		EmulatedPhone.waitFor("the messages list", 10000, () -> EmulatedPhone.screen() instanceof MessagesTab);
		perform(ActionMenu.CLEAN_HISTORY);
		EmulatedPhone.waitFor("the confirmation", 10000, () -> EmulatedPhone.overlay() != null);
		assertNotNull(bobRow());
		// Fire presses the dialog's first button, the erase one.
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the row gone", 10000, () -> bobRow() == null);
		EmulatedPhone.waitFor("the history cleared on the server", 10000, () -> {
			for (StandInState.Msg m : server.getMessages()) {
				// Each message must be hidden on A's side: the sender flag where A sent it, the
				// recipient flag otherwise.
				if (!(m.from == alice ? m.hiddenForSender : m.hiddenForRecipient)) {
					return false;
				}
			}
			return true;
		});
	}

	@Test
	public void f_theResultsOfReply8ShowTheirTexts() throws Exception {
		// The message gets a new Profile for B only when B's row is gone, as it is after the
		// history test; otherwise its first argument is null.
		final MessageItem sent = EmulatedPhone.onUiThread(() -> new MessageItem(bobRow() == null ? new Profile(Long.valueOf(bob)) : null, 0, false, true, 0, "x"));
		final Long code = Long.valueOf(8);
		for (int result = 1; result <= 3; result++) {
			// The reply carries a new key of 70 + result and the result code. For result 2 that is
			// key 72 and notice key#490, and the message must take the key 72.
			final Object[] reply = { Long.valueOf(70 + result), Long.valueOf(result) };
			EmulatedPhone.onUiThread(() -> {
				new CommandHandler(code, new Object[] { sent }).onResponse(code, reply);
				return null;
			});
			final String text = "key#" + (488 + result);
			EmulatedPhone.waitFor(text, 5000, () -> EmulatedPhone.overlayText().indexOf(text) >= 0);
			assertEquals(reply[0], sent.getKey());
			// Fire closes each notice before the next result is fed in.
			EmulatedPhone.key(-5);
			EmulatedPhone.waitFor("the notice closed", 5000, () -> EmulatedPhone.overlay() == null);
		}
	}

	@Test
	public void g_afterALoginAsAnotherUserTheFormerUsersRowOpensHerConversation() throws Exception {
		// Carol's account exists before the emulator returns to the start.
		server.addAccount("79001110003", "secret3", "Carol", false, 22);
		// Back at the start, as after a failed request, another user logs in.
		EmulatedPhone.onUiThread(() -> {
			// The app goes back to its start screen on the UI thread, while the same server keeps
			// running.
			ActionHandler.showStartup();
			return null;
		});
		loginAs("79001110003", "secret3");
		// A second session as Alice sends one message to Carol and is closed when the block ends.
		try (SecondUser alicePhone = new SecondUser(server.getPort(), "79001110001", "secret1")) {
			alicePhone.request(8, Long.valueOf(server.getAccount("79001110003").id), "Hello Carol");
		}
		EmulatedPhone.waitFor("Alice's row", 10000, () -> row(0) != null && row(0).channel.id.longValue() == alice);
		EmulatedPhone.onUiThread(() -> {
			AppCore.getInstance().callback.showScreen(new MessagesTab(), false);
			return null;
		});
		EmulatedPhone.waitFor("the messages list", 10000, () -> EmulatedPhone.screen() instanceof MessagesTab
				&& ((MessagesTab) EmulatedPhone.screen()).selectionModel.get(0) == row(0));
		// The conversation opens through the action list's open action, not by a tap.
		perform(ActionMenu.OPEN);
		EmulatedPhone.waitFor("her conversation", 10000, () -> EmulatedPhone.screen() instanceof ChatScreen);
	}
}
