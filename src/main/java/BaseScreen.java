public abstract class BaseScreen extends Panel {

	protected final boolean compact;

	private boolean closed = false;

	private boolean modal;

	private boolean framed = true;

	private boolean resizable = true;
	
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
	
	/**
	 * An overlay takes the "Dialog" style and gets focus through its children.
	 */
	protected void initPanel() {
		setUIID("Dialog");
		setFocusable(false);
	}

	/**
	 * A modal overlay keeps the pointer to itself; a non-modal one lets releases through to the
	 * screen below (see isEnabled).
	 */
	public final void setModal(boolean modal) {
		this.modal = modal;
	}

	/**
	 * A framed overlay gets a one-pixel green frame (the dialog frame colour) around it, drawn
	 * over its content.
	 */
	public final void setFramed(boolean framed) {
		this.framed = framed;
	}

	/**
	 * An overlay that is not resizable is shown at its preferred size instead of being stretched
	 * over the panel that shows it.
	 */
	public final void setResizable(boolean resizable) {
		this.resizable = resizable;
	}

	public final boolean isResizable() {
		return resizable;
	}

	void paintInternal(GraphicsContext g) {
		super.paintInternal(g);
		if (framed && isVisible() && getWidth() > 0 && getHeight() > 0) {
			g.setColor(0x37945F);
			Icon.drawFrame(g, getX(), getY(), getWidth(), getHeight());
		}
	}

	public boolean isEnabled() {
		return modal && super.isEnabled();
	}

	public boolean isHandled(int keyCode) {
		return true;
	}

	public int getPreferredHeight() {
		if (Platform.getInstance().isCompact() && Platform.getInstance().getDeviceClass() == 20) {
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
