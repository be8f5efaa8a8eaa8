/*
 * A focusable push button built on a scrolling label. A press comes from the pointer, from key
 * game action 8 or from activate(); a release while still pressed becomes click(), which
 * broadcasts a SelectionItem to every handler in the EventBroadcaster. The int state drives
 * drawing: getCurrentIcon and animate use the normal image in state 0, the pressed image in state
 * 1 and the base icon otherwise. The focus hooks reset state and notify the focus listeners.
 */
import java.util.Vector;

public class Button extends ScrollingLabel {
	private static final int NORMAL = 0;
	private static final int PRESSED = 1;
	private EventBroadcaster listeners;
	/**
	 * 0 and 1 are the named states. 2 is set at construction and on focus loss and matches neither
	 * switch case, so the base icon shows and no state image animates.
	 */
	private int state;
	private Image2 pressedImage;
	private Image2 normalImage;
	private boolean toggle;
	private boolean menuButton;
	private Vector focusListeners;

	public Button() {
		this("", (byte) 0);
	}

	/**
	 * mode is ignored.
	 */
	public Button(final String text, final byte mode) {
		this(text);
	}

	public Button(final String text) {
		super(text);
		listeners = new EventBroadcaster();
		state = 2;
		this.setStyleName("Button");
		this.setFocusable(true);
		this.setIcon((Image2) null);
		pressedImage = null;
		normalImage = null;
		this.updateLayout();
	}

	final void onFocusGained() {
		super.onFocusGained();
		// A press already under way (state 1) survives focus arriving; any other state becomes 0.
		if (state != 1)
			state = 0;
		fireFocus(true);
	}

	final void onFocusLost() {
		super.onFocusLost();
		// Dropping to 2 means a later pointerReleased, which needs state 1, no longer clicks.
		state = 2;
		fireFocus(false);
	}

	public final Image2 getPressedImage() {
		return pressedImage;
	}

	public final Image2 getNormalImage() {
		return normalImage;
	}

	public final void setNormalImage(final Image2 normalImage) {
		this.normalImage = normalImage;
		this.setSizeDirty(true);
		this.updateIcon();
		this.repaint();
	}

	public final void setPressedImage(final Image2 pressedImage) {
		this.pressedImage = pressedImage;
		this.setSizeDirty(true);
		this.updateIcon();
		this.repaint();
	}

	final void updateIcon() {
		super.updateIcon();
		// Registers for animation only when a state image is animated and a display exists;
		// animate() then steps the image that matches state.
		if ((pressedImage != null && pressedImage.isAnimated())
				|| (normalImage != null && normalImage.isAnimated())) {
			Display2 display;
			if ((display = this.getDisplay()) != null)
				display.registerAnimated(this);
		}
	}

	public final void addListener(final EventHandler eventHandler) {
		listeners.addHandler(eventHandler);
	}

	/**
	 * Adds to the handlers already registered rather than replacing them.
	 */
	public final void setListener(final EventHandler eventHandler) {
		addListener(eventHandler);
	}

	/**
	 * A click runs the command.
	 */
	public final void setAction(final ActionItem action) {
		addListener(action);
	}

	/**
	 * The listener hears onItemSelected when the button gains focus and onItemChanged when it
	 * loses it.
	 */
	public final void addFocusListener(final ItemListener listener) {
		if (focusListeners == null)
			focusListeners = new Vector();
		// A listener already present is not added twice.
		if (!focusListeners.contains(listener))
			focusListeners.addElement(listener);
	}

	private void fireFocus(final boolean gained) {
		if (focusListeners == null)
			return;
		for (int i = 0; i < focusListeners.size(); i++) {
			final ItemListener listener = (ItemListener) focusListeners.elementAt(i);
			if (gained)
				listener.onItemSelected(this);
			else
				listener.onItemChanged(this);
		}
	}

	/**
	 * Marks a soft-key bar button: its clicks leave the focus where it is.
	 */
	public final void markAsMenuButton() {
		menuButton = true;
	}

