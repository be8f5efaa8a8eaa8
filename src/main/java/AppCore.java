/*
 * Holds the process-wide singleton that init creates once from the midlet; getInstance returns
 * null until then. The constructor reads application properties (uid, SmartPhone, MIDlet-Version,
 * Servers) and stored preferences, builds the message channel and registers itself as the
 * channel's listener. Channel callbacks then drive the session. Pipe states and errors lead to
 * reconnects over a round-robin server list, responses go to HandlerRegistry, redirects rebuild
 * the list, and a differing server version prompts an update. Static helpers run Runnables on the
 * platform timer, and the rest of the app gets string, theme and configuration lookups here.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class AppCore implements EventHandler, EventSink, Runnable {
	/**
	 * parseVersion falls back to this when MIDlet-Version does not split into three parts that
	 * each fit in a byte.
	 */
	private static final byte[] DEFAULT_VERSION_BYTES = { 0, 0, 0 };
	/**
	 * loadServers appends this when neither the stored preference nor the Servers property yields
	 * an address, or when parsing Servers throws.
	 */
	private static final DataWriter DEFAULT_SERVER = new HostAddress("sap.service.example", 9080);
	private static AppCore instance;
	public static final String PAGE_VISIT_STAT = "stat.".concat("page.visit");
	public static final String USER_ACTION_STAT = "stat.".concat("user.action");
	public static final String PAYMENT_STAT = "stat.".concat("payment");
	public static final String REGISTRATION_STAT = "stat.".concat("registration");
	public static final String SYSTEM_ACTION_STAT = "stat.".concat("system.action");
	public static final String SERVER_REACTION_STAT = "stat.".concat("server.reaction");
	public static final String SESSION_INFO_STAT = "stat.".concat("session.info");
	public final Midlet midlet;
	public final Long uid;
	/**
	 * Addresses in try order: the stored preference first, then the Servers entries, or
	 * DEFAULT_SERVER. reconnect walks the list round robin and onRedirect rebuilds it.
	 */
	private Vector servers;
	public final boolean smartPhone;
	public ScreenNavigator callback;
	private final LocaleBundleLoader strings;
	public final MessageChannel network;
	private int serverIndex;
	/**
	 * Local clock minus server clock in ms, as set by setElapsed.
	 */
	private long elapsedMillis;
	private String referrer;
	private static Vector listeners = new Vector();
	private static boolean criticalUpdate;
	public static int sessionCounter;
	public static boolean demoMode;
	public static boolean dumpLog;
	
	public static synchronized void init(final Midlet midlet) {
		// A second init throws IllegalStateException. The method is synchronized so two concurrent
		// calls cannot both create an instance.
		if (AppCore.instance != null) {
			throw new IllegalStateException();
		}
		AppCore.instance = new AppCore(midlet);
	}
	
	public static AppCore getInstance() {
		return AppCore.instance;
	}
	
	private AppCore(final Midlet midlet) {
		System.currentTimeMillis();
		this.midlet = midlet;
		uid = parseUid(midlet);
		servers = loadServers(midlet);
		final String appProperty;
		// A non-blank SmartPhone property decides on its own and gives true only for "true" in any
		// case. A blank or missing one falls back to ConfigValues.isSmartPhone.
		smartPhone = (!TextUtils.isBlank(appProperty = ((MIDlet)midlet).getAppProperty("SmartPhone")) ? "true".equalsIgnoreCase(appProperty) : ConfigValues.isSmartPhone());
		strings = new LocaleBundleLoader("ru");
		(network = RequestFactory.getInstance().create(parseVersion(midlet), Preferences.getInstance())).setListener(this);
		final String logDump;
		// dumpLog is static and comes from the channel profile's log.dump value, so it can only be
		// read once the channel above exists.
		dumpLog = (!TextUtils.isBlank(logDump = network.getProfile().getValue("log.dump")) ? "true".equalsIgnoreCase(logDump) : false);
	}
	
	public static Vector getListeners() {
		return AppCore.listeners;
	}
	
	public static void addListener(final BaseScreen baseScreen) {
		AppCore.listeners.addElement(baseScreen);
	}
	
	public static boolean isCriticalUpdate() {
		return AppCore.criticalUpdate;
	}
	
	public static String getLocale() {
		return "ru";
	}
	
	public final void reconnect() throws IOException {
		final Dispatcher tracker;
		// Tracking starts before the send. If connect throws, no "connect" entry is recorded
		// and the exception propagates.
		final TrackingKey start = (tracker = network.getTracker()).start(AppCore.SYSTEM_ACTION_STAT);
		// The post-increment advances even when connect throws, so the next attempt goes to the
		// next address. With three servers, successive calls use indices 0, 1, 2, 0.
		network.connect((DataWriter)servers.elementAt(serverIndex++ % servers.size()));
		tracker.track(start, "connect");
	}
	
	public final void onStart() {
		try {
			// Bundle load failures are only printed, so start-up goes on.
			strings.loadBundles();
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public final void onStop() {
		try {
			strings.clearCached();
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public final String getString(final int id) {
		return TextUtils.unescapeNewlines(strings.getSegment(id));
	}
	
	public final String getFormattedString(final int id, final String[] args) {
		return TextUtils.unescapeNewlines(TextUtils.formatMessage(strings.getSegment(id), args));
	}
	
	public final String getRegionName(final String code) {
		return strings.lookupRegion(code);
	}
	
	public final String getGiftName(final String code) {
		return strings.lookupGift(code);
	}
	
	public final void setElapsed(final long serverTime) {
		// Example: a local time of 10500 and a serverTime of 10000 give 500.
		elapsedMillis = System.currentTimeMillis() - serverTime;
	}
	
	public final long getElapsed() {
		return elapsedMillis;
	}
	
	public final void onResponse(final Long id, final Object[] args) {
		try {
			// Exceptions from a handler are printed and are not passed back to the channel.
			HandlerRegistry.getInstance().dispatch(id, args);
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public final void onComplete() {
	}
	
	public final void onPipeState(final byte pipe, final int state) {
		final Dispatcher tracker;
		final TrackingKey start = (tracker = network.getTracker()).start(AppCore.SYSTEM_ACTION_STAT);
		// Every state change is tracked; pipe 0 in state 2, for example, is recorded as
		// connector-0.state-2. Only pipe 0 in states 2 and 0 leads to further action.
		tracker.track(start, new StringBuffer().append("connector-").append(pipe).append(".state-").append(state).toString());
		switch (pipe) {
			case 0: {
				switch (state) {
					case 2: {
						if (DeviceRegistry.getInstance().getCurrentChat() != null) {
							// With a chat open, run is scheduled after 2000 ms to resend request
							// 13.
							schedule(this, 2000L);
							return;
						}
						return;
					}
					case 0: {
						// keep retrying until a connection attempt succeeds
						while (true) {
							try {
								reconnect();
								return;
							}
							catch (Throwable t) {
								try {
									// Waits 1 s between attempts. An interrupt is printed and the
									// loop goes on, so the calling thread stays blocked until a
									// reconnect returns.
									Thread.sleep(1000L);
								}
								catch (InterruptedException ex) {
									ex.printStackTrace();
								}
							}
						}
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Resends request 13 with the chat id and title until the handler sets flags[0]. The array is
	 * both the flag and the monitor: the handler sets flags[1] with its notify, so an answer that
	 * comes before the wait is not lost. A missing chat ends in the catch below.
	 */
	public final void run() {
		try {
			final ChatChannel currentChat = DeviceRegistry.getInstance().getCurrentChat();
			final boolean[] flags = { false, false };
			while (!flags[0]) {
				// Cleared before each send so that the wait below ends only on the answer to this
				// send.
				flags[1] = false;
				network.sendMessageWithCallback(new Long(13L), new Object[] { currentChat.id, currentChat.title }, new CommandHandler(new Long(13L), new Object[] { flags }));
				synchronized (flags) {
					while (!flags[1]) {
						// wait releases the flags monitor. The loop re-checks flags[1], so a
						// spurious wakeup does not end the wait.
						flags.wait();
					}
				}
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public final void onRedirect(final DataWriter dataWriter) {
		// The redirect target is stored where loadServers reads first, so it becomes index 0 of
		// the rebuilt list.
		Preferences.getInstance().set("system.", "server", dataWriter.toString());
		servers = loadServers(midlet);
	}
	
	public final void onError(final Throwable t) {
		t.printStackTrace();
		// Any error other than a RequestException gets one reconnect attempt, and a failure of
		// that attempt is only printed. A RequestException shuts the midlet down.
		if (!(t instanceof RequestException)) {
			try {
				reconnect();
				return;
			}
			catch (Throwable t2) {
				t2.printStackTrace();
				return;
			}
		}
		midlet.shutdown();
	}
	
	public final void onReferrer(final String referrer) {
		this.referrer = referrer;
	}
	
	public final void onServiceId(final Long id) {
		Profile.setServiceId(id);
	}
	
	public final void onVersion(final String version) {
		final String installed = ((MIDlet)midlet).getAppProperty("MIDlet-Version").trim();
		final String trim = version.trim();
		// Versions are compared trimmed and case-insensitively. On a mismatch the critical-update
		// setting is kept for isCriticalUpdate, and the confirm shows string 435 filled with the
		// server version.
		if (!installed.equalsIgnoreCase(trim)) {
			AppCore.criticalUpdate = ConfigValues.getOrDefault("critical-update", "false").equalsIgnoreCase("true");
			ActionHandler.showConfirm(instance.getFormattedString(435, new String[] { trim }), AppCore.criticalUpdate);
		}
	}
	
	public final void exit() {
		midlet.shutdown();
	}
	
	private static Timer timer() {
		return Platform.getInstance().getTimer();
	}
	
	public static TimerTask schedule(final Runnable runnable, final long delay) {
		// The wrapper is returned so the caller can cancel it. schedule and schedulePeriodic share
		// the platform Timer.
		final RunnableTimerTask runnableTimerTask = new RunnableTimerTask(runnable);
		timer().schedule(runnableTimerTask, delay);
		return runnableTimerTask;
	}
	
	/**
	 * delay is the first delay and period the period, both in ms.
	 */
	public static TimerTask schedulePeriodic(final Runnable runnable, final long delay, final long period) {
		final RunnableTimerTask runnableTimerTask = new RunnableTimerTask(runnable);
		timer().schedule(runnableTimerTask, delay, period);
		return runnableTimerTask;
	}
	
	public final boolean isActive() {
		// False once the midlet has started shutting down.
		return midlet != null && !midlet.shutdownStarted;
	}
	
	public final void setCallback(final ScreenNavigator callback) {
		this.callback = callback;
	}
	
	public static String getAppProperty(final String key) {
		return ((MIDlet)AppCore.instance.midlet).getAppProperty(key);
	}
	
	/**
	 * The selection's value must be a Throwable. It is reported together with the platform name
	 * (??? when unset), the screen size and free/total RAM in KB, e.g. RAM [512/2048].
	 */
	public final void handleAction(final SelectionItem selectionItem) {
		final Runtime runtime = Runtime.getRuntime();
		final Platform platform = Platform.getInstance();
		final StringBuffer sb;
		(sb = new StringBuffer()).append("Platform [").append(platform.getProperty("Platform", "???")).append("] ");
		sb.append("Display [").append(platform.getWidth()).append("x").append(platform.getHeight()).append("] ");
		sb.append("RAM [").append(runtime.freeMemory() / 1024L).append("/").append(runtime.totalMemory() / 1024L).append("]");
		network.getTracker().trackError((Throwable)selectionItem.getValue(), sb.toString());
	}
	
	private static Long parseUid(final MIDlet midlet) {
		try {
			String appProperty;
			// A missing, blank or non-numeric uid gives null.
			if (TextUtils.isBlank(appProperty = midlet.getAppProperty("uid"))) {
				return null;
			}
			return new Long(Long.parseLong(appProperty));
		}
		catch (Throwable t) {
			return null;
		}
	}
	
	private static byte[] parseVersion(final MIDlet midlet) {
		byte[] version = null;
		try {
			final String[] splitString;
			// Example: "1.2.3" gives {1, 2, 3}. "1.2", or a part above 127, leaves version null,
			// so the default is used.
			if ((splitString = TextUtils.splitString(midlet.getAppProperty("MIDlet-Version"), ".")).length == 3) {
				version = new byte[] { Byte.parseByte(splitString[0]), Byte.parseByte(splitString[1]), Byte.parseByte(splitString[2]) };
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
		if (version == null) {
			version = AppCore.DEFAULT_VERSION_BYTES;
		}
		return version;
	}
	
	private static Vector loadServers(final MIDlet midlet) {
		final Vector vector = new Vector();
		try {
			final String value;
			// A stored server that fails to parse is skipped on its own.
			if (!TextUtils.isBlank(value = Preferences.getInstance().get("system.", "server"))) {
				try {
					vector.addElement(HostAddress.parse(value));
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
			}
			final String appProperty;
			if ((appProperty = midlet.getAppProperty("Servers")) != null) {
				final String[] splitString;
				for (int length = (splitString = TextUtils.splitString(appProperty, ",")).length, i = 0; i < length; ++i) {
					// A bad entry throws out of the loop. Entries parsed before it stay in the
					// list, and DEFAULT_SERVER is appended after them.
					vector.addElement(HostAddress.parse(splitString[i]));
				}
			}
			if (!vector.isEmpty()) {
				return vector;
			}
		}
		catch (Throwable t2) {
			t2.printStackTrace();
		}
		vector.addElement(AppCore.DEFAULT_SERVER);
		return vector;
	}
	
	public final String getReferrer() {
		return referrer;
	}
	
	public static String getUserAgentUrl() {
		return "http://m.service.example/ua.htm";
	}
	
	public static String getPrivacyUrl() {
		return "http://service.example/pp.htm";
	}
	
	public static boolean isDemoVersion() {
		return ConfigValues.getOrDefault("demo-version", "false").equalsIgnoreCase("true");
	}
	
	private static ScrollStyle lookAndFeel;
	
	/**
	 * The one look and feel of the toolkit, created on first use.
	 */
	public final synchronized ScrollStyle getLookAndFeel() {
		if (AppCore.lookAndFeel == null) {
			AppCore.lookAndFeel = new DefaultLookAndFeel();
		}
		return AppCore.lookAndFeel;
	}
	
	/**
	 * The theme opened at start-up; ThemeFile.open returns the platform's cached copy.
	 */
	public final ThemeFile getResources() {
		try {
			return ThemeFile.open("/theme.res");
		}
		catch (IOException e) {
			// The checked IOException becomes a RuntimeException that carries only its message
			// text.
			throw new RuntimeException(e.toString());
		}
	}
	
	/**
	 * A theme image, or null if the theme has none under that name.
	 */
	public final Image2 getImage(final String name) {
		return getResources().getImage(name);
	}
	
	/**
	 * Toolkit constants such as "tabPlacementInt" come from the configuration; 0 when unset.
	 */
	public final int getInt(final String key) {
		return ConfigValues.getInt(key, 0);
	}
	
	public final boolean getBoolean(final String key) {
		// True only for "true" in any case; an unset key reads as "false".
		return "true".equalsIgnoreCase(ConfigValues.getString(key, "false"));
	}
}
