/**
 * Times a screen for the dispatcher's statistics. startScreen opens a SYSTEM_ACTION_STAT session
 * and must come first, since neither log method does anything without one. logScreenView logs only
 * once across all instances, as its flag is static. logEvent builds keys as
 * category.screen.action.
 */
public final class StatsReporter {
	private final Dispatcher service = AppCore.getInstance().network.getDispatcher();
	private TrackingKey session;
	private String screenName;
	private static boolean started;

	public final void startScreen(String name) {
		screenName = name;
		session = service.startTracking(AppCore.SYSTEM_ACTION_STAT);
	}

	public final void logScreenView(String source) {
		if (!started && session != null) {
			started = true;
			String key = (new StringBuffer()).append(source).append(".").append(ConfigValues.getClientVersion()).toString();
			service.logView(session, key);
		}
	}

	public final void logEvent(String category, String action) {
		if (session != null) {
			String keyTemplate = (new StringBuffer()).append(category).append(".").append(screenName).append(".").append(action).toString();
			service.logEvent(session, keyTemplate);
		}
	}
}
