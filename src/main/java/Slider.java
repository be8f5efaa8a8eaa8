/**
 * Horizontal value bar built on a label. Progress between minValue and maxValue is drawn as a
 * filled part in the style named by the UIID plus "Full", over optional track images and a thumb
 * image. Those images are static and so shared by every slider. Only after setEditable does the
 * bar take focus and react to the pointer and to left and right keys; each change goes through
 * setProgress and then to the ChangeListeners through the dispatcher. setShortRange, setOneBased
 * and setFineIncrements narrow the range and the step.
 */
public final class Slider extends ScrollingLabel
{
	private int progress;
	private int maxValue = 100;
	private int minValue = 0;
	private boolean editable;
	private EventBroadcaster dispatcher = new EventBroadcaster();
	/**
	 * Step of one left or right key press; setFineIncrements lowers it to 1.
	 */
	private int increments = 4;
	private Style fullStyle;
	private Style fullSelectedStyle;
	private static Image2 thumbImage;
	private static Image2 trackCenter;
	private static Image2 trackLeft;
	private static Image2 trackRight;

	public Slider()
	{
		this("Slider", "SliderFull");
	}

	private Slider(String uiid, String fullUiid)
	{
		setFocusable(false);
		setUIID(uiid);
		fullStyle = Strings.getComponentStyle(fullUiid);
		fullSelectedStyle = Strings.getComponentSelectedStyle(fullUiid);
		registerStyle(fullStyle);
		registerStyle(fullSelectedStyle);
		setAlignment(4);
	}

	public static void setTrackImages(Image2 center, Image2 left, Image2 right)
	{
		Slider.trackCenter = center;
		Slider.trackLeft = left;
		Slider.trackRight = right;
	}

	public final void setUIID(String uiid)
	{
		super.setUIID(uiid);
		// Each UIID brings its own filled-part styles, so changing it replaces both of them.
		fullStyle = Strings.getComponentStyle(uiid + "Full");
		fullSelectedStyle = Strings.getComponentSelectedStyle(uiid + "Full");
		registerStyle(fullStyle);
		registerStyle(fullSelectedStyle);
	}

	public final void startTicker() {}

	public final void stopTicker() {}

	public final boolean animate()
	{
		return super.animate();
	}

	public final int getProgress()
	{
		return progress;
	}

	public final void setProgress(int progress)
	{
		this.progress = progress;
		repaint();
	}

	protected final Size computePreferredSize()
	{
		Style style = getStyle();
		int width = 0;
		int height = 0;
		if (style.getPreferredSize() != null)
		{
			width = Math.max(style.getPreferredSize().getWidth(), 0);
			height = Math.max(style.getPreferredSize().getHeight(), 0);
		}
		if (Platform.getInstance().isTouchScreen() && editable)
		{
			// On a touch screen an editable slider is twice the font height: a display 240 wide
			// and a font 16 high give at least 120 by 32.
			return new Size(Math.max(width, Platform.getInstance().getDisplayWidth() / 2), Math.max(height, TextMetrics.getDefaultFont().getHeight() << 1));
		}
		return new Size(Math.max(width, Platform.getInstance().getDisplayWidth() / 2), Math.max(height, TextMetrics.getDefaultFont().getHeight()));
	}

