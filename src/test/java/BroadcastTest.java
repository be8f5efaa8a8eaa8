/*
 * Logs in once and runs its steps in name order on shared state. That state is a poster account
 * with one broadcast already in its region and a second account that logs in. Test a loads the own
 * region through the profile, so home button 5 opens the region settings. Test b ticks the home
 * box and expects a feed holding the first post, and test c posts and removes at the server while
 * watching the feed. Test d complains about the post, and test e adds a custom region through the
 * list picker and expects a region picker on the button.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Region broadcast from the home page: settings without a region, then the own region's feed (27),
 * pushes 29 and 43, the complaint (84). Posts go in at the stand-in: the client has no post command.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BroadcastTest {
	private static StandInServer server;
	private static long bob;
	/**
	 * Id of the post made before login, expected as the feed's only row after each change.
	 */
	private static long firstPost;

	@BeforeClass
	public static void login() throws Exception {
		server = PaymentSteps.server();
		bob = server.addAccount("79001110002", "secret2", "Bob", true, 27);
		server.addAccount("79001110001", "secret1", "Alice", false, 25);
		firstPost = server.postBroadcast(bob, server.getAccount(bob).region, "Hello region");
		PaymentSteps.login(server, "79001110001", "secret1");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	private static BroadcastMessageScreen feed() {
		return (BroadcastMessageScreen) EmulatedPhone.screen();
	}

	@Test
	public void a_withoutARegionTheButtonOpensTheRegionSettings() throws Exception {
		// The own region comes with the own profile's details (31).
		PaymentSteps.menuEntry(MenuScreen.profileCommand);
		// The region code stays null until the profile details arrive, so this wait comes before
		// going home.
		PaymentSteps.waitFor("the own region", () -> DeviceRegistry.getInstance().getCurrentChat().getRegionCode() != null);
		GiftsTest.backHome();
		PaymentSteps.openHomeButton(5);
		PaymentSteps.waitFor("the region settings", () -> EmulatedPhone.screen() instanceof SettingsScreen);
	}

	@Test
	public void b_theOwnRegionChosenThereOpensItsFeed() throws Exception {
		final CheckBox own = checkBox("home");
		PaymentSteps.focus(own);
		EmulatedPhone.key(-5);
		// After the next key the app must be back on the home page with exactly one visible
		// region.
		assertTrue(EmulatedPhone.onUiThread(() -> own.isChecked()));
		EmulatedPhone.key(-6);
		PaymentSteps.waitFor("the home page", () -> EmulatedPhone.screen() instanceof DefaultPage);
		assertEquals(1, RegionCatalog.getInstance().getVisibleRegions().size());
		PaymentSteps.openHomeButton(5);
		PaymentSteps.waitFor("the feed with the post", () -> EmulatedPhone.screen() instanceof BroadcastMessageScreen
				&& feed().selectionModel.size() == 1);
		// Row keys are post ids, and the row's channel id is the poster's account.
		final LongKeyedEntry post = (LongKeyedEntry) feed().selectionModel.get(0);
		assertEquals(firstPost, post.key.longValue());
		assertEquals(Long.valueOf(bob), post.channel.id);
	}

	@Test
	public void c_newPostsArriveOnTopAndRemovedOnesGo() throws Exception {
		final long second = server.postBroadcast(bob, server.getAccount(bob).region, "Second");
		// Both the count and the first row's key are checked, so a new post added at the bottom
		// would fail the wait.
		PaymentSteps.waitFor("the new post on top", () -> feed().selectionModel.size() == 2
				&& ((LongKeyedEntry) feed().selectionModel.get(0)).key.longValue() == second);
		// removeBroadcast returns whether the post existed; after removal the feed must fall back
		// to the first post alone.
		assertTrue(server.removeBroadcast(second));
		PaymentSteps.waitFor("the post removed", () -> feed().selectionModel.size() == 1);
		assertEquals(firstPost, ((LongKeyedEntry) feed().selectionModel.get(0)).key.longValue());
	}

	@Test
	public void d_aComplaintAboutAPostSends84() throws Exception {
		// Only one post is left, so focusing the poster's row selects it.
		PaymentSteps.focusRowOf(bob);
		PaymentSteps.rowAction(ActionMenu.MESSAGE_COMPLAIN);
		PaymentSteps.waitFor("the complaint prompt", 5000, () -> EmulatedPhone.overlay() instanceof DialogScreen);
		EmulatedPhone.key(-5);
		PaymentSteps.waitFor("the complaint at the stand-in", () -> server.getComplaints().size() == 1);
		// The recorded complaint carries command 84 and the post id as its target.
		assertEquals(84, server.getComplaints().get(0).command);
		assertEquals(firstPost, server.getComplaints().get(0).target);
	}

	@Test
	public void e_withSeveralRegionsTheButtonOffersThemInAPicker() throws Exception {
		GiftsTest.backHome();
		PaymentSteps.menuEntry(MenuScreen.settingsCommand);
		PaymentSteps.waitFor("the settings", () -> EmulatedPhone.screen() instanceof SettingsScreen);
		// accountChooser is the settings screen's private region picker, read by reflection.
		final ComboPicker picker = (ComboPicker) HomeLogin.field(EmulatedPhone.screen(), "accountChooser");
		PaymentSteps.focus(checkBox("custom"));
		EmulatedPhone.key(-5);
		PaymentSteps.focus(picker);
		EmulatedPhone.key(-5);
		// the phone's own list: the second top region, then its first region
		for (int level = 0; level < 2; level++) {
			PaymentSteps.waitFor("the region list", 5000, () -> EmulatedPhone.display().getCurrent() instanceof javax.microedition.lcdui.List);
			// Index 1 on the first list and 0 on the second; each choice is passed to the picker
			// on the UI thread as a SELECT_COMMAND, as a key press would send it.
			final int index = level == 0 ? 1 : 0;
			EmulatedPhone.onUiThread(() -> {
				final javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) EmulatedPhone.display().getCurrent();
				list.setSelectedIndex(index, true);
				picker.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
				return null;
			});
		}
		// The chosen item's name must differ from "0".
		assertTrue(!"0".equals(picker.getCurrentItem().name));
		EmulatedPhone.key(-6);
		// The custom region is added to the home region, which gives two.
		PaymentSteps.waitFor("two regions", () -> RegionCatalog.getInstance().getVisibleRegions().size() == 2);
		PaymentSteps.openHomeButton(5);
		// With two regions the button opens a PickerList overlay, and the next key picks its
		// current entry.
		PaymentSteps.waitFor("the region picker", 5000, () -> EmulatedPhone.overlay() instanceof PickerList);
		EmulatedPhone.key(-5);
		PaymentSteps.waitFor("a region's feed", 5000, () -> EmulatedPhone.screen() instanceof BroadcastMessageScreen);
	}

	/**
	 * Scans shortcutList's children on the UI thread for a CheckBox whose name equals id; if none
	 * matches it returns null, and the caller then gets null.
	 */
	static CheckBox checkBox(final String id) throws Exception {
		final Panel list = (Panel) HomeLogin.field(EmulatedPhone.screen(), "shortcutList");
		return EmulatedPhone.onUiThread(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (list.getChild(i) instanceof CheckBox && id.equals(list.getChild(i).getName())) {
					return (CheckBox) list.getChild(i);
				}
			}
			return null;
		});
	}
}
