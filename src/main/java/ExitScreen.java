/**
 * Leaving the application from the welcome screen's link: shows a closing notice, and once that is
 * on screen (deferred, DeferredTask mode 7) the application quits.
 */
public final class ExitScreen extends BaseComponent {
	private final WelcomeScreen owner;

	public ExitScreen(final WelcomeScreen owner) {
		super("exit", new Panel(new BorderLayout()), false);
		this.owner = owner;
	}

	public final void onShow() {
		final FlowLayout layout = new FlowLayout((byte) 0);
		layout.setMainAlignCenter();
		layout.setCrossAlignCenter();
		final Panel panel = new Panel(layout);
		final ScrollingLabel label = new ScrollingLabel(AppCore.getInstance().getString(79));
		label.setStyle(Strings.loadingStyle);
		panel.add(label);
		container.place("Center", panel);
		// Runs after the notice has been painted.
		new DeferredTask(this, 7);
	}

	public final ActionItem[] getCommands() {
		return new ActionItem[0];
	}

	/**
	 * Reports the exit on the welcome screen's statistics and quits.
	 */
	public final void activate() {
		final Dispatcher tracker = WelcomeScreen.getTracker(owner);
		tracker.reportSuccess(tracker.startEvent(AppCore.USER_ACTION_STAT), "welcome".concat(".").concat("exit"));
		Platform.getInstance().quit();
	}
}
