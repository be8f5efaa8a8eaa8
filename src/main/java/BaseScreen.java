public abstract class BaseScreen extends Panel {

	protected final boolean compact;

	private boolean closed = false;
	
	protected abstract ActionItem[] buildCommands();
	
	public BaseScreen() {
		this(false);
	}
	
	public BaseScreen(boolean compact) {
		// Compact only when the caller asks for it and the platform is compact.
		this.compact = Platform.getInstance().isCompact() && compact;
		initPanel();
		setModal(true);
	}
	
	public boolean isHandled(int keyCode) {
		return true;
	}

	public int getPreferredHeight() {
		if (Platform.getInstance().isCompact() && Platform.getInstance().getVendor() == 20) {
			return 30;
		} else {
			return super.getPreferredHeight();
		}
	}
	
	//--- COMMANDS -------------------------------------------------------------

	public final ActionItem[] getVisibleCommands() {
		// Compact screens expose no commands, as null.
		if (compact) {
			return null;
		} else {
			return buildCommands();
		}
	}
	
	public void close() {
		closed = true;
		
		// Bounds are captured before removal so the vacated area can be repainted.
		final int x = getX();
		final int y = getY();
		final int w = getWidth();
		final int h = getHeight();
		final Panel p = getParent();
		if (p != null) {
			p.remove(this);
			p.repaint(x, y, w, h);
		}
		AppCore.getInstance().callback.hideOverlay(this);
	}
	
	public final boolean isClosed() {
		return closed;
	}

}
