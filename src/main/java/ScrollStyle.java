/**
 * Abstract painting style for scroll bars, thumbs, labels and text fields: subclasses supply the
 * paint and size callbacks, and this base holds shared settings and lazily built style carriers.
 * initStyles creates four ScrollingLabel components tagged with style classes, and their styles
 * are read by getPreferredHeight and the style getters. getPreferredHeight builds them on first
 * use, but the four style getters expect initStyles or resetScroll to have run first. The owner
 * class is looked up by name once and cached in a static field shared by all instances.
 */
public abstract class ScrollStyle
{
	private Class ownerClass;
	private boolean scrollVisible;
	private Component scrollBar;
	private Component hScrollBar;
	private Component scrollThumb;
	private Component hScrollThumb;
	private long scrollDelay = 50L;
	private int thumbColor = 13421772;
	private boolean scrollEnabled;
	private int scrollSpeed;
	private boolean wrapEnabled = true;
	private static Class ownerClassCache;

	public ScrollStyle()
	{
		this.scrollEnabled = true;

		this.scrollSpeed = 150;

		this.scrollVisible = true;

		// The first instance loads MenuPanel by name and caches it; if the class is missing, the
		// constructor throws NoClassDefFoundError.
		this.ownerClass = (ownerClassCache == null ? (ScrollStyle.ownerClassCache = loadClass("MenuPanel")) : ownerClassCache);
	}

	public void onAttach(Component paramComponent)
	{
	}

	public abstract void paintThumb(GraphicsContext graphics, Button button);

	public abstract void paintTrack(GraphicsContext graphics, Button button);

	public abstract void paintScrollItem(GraphicsContext graphics, ScrollingLabel label);

	public abstract void paintThumbSelected(GraphicsContext graphics, Button button);

	public abstract void paintScrollField(GraphicsContext graphics, TextArea field);

	public abstract Size thumbWidth(Button button);

	public abstract Size thumbHeight(Button button);

	public abstract Size itemWidth(ScrollingLabel label);

	public abstract Size trackLength(Button button);

	public abstract Size fieldExtent(TextArea field, boolean paramBoolean);

	private static Class loadClass(String paramString)
	{
		try {
			return Class.forName(paramString);
		} catch (ClassNotFoundException localClassNotFoundException) {
			// Turns the checked exception into an error, so the constructor needs no throws
			// clause.
			throw new NoClassDefFoundError(localClassNotFoundException.getMessage());
		}
	}

	/**
	 * Only applies the component's foreground color and font to the graphics; nothing is drawn.
	 */
	public static void paintItemBorders(GraphicsContext graphics, Component paramComponent)
	{
		Style localComponentStyle = paramComponent.getStyle();
		graphics.setColor(localComponentStyle.getFgColor());
		graphics.setFont(localComponentStyle.getFont());
	}

	public int getPreferredHeight()
	{
		if (this.scrollBar == null) {
			initStyles();
		}
		Style localComponentStyle = this.scrollBar.getStyle();
		// Sum of the margins and paddings on sides 2 and 3 of the Scroll style; for example,
		// margins 1 and 1 with paddings 2 and 2 give 6.
		return localComponentStyle.getMarginOriented(false, 2) + localComponentStyle.getMarginOriented(false, 3) + localComponentStyle.getPaddingOriented(false, 2) + localComponentStyle.getPaddingOriented(false, 3);
	}

	public final Style getScrollBarStyle()
	{
		return this.scrollBar.getStyle();
	}

	public final Style getHScrollBarStyle()
	{
		return this.hScrollBar.getStyle();
	}

	public final Style getScrollThumbStyle()
	{
		return this.scrollThumb.getStyle();
	}

	public final Style getHScrollThumbStyle()
	{
		return this.hScrollThumb.getStyle();
	}

	public final int getThumbColor()
	{
		return this.thumbColor;
	}

	public final boolean isScrollEnabled()
	{
		return this.scrollEnabled;
	}

	public final void setScrollEnabled(boolean paramBoolean)
	{
		this.scrollEnabled = paramBoolean;
	}

	public final int getScrollSpeed()
	{
		return this.scrollSpeed;
	}

	public final Class getOwnerClass()
	{
		return this.ownerClass;
	}

	public final void setOwnerClass(Class paramClass)
	{
		this.ownerClass = paramClass;
	}

	public final long getScrollDelay()
	{
		return this.scrollDelay;
	}

	protected void initStyles()
	{
		this.scrollBar = new ScrollingLabel();
		this.scrollBar.setStyleClass("Scroll");
		this.hScrollBar = new ScrollingLabel();
		this.hScrollBar.setStyleClass("HorizontalScroll");
		this.scrollThumb = new ScrollingLabel();
		this.scrollThumb.setStyleClass("ScrollThumb");
		this.hScrollThumb = new ScrollingLabel();
		this.hScrollThumb.setStyleClass("HorizontalScrollThumb");
	}

	public void resetScroll() {
		// Rebuilds the style carriers, then asks the platform to refresh its styles.
		initStyles();
		Platform.getInstance().refreshStyles();
	}

	public final boolean isScrollVisible()
	{
		return this.scrollVisible;
	}

	/**
	 * Default for new labels: text that does not fit is cut short with "...".
	 */
	public final boolean isWrapEnabled()
	{
		return this.wrapEnabled;
	}
}
