/**
 * List cell that paints a check mark at its right side for
 * {@link NoticeItem#isRemovable() removable} items.
 */
final class CloseBox extends ListCell {

	/**
	 * Read when the class loads, so Icons.loadIcons must have run first, or getWidth fails.
	 */
	private static final Image2 icon = Icons.getIcon( Icons.CHECKMARK );
	/**
	 * The box adds 5 pixels on each side of the icon: a 12-pixel icon gives a 22-pixel box.
	 */
	private static final int boxWidth = 10 + icon.getWidth();
	private static final int boxHeight = 10 + icon.getHeight();

	// --- Lifecycle --------------------------------------------------------------------

	public CloseBox() {
		super( 0 );
	}

	// --- Layout -----------------------------------------------------------------------

	protected final int computeTextWidth() {
		// Reserve the space for the checkmark: allow less width for the text.
		return super.computeTextWidth() - getMargin( 3 ) - boxWidth;
	}

	// --- Painting ---------------------------------------------------------------------

	/**
	 * Draws the additional box in the right part of the view.
	 */
	public final void paint( GraphicsContext target ) {
		super.paint( target );
		if (  !(( (NoticeItem) item ).isRemovable()) ) {
			return;
		}
		final int sx = getX();
		final int sy = getY();
		final int sw = getWidth();
		final int sh = getHeight();
		// The framed box is drawn only for the focused cell; the check mark is drawn for every
		// removable item.
		if (  isFocused() ) {
			// Background box
			final int sxb = sx + sw - getMargin( 3 ) - boxWidth;
			final int syb = sy + (sh - boxHeight) / 2;
			// fill white
			target.setColor( 0xffffff );
			// The fill is inset by one pixel so it lies inside the border drawn next.
			target.fillRect( sxb + 1, syb + 1, boxWidth - 2, boxHeight - 2 );
			target.setColor( 0x2f7447 );
			// draw border
			Icon.drawRect( target, sxb, syb, boxWidth, boxHeight );
			// draw corners
			final int sxr = sxb + 1;
			final int sxl = sxb + boxWidth - 2;
			final int syu = syb + 1;
			final int syd = syb + boxHeight - 2;
			Icon.drawPoint( target, sxr, syu );
			Icon.drawPoint( target, sxl, syu );
			Icon.drawPoint( target, sxr, syd );
			Icon.drawPoint( target, sxl, syd );
		}
		// Check icon
		final int sxi = sx + sw - getMargin( 3 ) - 5 - icon.getWidth();
		final int syi = sy + (sh - icon.getHeight()) / 2;
		target.drawImage( icon, sxi, syi );
	}

}
