import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stickers between A (emulator) and B (wire): 128 both ways, packs 126/127, an unbought pack 129. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StickersTest {
	private static StandInServer server;
	private static long alice;
	private static long bob;
	private static SecondUser bobPhone;
	private static final java.util.List<Integer> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

	@BeforeClass
	public static void login() throws Exception {
		server = new StandInServer(0) {
			@Override
			protected void received(final int cmd) {
				requests.add(Integer.valueOf(cmd));
			}
		};
		server.start();
		alice = server.addAccount("79001120001", "secret1", "Alice", false, 25);
		bob = server.addAccount("79001120002", "secret2", "Bob", true, 27);
		EmulatedPhone.start(server.getPort());
		EmulatedPhone.waitFor("the welcome screen", 60000, () -> EmulatedPhone.screen() instanceof WelcomeScreen);
		MessagesTest.loginAs("79001120001", "secret1");
		bobPhone = new SecondUser(server.getPort(), "79001120002", "secret2");
	}

	@AfterClass
	public static void stop() throws Exception {
		bobPhone.close();
		server.stop();
	}

	/**
	 * Looks through queue 11 for the dialog whose channel id is B's and returns its last item, or
	 * null while no such dialog exists, which the waits treat as not yet.
	 */
	private static MessageItem lastOfBob() {
		for (Object row : DeviceRegistry.getQueue(11)) {
			if (row instanceof ChatDialogScreen && ((ChatDialogScreen) row).channel.id.longValue() == bob) {
				return (MessageItem) ((ChatDialogScreen) row).getDialogs().lastElement();
			}
		}
		return null;
	}

	@Test
	public void a_aStickerFromBShowsInTheConversation() throws Exception {
		// Cast to Object so the Long array of A's id and gift 1101 goes as one argument instead of
		// being spread over the varargs.
		final Object[] reply = bobPhone.request(128, (Object) new Long[] { Long.valueOf(alice), Long.valueOf(1101) });
		assertEquals(Long.valueOf(0), reply[1]);
		EmulatedPhone.waitFor("B's sticker", 10000, () -> lastOfBob() != null);
		final MessageItem sticker = lastOfBob();
		assertTrue(sticker.incoming);
		assertEquals(MessageItem.RECD_GIFT, sticker.kind);
		assertEquals(Long.valueOf(1101), sticker.giftId);
	}

	@Test
	public void b_theEditorListsThePacksAndSendsAStickerOfTheFreePack() throws Exception {
		// Relies on test a having left B's dialog in queue 11.
		final Profile partner = lastOfBob().channel;
		EmulatedPhone.onUiThread(() -> {
			AppCore.getInstance().callback.showScreen(new ChatScreen(partner), false);
			return null;
		});
		EmulatedPhone.waitFor("the conversation", 5000, () -> EmulatedPhone.screen() instanceof ChatScreen);
		final ChatScreen chat = (ChatScreen) EmulatedPhone.screen();
		// The left soft key is the conversation's write command.
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the message editor", 5000, () -> EmulatedPhone.display().getCurrent() instanceof TextEditorBox);
		EmulatedPhone.onUiThread(() -> {
			final TextEditorBox editor = (TextEditorBox) EmulatedPhone.display().getCurrent();
			editor.commandAction(MessagesTest.command(editor, "stickerCommand"), editor);
			return null;
		});
		EmulatedPhone.waitFor("the sticker packs", 10000, () -> EmulatedPhone.screen() instanceof StickerCategoriesScreen);
		// Test c takes element 1 of this queue as the locked pack, so the order checked here
		// matters there too.
		final Vector packs = DeviceRegistry.getQueue(16);
		assertEquals(2, packs.size());
		assertEquals(3, ((StickerPack) packs.elementAt(0)).stickers.size());
		assertEquals(2, ((StickerPack) packs.elementAt(1)).stickers.size());
		assertTrue(((StickerPack) packs.elementAt(0)).isActiveNow());
		// The first fire opens a pack, and the second sends a sticker from it.
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the free pack's stickers", 5000, () -> EmulatedPhone.screen() instanceof StickersScreen);
		EmulatedPhone.key(-5);
		// awaitPush reads B's frames until a command 9 push arrives; its first argument is then
		// decoded as a message item.
		final MessageItem got = GraphicsContext.readMessageItem((ItemList) bobPhone.awaitPush(9)[0]);
		assertEquals(MessageItem.RECD_GIFT, got.kind);
		assertEquals(Long.valueOf(1101), got.giftId);
		// The last item in B's dialog is the sent one only once it is outgoing, and it has a key
		// only after the server's answer, so the wait covers both.
		EmulatedPhone.waitFor("the server id of the sticker", 10000, () -> !lastOfBob().incoming && lastOfBob().getKey() != null);
		// Back in the conversation, which the sticker screens covered: it shows the sent sticker.
		assertSame(chat, EmulatedPhone.screen());
		// Two rows: B's sticker from test a and the one just sent.
		assertEquals(2, (int) EmulatedPhone.onUiThread(() -> chat.selectionModel.size()));
		assertSame(lastOfBob(), EmulatedPhone.onUiThread(() -> chat.selectionModel.get(1)));
	}

	@Test
	public void c_aStickerOfTheUnboughtPackShowsThePaymentPromptAndSendsNothing() throws Exception {
		// Count taken before the attempt; the final check proves it did not grow.
		final int sent = server.getMessages().size();
		final StickerPack paid = (StickerPack) DeviceRegistry.getQueue(16).elementAt(1);
		assertTrue(!paid.isActiveNow());
		EmulatedPhone.onUiThread(() -> {
			AppCore.getInstance().callback.showScreen(new StickersScreen(lastOfBob().channel, paid), false);
			return null;
		});
		EmulatedPhone.waitFor("the paid pack's stickers", 5000, () -> EmulatedPhone.screen() instanceof StickersScreen);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the payment prompt", 5000, () -> EmulatedPhone.overlayText().indexOf("key#427") >= 0);
		// Confirmed with no coins, the pack is bought by SMS: request 129, which the stand-in
		// answers unpaid, so the pack stays locked and no sticker goes out.
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the purchase request", 10000, () -> requests.contains(Integer.valueOf(129)));
		// Gives the reply to 129 time to be handled before checking that the pack is still locked.
		Thread.sleep(1000);
		assertTrue(!paid.isActiveNow());
		assertEquals(sent, server.getMessages().size());
	}
}
