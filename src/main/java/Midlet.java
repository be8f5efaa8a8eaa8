import java.util.Vector;
import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Application entry point. The first startApp call boots the platform and logs in. Later calls
 * only resume the platform. The auto-login result comes back through onResponse.
 */
public class Midlet extends MIDlet implements RequestSink {
	private SplashForm loader;

	private boolean destroyed;
	
	/**
	 * Set once <code>shutdown()</code> has started, so it runs only once
	 */
	protected boolean shutdownStarted;

	public void startApp() throws MIDletStateChangeException {
		// After the first start, startApp only resumes, so the loading sequence below runs once
		// per process.
		if (Platform.isInitialized()) {

			Platform.getInstance().resume();

			return;
		}

		// Any failure while loading resources is turned into a MIDletStateChangeException, so the
		// MIDlet never starts half initialized.
		try {
			AppCore.init(this);

			Platform.init(this);

			// Register the core for platform events
			Platform.getInstance().setEventHandler(AppCore.getInstance());

			// Preloaded resources:
			// Fonts, Images, Text strings
			ThemeFile theme = ThemeFile.open("/theme.res");

			// Small icons for progress
			Icons.loadProgressIcons(theme);

			// Create a temporary loader
			loader = new SplashForm(0);
			loader.onAttach();

			ScrollStyle scrollStyle = AppCore.getInstance().getLookAndFeel();

			// Disable scroll animation for slow-platform
			scrollStyle.setScrollEnabled(!Platform.isSlow());

			// The class is looked up once and kept in a static field. If it is missing, loadClass
			// raises NoClassDefFoundError, which the catch below reports as an initialization
			// error.
			scrollStyle.setOwnerClass(cachedClass == null ? (cachedClass = loadClass("MenuBarPanel")) : cachedClass);

			loader.setProgress(10);

			AppCore app = AppCore.getInstance();

			// Texts
			Strings.load(app, theme);

			loader.setProgress(15);

			// Fonts
			if (Platform.getInstance().getDeviceClass() < 30)
				FontRegistry.loadCustomFonts(theme);

			loader.setProgress(20);

			// Icons
			Icons.loadIcons(theme);

			loader.setProgress(25);

			// Registry caches, queues and smiles
			DeviceRegistry.getInstance().loadResources(theme);
			loader.setProgress(30);

			SettingsStore.getInstance();
			loader.setProgress(35);

			Kernel.init();
			loader.setProgress(40);

			loader.setProgress(45);
		} catch (Throwable e) {
			e.printStackTrace();
			
			throw new MIDletStateChangeException("Initialization error");
		}

		final AppCore core = AppCore.getInstance();

		Platform.getInstance().prepare();
		Platform.getInstance().start();

		// Send some stats to the server
		Dispatcher dispatcher = AppCore.getInstance().network.getDispatcher();
		TrackingKey key = dispatcher.getKey(AppCore.SESSION_INFO_STAT);

		Displayable display = Platform.getInstance().getCanvas().getDisplayable();
		dispatcher.report(key, new StringBuffer("display-resolution-")
			.append(display.getWidth()).append("x").append(
				display.getHeight())
			.toString());

		SmileysCanvas.loadSmiles();
		loader.setProgress(60);

		core.onStart();

		// Trying to connect to the server
		int attempts = 3;
		
		// Up to three tries, with a 3 s pause after each IOException. The loop stops early once
		// the state of channel 0 is no longer 0.
		do {
			try {
				core.reconnect();
			} catch (IOException e) {
				try {
					Thread.sleep(3 * 1000L);
				} catch (Exception interrupted) {
				}
			}
		} while (core.network.getState((byte) 0) == 0 && --attempts > 0);

		// attempts reaches 0 only when the state was still 0 after the third try. If the state
		// changes on the third try, attempts stays at 1.
		if (attempts == 0) {
			core.setCallback(new ScreenNavigator());

			core.callback.reset();

			ActionHandler.showConnectionFailed();

			return;
		}

		// Waiting for login process. A server that drops or never answers the hello leaves the
		// state at 1 (closing keeps the last handler, and the reconnect enters 1 again), so the
		// wait gets connection.timeout, as each connect above does, and then ends as they do.
		final long deadline = System.currentTimeMillis() + ((SessionTask) core.network).getTimeout("connection.timeout");
		while (core.network.getState((byte) 0) != 2)
			try {
				// Polls once a second, so startApp continues once the state becomes 2.
				if (System.currentTimeMillis() > deadline) {
					core.setCallback(new ScreenNavigator());
					core.callback.reset();
					ActionHandler.showConnectionFailed();
					return;
				}
				Thread.sleep(1 * 1000L);
			} catch (Exception e) {
			}

		// The bundle update needs pipe 1 in session, which the server opens only with its answer
		// to the hello.
		core.onStop();

		if (stopForUpdate(core))
			return;

		loader.setProgress(80);

		// Receive locations information
		RegionCatalog.getInstance().loadRegions();

		String prefix = Preferences.getInstance().get("login.", "prefix");
		String phone = Preferences.getInstance().get("login.", "phone");
		String password = Preferences.getInstance().get("login.", "password");
		boolean autologon = !"no".equals(Preferences.getInstance().get("user.",
				"autologon"));

		// Only when no phone is stored are the credentials taken from the configuration. Any
		// failure in this block is swallowed, and the values read from preferences are kept.
		if (TextUtils.isBlank(phone)) {
			try {
				phone = new String(ConfigValues.getBytes("_pn_number_bt"), "UTF-8");
				password = new String(ConfigValues.getBytes("_password_bt"), "UTF-8");

				autologon = ConfigValues.getBytes("_auto_enter_bt")[0] == 1;
				
				final String REF = AppCore.getInstance().getReferrer();
				
				if (!TextUtils.isBlank(REF)) {
					PhoneField field = RegionCatalog.getInstance().getRegion(REF);
					prefix = field.pattern;
					
					if (field.getMaxLength() > 0) {
						// Keeps the trailing digits that fit after the prefix. Example: max length
						// 12 and a 2-char pattern give 10 digits, so an 11-char phone starts at
						// index 1.
						int prefixOffset = field.getMaxLength() - field.pattern.length();
						int start = phone.length() - prefixOffset;
						if (start < 0) {
							start = 0;
						}
						phone = phone.substring(start);
					}
				} else 
				if (!TextUtils.isBlank(password)) {
					// With no referrer but a password, the phone is used without a prefix and
					// auto-login is forced on.
					prefix = "";
					autologon = true;
				}

				// Stored back so that later starts find a phone and skip this block, as long as
				// the configured phone was not blank.
				Preferences.getInstance().set("login.", "prefix", prefix);
				Preferences.getInstance().set("login.", "phone", phone);
				Preferences.getInstance().set("login.", "password", password);
				Preferences.getInstance().set("user.", "autologon", autologon ? "yes" : "no");
			} catch (Throwable t) {
				/* do nothing here */
			}
		}

		if (stopForUpdate(core))
			return;

		// Adjusting the messages mode
		String cm = ConfigValues.getString("messages.combo-mode", "2");
		// Defaults to "2". "true" maps to 1, and any other non-numeric value falls back to 0.
		try {
			if (cm.equals("true"))
				cm = "1";
			
			AppCore.sessionCounter = Integer.parseInt(cm);
		} catch (Exception e) {
			AppCore.sessionCounter = 0;
		}

		AppCore.demoMode = ConfigValues.getString("messages.combo-mode.back-to-chat",
				"false").equalsIgnoreCase("true");

		if (AppCore.dumpLog) {
			ConfigValues.setDumpSimInfo(ConfigValues.getString("log.dump.simcardinfo", "false")
					.equalsIgnoreCase("true"));
		}

		core.setCallback(new ScreenNavigator());

		// Auto-login needs prefix, phone and password all non-null, plus autologon. On this path
		// the loader stays attached until onResponse detaches it.
		if (prefix != null && phone != null && password != null
				&& autologon) {
			// Automatic login to the client
			core.callback.reset();

			Messenger.sendLogin(new StringBuffer(prefix).append(phone)
					.toString(), password, this);
		} else {
			// Only the manual path detaches and drops the loader here.
			loader.setProgress(100);
			loader.onDetach();
			loader = null;

			// Welcome Screen display
			core.callback.reset();

			WelcomeScreen screen = new WelcomeScreen();

			// The welcome screen opens on page 1 only when a phone and prefix are already known.
			if (phone != null && prefix != null)
				screen.switchTo(1);

			core.callback.showScreen(screen, true);
		}
	}

