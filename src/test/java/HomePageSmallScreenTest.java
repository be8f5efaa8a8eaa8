import org.junit.Test;

/**
 * The home page on a small screen (display class 0: no status pane, no preview area): a tap
 * beside the buttons is ignored, a tap on a button opens its section, and the region picker of
 * the broadcast button moves between the regions.
 */
public class HomePageSmallScreenTest {
	@Test
	public void tapsBesideAndOnTheButtonsAndTheRegionPicker() throws Exception {
		final StandInServer server = new StandInServer(0);
		server.start();
		final long id = server.addAccount("79001110001", "secret1", "Alice", false, 25);
		server.getAccount(id).settings.put(10L, "0,77");
		EmulatedPhone.startSized(server.getPort(), 128, 160);
		EmulatedPhone.waitFor("the welcome screen", 60000, () -> EmulatedPhone.screen() instanceof WelcomeScreen);
		MessagesTest.loginAs("79001110001", "secret1");
		final DefaultPage home = (DefaultPage) EmulatedPhone.screen();
		final ItemCell[] cells = (ItemCell[]) HomeLogin.field(home, "menuButtons");
		final int[] at = EmulatedPhone.onUiThread(() -> new int[] { cells[0].getAbsoluteX() + cells[0].getWidth() / 2, cells[0].getAbsoluteY() });
		EmulatedPhone.tap(at[0], at[1] - 10);
		EmulatedPhone.tap(at[0], at[1] + 10);
		EmulatedPhone.waitFor("the messages", 5000, () -> EmulatedPhone.screen() instanceof MessagesTab);
		EmulatedPhone.key(-7);
		EmulatedPhone.waitFor("the home page", 5000, () -> EmulatedPhone.screen() == home);
		EmulatedPhone.waitFor("two regions", 5000, () -> RegionCatalog.getInstance().getVisibleRegions().size() == 2);
		final int[] broadcast = EmulatedPhone.onUiThread(() -> new int[] { cells[5].getAbsoluteX() + cells[5].getWidth() / 2, cells[5].getAbsoluteY() + cells[5].getHeight() / 2 });
		EmulatedPhone.tap(broadcast[0], broadcast[1]);
		EmulatedPhone.waitFor("the region picker", 5000, () -> EmulatedPhone.overlay() instanceof PickerList);
		EmulatedPhone.key(-2);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("a region's feed", 5000, () -> EmulatedPhone.screen() instanceof BroadcastMessageScreen);
	}
}