	public final Image2 getCurrentIcon() {
		Image2 icon = getIcon();
		// When toggled on, the pressed image wins whatever the state, falling back to the base
		// icon.
		if (toggle != false && this.isToggleState()) {
			if ((icon = pressedImage) == null)
				icon = getIcon();
			return icon;
		}
		switch (state) {
		case NORMAL: {
			if ((icon = normalImage) == null)
				icon = getIcon();
			break;
		}
		case PRESSED: {
			if ((icon = pressedImage) == null)
				icon = getIcon();
			break;
		}
		default:
			break;
		}
		return icon;
	}

	public final void press() {
		// Only marks the press; handlers are told when click runs.
		state = 1;
		this.repaint();
	}

	public void click(final int x, final int y) {
		// State returns to 0 before the handlers run.
		state = 0;
		// A soft-key bar button leaves the focus where it is.
		if (!menuButton)
			super.onClick();
		// Key and activate clicks pass -1, -1 as coordinates.
		listeners.broadcast(new SelectionItem(this, x, y));
		this.repaint();
	}

	public final void keyPressed(final int keyCode) {
		if (Platform.getInstance().getGameAction(keyCode) == 8)
			this.press();
	}

	public final void keyReleased(final int keyCode) {
		if (Platform.getInstance().getGameAction(keyCode) == 8)
			this.click(-1, -1);
	}

	/**
	 * Repeats are ignored, so holding the key gives one press and one click.
	 */
	public final void keyRepeated(final int keyCode) {
	}

	protected final void activate() {
		this.press();
		this.click(-1, -1);
	}

	public final void multiPointerPressed(final int[] xs, final int[] ys) {
		// Multi-pointer input cancels pointer handling without changing state.
		this.cancelPointer();
	}

	public final void multiPointerReleased(final int[] xs, final int[] ys) {
		this.cancelPointer();
	}

	public final void pointerPressed(final int x, final int y) {
		this.press();
	}

	public final void pointerReleased(final int x, final int y) {
		// Clicks only if still pressed; a drag or a focus loss in between cancels the click.
		if (state == 1)
			this.click(x, y);
	}

	public final void pointerDragged(final int x, final int y) {
		// Any drag downgrades a press to 0 so the release won't click; it repaints only when the
		// state actually changed.
		if (state != 0) {
			state = 0;
			this.repaint();
		}
		super.pointerDragged(x, y);
	}

	public void paint(final GraphicsContext graphicsContext) {
		AppCore.getInstance().getLookAndFeel().paintThumb(graphicsContext, this);
	}

	protected Size computePreferredSize() {
		return AppCore.getInstance().getLookAndFeel().thumbWidth(this);
	}

	final boolean isHighlighted() {
		if (toggle != false && this.isToggleState()) {
			// A toggled-on button is not highlighted while disabled; a pressed one is highlighted
			// either way.
			if (this.isDisabled())
				return false;
			return true;
		}
		if (state == 1)
			return true;
		return false;
	}

	public boolean isToggleState() {
		throw new RuntimeException();
	}

	public final void setTextSize(final int textSize) {
		super.setTextSize(textSize);
		// Keeps highlighted text the same size as normal text.
		this.getHighlightStyle().setTextSize(textSize);
	}

	public final boolean isToggle() {
		return toggle;
	}

	public final void enableToggle() {
		this.toggle = true;
		// CheckBox and RadioButton styles become ToggleButton; any other style name is kept.
		if (this.getStyleName().equals("CheckBox")
				|| this.getStyleName().equals("RadioButton"))
			this.setStyleName("ToggleButton");
	}

	public final boolean animate() {
		// The state image's frame step doesn't change the returned value, which comes from the
		// superclass.
		final boolean animated = super.animate();
		switch (state) {
		case NORMAL: {
			if (normalImage != null && normalImage.isAnimated())
				normalImage.nextFrame();
			break;
		}
		case PRESSED: {
			if (pressedImage != null && pressedImage.isAnimated())
				pressedImage.nextFrame();
			break;
		}
		default:
			break;
		}
		return animated;
	}

	public boolean isSelectable() {
		return false;
	}
}
