import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The home page after login: the live counts on its buttons, the ad button when ads are on, the
 * preview that follows the selection, opening a section by key and by tap, and the own status
 * from the '#' key and from the events page.
 */
public class HomePageTest {
	@Test
	public void homePageShowsCountsPreviewsOpensSectionsAndEditsTheStatus() throws Exception {
		final StandInServer server = new StandInServer(0);
		server.putSetting("ad.count", "1");
		server.start();
		final long me = HomeLogin.start(server, new int[] { 1990, 4, 1 });
		HomeLogin.dismissOverlays();
		final DefaultPage page = (DefaultPage) EmulatedPhone.screen();
		final ItemCell[] cells = (ItemCell[]) HomeLogin.field(page, "menuButtons");
		// A message from another user raises the unread count on the messages button.
		final String before = (String) HomeLogin.field(cells[0], "title");
		final int unread = Integer.parseInt(before.substring(before.indexOf(' ') + 1));
		server.addAccount("79007654321", "1234", "Friend", false, 30);
		try (SecondUser friend = new SecondUser(server.getPort(), "79007654321", "1234")) {
			friend.request(8, Long.valueOf(me), "Hello");
			EmulatedPhone.waitFor("the new count", 5000, () -> ("key#101 " + (unread + 1)).equals(HomeLogin.field(cells[0], "title")));
		}
		// The rating button shows the own place in the stand-in's rating (first of two with no points).
		EmulatedPhone.waitFor("the own rating", 5000, () -> "key#103 1".equals(HomeLogin.field(cells[3], "title")));

		// With ads on (ad.count > 0) the ad button is in the page; a tap opens the ads at once.
		assertEquals(Integer.valueOf(3), EmulatedPhone.onUiThread(() -> ((Panel) HomeLogin.field(page, "buttonRow")).getChildCount()));
		tap(cells[6]);
		EmulatedPhone.waitFor("the ads", 5000, () -> EmulatedPhone.screen() instanceof AdvertisementScreen);
		EmulatedPhone.key(-7);
		EmulatedPhone.waitFor("the home page", 5000, () -> EmulatedPhone.screen() == page);
		tap(cells[0]);
		EmulatedPhone.waitFor("the messages", 5000, () -> EmulatedPhone.screen() instanceof MessagesTab);
		EmulatedPhone.key(-7);
		EmulatedPhone.waitFor("the home page", 5000, () -> EmulatedPhone.screen() == page);
		// The preview above the buttons shows the selected messages button's rows.
		final ContainerList shown = EmulatedPhone.onUiThread(() -> (ContainerList) ((Panel) HomeLogin.field(page, "centerRow")).getComponent(0));
		assertTrue(EmulatedPhone.onUiThread(() -> shown.isVisible()));
		assertEquals(Integer.valueOf(2), EmulatedPhone.onUiThread(() -> shown.getComponentCount()));

		// '#' opens the own status editor. While the own profile is not loaded, accepting opens the
		// profile form instead, which loads it.
		EmulatedPhone.key('#');
		EmulatedPhone.waitFor("the status editor", 5000, () -> EmulatedPhone.display().getCurrent() instanceof TextEditorBox);
		EmulatedPhone.accept("On the road");
		EmulatedPhone.waitFor("the profile form", 5000, () -> EmulatedPhone.screen() instanceof EditProfileForm);
		EmulatedPhone.waitFor("the loaded profile", 5000, () -> EmulatedPhone.overlay() == null);
		EmulatedPhone.key(-7);
		EmulatedPhone.waitFor("the home page", 5000, () -> EmulatedPhone.screen() == page);

		// With keys the selection moves right to the events button and the preview shows its list;
		// the first fire selects it, the second opens it.
		final PreviewMenu preview = (PreviewMenu) HomeLogin.field(page, "contentPane");
		EmulatedPhone.key(-4);
		EmulatedPhone.key(-4);
		assertEquals(2, HomeLogin.field(page, "selected"));
		assertEquals(2, HomeLogin.field(preview, "previousTab"));
		EmulatedPhone.key(-5);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the events page", 5000, () -> EmulatedPhone.screen() instanceof EventsPanel);
		// The events page's left soft key edits the status too; now it is sent (command 32), the
		// stand-in keeps it and the home page's status pane shows it.
		EmulatedPhone.key(-6);
		EmulatedPhone.waitFor("the status editor", 5000, () -> EmulatedPhone.display().getCurrent() instanceof TextEditorBox);
		EmulatedPhone.accept("On the road");
		EmulatedPhone.waitFor("the status at the stand-in", 5000, () -> "On the road".equals(server.getAccount(me).statusText));
		EmulatedPhone.key(-7);
		EmulatedPhone.waitFor("the home page", 5000, () -> EmulatedPhone.screen() == page);
		final WrappedText status = (WrappedText) HomeLogin.field(page, "statusView");
		EmulatedPhone.waitFor("the status pane", 5000, () -> EmulatedPhone.textOf(status).replaceAll("\\s+", " ").trim().equals("On the road"));
	}

	private static void tap(final Component c) throws Exception {
		final int[] at = EmulatedPhone.onUiThread(() -> new int[] { c.getAbsoluteX() + c.getWidth() / 2, c.getAbsoluteY() + c.getHeight() / 2 });
		EmulatedPhone.tap(at[0], at[1]);
	}
}