	/**
	 * A critical update stops the start. The update confirm, kept with the overlays while no
	 * screen exists, is shown on a navigator of its own.
	 */
	private static boolean stopForUpdate(final AppCore core) {
		if (!AppCore.isCriticalUpdate()) {
			return false;
		}
		core.setCallback(new ScreenNavigator());
		core.callback.reset();
		final Vector overlays = AppCore.getListeners();
		if (!overlays.isEmpty()) {
			ActionHandler.presentScreen((BaseScreen) overlays.lastElement(), false);
		}
		return true;
	}

	public void pauseApp() {
	}

	/**
	 * Shutdowns the current MIDlet and finishes client's execution.
	 */
	final void shutdown() {
		if (shutdownStarted)
			return;
		
		shutdownStarted = true;

		// Dialogs and preferences are saved before the network is closed. Errors are swallowed so
		// notifyDestroyed is still reached.
		try {
			DeviceRegistry registry = DeviceRegistry.getInstance();
			DeviceRegistry.saveDialogs();

			SmileysCanvas.assignRatings();

			Preferences.getInstance().save();
			Platform.getInstance().stop();

			// The exit command is sent only when logged in (state 2). The pause, 100 ms by
			// default, gives it time to go out before close.
			if (AppCore.getInstance().network.getState((byte) 0) == 2) {
				AppCore.getInstance().network.sendMessage(new Long(3L), 
						new Object[0]);

				Thread.sleep(ConfigValues.getInt("exit.delay", 100));
			}

			registry.interruptLoaders();

			AppCore.getInstance().network.disconnect();
		} catch (Throwable t) {
			/* do nothing here */
		}

		// Set before notifyDestroyed so that a following destroyApp does not run shutdown again.
		this.destroyed = true;
		this.notifyDestroyed();
	}

	public void destroyApp(boolean unconditional) {
		// The unconditional flag is ignored, and shutdown itself guards against running twice.
		if (!destroyed)
			this.shutdown();
	}

	public final void onResponse(Long commandId, Object[] parameters) {
		try {
			loader.onDetach();

			AppCore core = AppCore.getInstance();
			core.callback.reset();

			// parameters[0] must be a Boolean. On false the user goes back to page 1 of the
			// welcome screen with message 87. Exceptions are only printed.
			if (!((Boolean) parameters[0]).booleanValue()) {
				WelcomeScreen screen = new WelcomeScreen();
				screen.switchTo(1);

				core.callback.showScreen(screen, true);

				ActionHandler.showMessage(AppCore.getInstance().getString(87));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public final void onComplete() {
		// Switch to the welcome screen
		WelcomeScreen screen = new WelcomeScreen();
		screen.switchTo(1);

		AppCore.getInstance().callback.showScreen(screen, true);
		
		ActionHandler.showScreenNoTarget(AppCore.getInstance().getString(2),
				new ActionItem[] { ActionFactory.createBack() });
	}

	private static Class cachedClass;

	/**
	 * Converts the checked exception into an Error, so callers inside expressions need no try
	 * block.
	 */
	private static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