	public final void paintBackground(GraphicsContext g)
	{
		super.paintBackground(g);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int width = getWidth();
		int height = getHeight();
		if (trackCenter != null && trackLeft != null && trackRight != null)
		{
			int x = getX();
			int y = getY();
			int leftOffset = (height - trackLeft.getHeight()) / 2;
			g.drawImage(trackLeft, x, y + leftOffset);
			int rightOffset = (height - trackRight.getHeight()) / 2;
			g.drawImage(trackRight, x + width - trackRight.getWidth(), y + rightOffset);
			// Tile the center image between the two end caps
			g.clipRect(x + trackLeft.getWidth(), y, width - trackLeft.getWidth() - trackRight.getWidth(), height);
			int centerOffset = (height - trackCenter.getHeight()) / 2;
			// Tiles start at the left edge, but the clip set above hides what falls under the end
			// caps.
			for (int tileX = x; tileX < x + width; tileX += trackCenter.getWidth())
			{
				g.drawImage(trackCenter, tileX, y + centerOffset);
			}
			// Restores the clip saved at the start, so later painting is not cut to the track.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		int y = getY();
		// The filled width scales progress into the bar: range 0 to 100, progress 25 and width 200
		// give 50.
		int filledWidth = (this.progress - minValue) * getWidth() / (maxValue - minValue);
		g.clipRect(getX(), y, filledWidth, height);
		// The filled part shows the full style's background, the selected one while focused.
		paintStyleBackground(g, hasFocus() ? fullSelectedStyle : fullStyle, getX(), y, width, height);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		if (thumbImage != null)
		{
			// The thumb is centred on the filled edge and kept inside the bar: with a thumb 10
			// wide, edge 50 gives x+45, edge 0 is held at x and edge 200 at x+190.
			int thumbX = getX() + filledWidth - thumbImage.getWidth() / 2;
			int max = Math.max(getX(), thumbX);
			int min = Math.min(getX() + getWidth() - thumbImage.getWidth(), max);
			g.drawImage(thumbImage, min, y + (height - thumbImage.getHeight()) / 2);
			return;
		}
	}

	public final void setEditable()
	{
		editable = true;
		setFocusable(true);
		// Left and right change the value, so they keep the focus here (the form would otherwise
		// move it on to the next item after the first step).
		setLeftNeighbor(this);
		setRightNeighbor(this);
	}

	public final void pointerPressed(int x, int y)
	{
		// A press sets the value at once, as a drag to that point does.
		pointerDragged(x, y);
	}

	public final void pointerDragged(int x, int y)
	{
		if (!editable)
		{
			return;
		}
		// A drag past either end holds at that end's value.
		int distance = Math.max(0, Math.min(getWidth(), x - getAbsoluteX()));
		// Rounded to the nearest value: width 200, range 0 to 100 and distance 101 give 50.5, plus
		// 0.5 makes 51.
		setProgress(minValue + (int) ((float) (distance * (maxValue - minValue)) / getWidth() + 0.5F));
		fireDataChanged(this.progress);
	}

	public final void pointerReleased(int x, int y)
	{
		if (!editable)
		{
			return;
		}
	}

	public final void keyPressed(int keyCode)
	{
		if (editable && hasFocus())
		{
			// Game actions: 2 is left, 5 is right, 8 is fire
			switch (Platform.getInstance().getGameAction(keyCode))
			{
				case 2:
					// Clamped at minValue; the step returns here without passing the key to the
					// label.
					setProgress((byte) Math.max(minValue, this.progress - increments));
					fireDataChanged(this.progress);
					return;
				case 5:
					setProgress((byte) Math.min(maxValue, this.progress + increments));
					fireDataChanged(this.progress);
					return;
				case 8:
					// Fire activates the slider only when the device has no third soft button, and
					// the key then also goes on to the label.
					if (!Platform.getInstance().isThirdSoftButton())
					{
						onClick();
					}
					break;
				default:
					break;
			}
		}
		else if (!Platform.getInstance().isThirdSoftButton() && Platform.getInstance().getGameAction(keyCode) == 8)
		{
			onClick();
		}
		super.keyPressed(keyCode);
	}

	public final void setFineIncrements()
	{
		increments = 1;
	}

	private void fireDataChanged(int value)
	{
		dispatcher.fire(value);
	}

	public final void setChangeListener(ChangeListener listener)
	{
		dispatcher.addListener(listener);
	}

	public final void setShortRange()
	{
		// Only the maximum changes; together with setOneBased the range becomes 1 to 10.
		maxValue = 10;
	}

	public final void setOneBased()
	{
		minValue = 1;
	}

	public static void setThumbImage(Image2 thumbImage)
	{
		Slider.thumbImage = thumbImage;
	}
}
