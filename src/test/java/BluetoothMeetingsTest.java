/*
 * Runs shared setup once, and the tests run in name order because each builds on the last. The
 * setup starts BlueCove's EmuServer in a child JVM on a free port and points this JVM at it as
 * device A. It then logs in and launches OtherPhone as device B in a second child JVM, collecting
 * B's output lines in fromB. Test a waits until each phone lists the other's user. Test b writes a
 * note on B's device, and test c kills B and expects its row in queue 6 with a lost sighting at
 * the server. Tests d and e trigger reports of other addresses and read them back from the server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Bluetooth meetings: two phones, each with its own device on BlueCove's emulated stack, log in to
 * the stand-in, scan, find each other and each sees the other user on its meetings page. This JVM
 * is phone A; phone B runs in a child JVM (OtherPhone). The scan is started as DeferredTask mode 1
 * starts it after the activation check, which the stand-in never passes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothMeetingsTest {
	/**
	 * Emulated addresses of the two phones, each passed as bluecove.deviceAddress and later
	 * compared with what scans and reports carry.
	 */
	static final String ADDRESS_A = "0B1000000001";
	static final String ADDRESS_B = "0B1000000002";
	/**
	 * Credentials of phone B's account: start adds the account and OtherPhone.login uses the same
	 * constants in the child JVM.
	 */
	static final String PHONE_B = "79007654321";
	static final String PASSWORD_B = "8765";

	static StandInServer server;
	static Process emulator;
	static Process phoneB;
	/**
	 * Every line phone B prints, appended by the reader thread while it holds the list's lock.
	 */
	static final List<String> fromB = new ArrayList<>();
	/**
	 * Account id of phone B's user, matched against row owners in met.
	 */
	static long userB;

	@BeforeClass
	public static void start() throws Exception {
		// Found by binding port 0 and closing it; the EmuServer and both phones use it as the rmi
		// registry port.
		final int btPort = freePort();
		// Sets a short inquiry duration and turns off the random delay so emulated inquiries stay
		// short; the temp file is deleted when this JVM exits.
		final File config = File.createTempFile("bluecove", ".properties");
		config.deleteOnExit();
		try (FileWriter out = new FileWriter(config)) {
			out.write("deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n");
		}
		emulator = java("-Dbluecove.emulator.properties=" + config, "com.intel.bluetooth.emu.EmuServer", "--port", "" + btPort)
				.start();
		// Polls up to 100 times, 100 ms apart (about 10 s), until a TCP connect to the port
		// succeeds; the setup goes on even if it never does.
		for (int i = 0; i < 100 && !open(btPort); i++) {
			Thread.sleep(100);
		}
		server = new StandInServer(0);
		server.start();
		// Set before HomeLogin starts the app, so this JVM's device joins the emulator as address
		// A.
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryPort", "" + btPort);
		System.setProperty("bluecove.deviceAddress", ADDRESS_A);
		HomeLogin.start(server);
		HomeLogin.dismissOverlays();
		// Added after this phone's login and before phone B starts, because B logs in with this
		// account.
		userB = server.addAccount(PHONE_B, PASSWORD_B, "Bee", false, 30);
		// Same emulator port, its own device address, and the server port as OtherPhone's only
		// argument.
		phoneB = java("-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryPort=" + btPort,
				"-Dbluecove.deviceAddress=" + ADDRESS_B, OtherPhone.class.getName(), "" + server.getPort()).start();
		final BufferedReader in = new BufferedReader(new InputStreamReader(phoneB.getInputStream()));
		// Drains B's merged output; without a reader a full pipe can block the child. Each line is
		// echoed with a [B] prefix and kept for the tests.
		final Thread reader = new Thread(() -> {
			try {
				for (String line; (line = in.readLine()) != null;) {
					System.out.println("[B] " + line);
					synchronized (fromB) {
						fromB.add(line);
					}
				}
			} catch (IOException e) {
				// the child ended
			}
		});
		// A daemon thread, so a reader still blocked on the pipe does not keep the JVM alive after
		// the tests.
		reader.setDaemon(true);
		reader.start();
		// Phone A's scan starts last, once phone B is launching.
		startScan();
	}

	@AfterClass
	public static void stop() throws Exception {
		// In test c phoneB has already been destroyed.
		phoneB.destroy();
		emulator.destroy();
		server.stop();
	}

	/** What DeferredTask mode 1 does after the activation check. */
	static void startScan() {
		DeviceScanner.getInstance().startScanning(1000L, 7, true);
	}

	/** The row of queue 4 (nearby, owner known) whose owner is that user, or null. */
	static RecordRow met(final long user) {
		// Rows are cast to RecordRow; rows with no channel (owner not yet known) are skipped, and
		// the first match is returned.
		final Vector queue = DeviceRegistry.getQueue(4);
		for (int i = 0; i < queue.size(); i++) {
			final RecordRow row = (RecordRow) queue.elementAt(i);
			if (row.channel != null && row.channel.id.longValue() == user) {
				return row;
			}
		}
		return null;
	}

	/** Opens the meetings page with the home page's fifth button and returns its rows' titles. */
	static List<String> meetingsPage() throws Exception {
		EmulatedPhone.waitFor("the home page", 10000, () -> EmulatedPhone.screen() instanceof DefaultPage);
		final BaseComponent home = EmulatedPhone.screen();
		// At most 8 presses, until the home page's private selected field holds 4, the fifth
		// button counted from 0.
		for (int i = 0; i < 8 && !Integer.valueOf(4).equals(HomeLogin.field(home, "selected")); i++) {
			EmulatedPhone.key(-4);
		}
		// With keys, the first press selects the button and the second opens its page.
		EmulatedPhone.key(-5);
		EmulatedPhone.key(-5);
		EmulatedPhone.waitFor("the meetings page", 10000, () -> EmulatedPhone.screen() instanceof NotificationsTab);
		// Reads the model on the UI thread and casts each item to Message, so the returned titles
		// are what the page lists.
		return EmulatedPhone.onUiThread(() -> {
			final MixedList model = (MixedList) HomeLogin.field(EmulatedPhone.screen(), "selectionModel");
			final List<String> titles = new ArrayList<>();
			for (int i = 0; i < model.getSize(); i++) {
				titles.add(((Message) model.getItemAt(i)).getTitle());
			}
			return titles;
		});
	}

	@Test
	public void a_loginCarriesTheOwnDeviceAndEachPhoneSeesTheOtherUserOnTheMeetingsPage() throws Exception {
		// The scanner must report the address set through bluecove.deviceAddress.
		assertEquals(ADDRESS_A, DeviceScanner.getInstance().getBluetooth().getMacAddress());
		// Up to 60 s: B must be found by inquiry and its owner resolved before met returns a row.
		EmulatedPhone.waitFor("B's device with B as its owner", 60000, () -> met(userB) != null);
		assertEquals(ADDRESS_B, met(userB).source.address);
		assertTrue(meetingsPage().contains("Bee"));
		final long end = System.currentTimeMillis() + 60000;
		// B prints MEETINGS lines only after its own meetings page has opened; this polls every
		// 200 ms for up to 60 s.
		while (System.currentTimeMillis() < end && !fromB.contains("MEETINGS Tester")) {
			Thread.sleep(200);
		}
		assertTrue("B's meetings page shows A's user: " + fromB, fromB.contains("MEETINGS Tester"));
	}

	@Test
	public void b_aNoteWrittenOnTheDeviceIsOnItsNotesPageAndItsMeetingIsListed() throws Exception {
		// Relies on test a having left the meetings page open.
		perform(ActionMenu.WRITE_NOTE);
		EmulatedPhone.waitFor("the note editor", 10000, () -> EmulatedPhone.display().getCurrent() instanceof TextEditorBox);
		EmulatedPhone.accept("Met at the cafe");
		EmulatedPhone.waitFor("the meetings page", 10000, () -> EmulatedPhone.screen() instanceof NotificationsTab);
		perform(ActionMenu.DEVICE_NOTES);
		EmulatedPhone.waitFor("the device's notes", 10000, () -> EmulatedPhone.screen() instanceof DeviceNotesPage);
		assertEquals(1, modelSize());
		// The note is persisted under device-notes as an array, with the device address at index 0
		// and the text at index 2.
		final Object[] kept = (Object[]) ObjectStore.load("device-notes");
		assertEquals(ADDRESS_B, kept[0]);
		assertEquals("Met at the cafe", kept[2]);
		// This key must lead back to the meetings page, which the wait then checks.
		EmulatedPhone.key(-7);
		EmulatedPhone.waitFor("the meetings page", 10000, () -> EmulatedPhone.screen() instanceof NotificationsTab);
		perform(ActionMenu.DEVICE_MEETINGS);
		EmulatedPhone.waitFor("the device's meetings", 10000, () -> EmulatedPhone.screen() instanceof MeetingsScreen);
		assertEquals(1, modelSize());
		assertNotNull(met(userB));
	}

	@Test
	public void c_whenBLeavesItsRowGoesToTheMetQueueAndTheServerHearsItWasLost() throws Exception {
		// The sighting id is read before B is killed, because met no longer finds the row once it
		// moves.
		final Long sighting = met(userB).source.id;
		// Waiting for the process to end makes sure B's device is really gone before the long wait
		// starts.
		phoneB.destroy();
		phoneB.waitFor();
		// Missing from the next inquiry, then 30 seconds of grace before the row moves.
		EmulatedPhone.waitFor("B's row among the past meetings", 90000, () -> met(userB) == null && DeviceRegistry.getQueue(6).size() == 1);
		// The only row in queue 6 must be B's device.
		assertEquals(ADDRESS_B, ((RecordRow) DeviceRegistry.getQueue(6).elementAt(0)).source.address);
		// A sighting with the matching id and lost set shows that the server was told of the loss.
		EmulatedPhone.waitFor("command 5 at the stand-in", 10000, () -> {
			for (final StandInState.Sighting s : server.getSightings()) {
				if (s.id == sighting.longValue() && s.lost) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void d_push21MakesThePhoneReportTheAddressItWasAskedAbout() throws Exception {
		// Pushes message 21 to phone A's account with an address that no emulated device has. The
		// expected name "FromNet " (with a trailing space) and the empty type are what A reports
		// for an address received this way.
		server.push(server.getAccount(HomeLogin.PHONE).id, 21, new Object[] { "0B10000000BB" });
		final StandInState.Sighting s = sighting("0B10000000BB");
		assertEquals("FromNet ", s.name);
		assertEquals("", s.type);
	}

	@Test
	public void e_aFoundDeviceIsReportedWithItsNameCleanedAndItsType() throws Exception {
		// This device's name contains a '|' and a newline, and the report must drop both.
		final javax.bluetooth.RemoteDevice phone = new javax.bluetooth.RemoteDevice("0B10000000CC") {
			@Override
			public String getFriendlyName(final boolean ask) {
				return "Bob's|phone\n";
			}
		};
		// Calls the discovery callback directly, as an inquiry would; this device class is
		// expected to be reported as type "2".
		BluetoothScanner.getInstance().deviceDiscovered(phone, new javax.bluetooth.DeviceClass(0x20C));
		final StandInState.Sighting s = sighting("0B10000000CC");
		assertEquals("Bob'sphone", s.name);
		assertEquals("2", s.type);
	}

	/** What phone A reported of that address (command 4), once the stand-in has it. */
	static StandInState.Sighting sighting(final String address) throws Exception {
		// A one-element array lets the lambda keep what it finds. The loop does not break, so the
		// last matching sighting wins.
		final StandInState.Sighting[] found = new StandInState.Sighting[1];
		EmulatedPhone.waitFor("command 4 for " + address, 10000, () -> {
			for (final StandInState.Sighting s : server.getSightings()) {
				if (s.address.equals(address)) {
					found[0] = s;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	static int modelSize() throws Exception {
		return EmulatedPhone.onUiThread(() -> ((MixedList) HomeLogin.field(EmulatedPhone.screen(), "selectionModel")).getSize());
	}

	/**
	 * Picks the row's action: on a keypad's action bar with right presses, in a touch phone's
	 * action popup (opened by fire on the row) with down presses; then fire.
	 */
	static void perform(final StickerInfo action) throws Exception {
		// The current ChatListScreen's scrollBar is either an ActionList popup or a keypad bar,
		// and its kind decides which key moves the selection.
		final ScreenHandler bar = ((ChatListScreen) EmulatedPhone.screen()).scrollBar;
		final boolean popup = bar instanceof ActionList;
		// Up to 3 presses, until the popup is the overlay; on a keypad bar this loop does not run.
		for (int i = 0; popup && i < 3 && EmulatedPhone.overlay() != bar; i++) {
			EmulatedPhone.key(-5);
		}
		// Up to 12 moves; if the action is never reached, the assert fails instead of firing the
		// wrong one.
		for (int i = 0; i < 12 && actionOf(bar) != action; i++) {
			EmulatedPhone.key(popup ? -2 : -4);
		}
		assertEquals(action, actionOf(bar));
		EmulatedPhone.key(-5);
	}

	static StickerInfo actionOf(final ScreenHandler bar) throws Exception {
		final ActionMenu menu = (ActionMenu) HomeLogin.field(bar, "menu");
		final int selected = ((Integer) HomeLogin.field(bar, "selected")).intValue();
		final StickerInfo[] actions = menu.getActions();
		// In a popup, selected is an offset from the menu's own selected index and wraps around
		// the action count; for example, 2 + 4 with 5 actions gives index 1. On a bar, selected is
		// used as is.
		return bar instanceof ActionList ? actions[(selected + menu.getSelectedIndex()) % actions.length] : actions[selected];
	}

	/**
	 * True once a TCP connection to the port on the loopback interface succeeds; any IOException
	 * counts as not yet open.
	 */
	static boolean open(final int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Binds port 0 so the system picks a free port, then closes the socket and returns the port
	 * number.
	 */
	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Uses this JVM's java binary and prefers surefire.test.class.path when set, otherwise
	 * java.class.path. stderr is merged into stdout so one reader sees both.
	 */
	static ProcessBuilder java(final String... args) {
		final List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-cp");
		command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		for (final String arg : args) {
			command.add(arg);
		}
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	/** Phone B in a JVM of its own: logs in, scans and prints what its meetings page shows. */
	public static final class OtherPhone {
		/**
		 * Runs in the child JVM; args[0] is the server port.
		 */
		public static void main(final String[] args) throws Exception {
			final int port = Integer.parseInt(args[0]);
			login(port, PHONE_B, PASSWORD_B);
			startScan();
			System.out.println("SCANNING " + DeviceScanner.getInstance().getBluetooth().getMacAddress());
			final long[] owner = new long[1];
			// Waits until the first row of queue 4 has a channel, meaning A's device has been
			// found with its owner known.
			EmulatedPhone.waitFor("A's device with its owner", 60000, () -> {
				final Vector queue = DeviceRegistry.getQueue(4);
				return queue.size() > 0 && ((RecordRow) queue.elementAt(0)).channel != null;
			});
			for (final String title : meetingsPage()) {
				System.out.println("MEETINGS " + title);
			}
			// Keeps the child alive, still scanning and visible, until the test destroys it.
			Thread.sleep(600000);
		}

		/** HomeLogin's steps for another account. */
		static void login(final int port, final String phone, final String password) throws Exception {
			EmulatedPhone.start(port);
			EmulatedPhone.waitFor("the welcome screen", 120000, () -> EmulatedPhone.screen() instanceof WelcomeScreen);
			Thread.sleep(1500);
			EmulatedPhone.onUiThread(() -> {
				((WelcomeScreen) EmulatedPhone.screen()).switchTo(1);
				return null;
			});
			final LoginScreen login = EmulatedPhone.onUiThread(() -> (LoginScreen) ((WelcomeScreen) EmulatedPhone.screen()).getChild(1));
			EmulatedPhone.onUiThread(() -> {
				// Picks region "7" under the root region and enters the phone number without its
				// first character.
				login.listener.setInitialItem(HomeLogin.region("7", RegionCatalog.rootRegion));
				login.phoneInput.setText(phone.substring(1));
				((TextArea) HomeLogin.field(login, "passwordField")).setText(password);
				return null;
			});
			final Object submit = HomeLogin.field(login, "submitButton");
			// At most 12 presses, until the submit button holds the focus; the key after the loop
			// submits the form.
			for (int i = 0; i < 12 && !EmulatedPhone.onUiThread(() -> submit == ((Panel) login.getContainer()).getFocusedItem()); i++) {
				EmulatedPhone.key(-2);
			}
			EmulatedPhone.key(-5);
			EmulatedPhone.waitFor("the home page", 20000, () -> EmulatedPhone.screen() instanceof DefaultPage);
			HomeLogin.dismissOverlays();
		}
	}
}
