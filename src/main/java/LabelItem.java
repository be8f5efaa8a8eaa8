/**
 * List cell that draws, at its left edge, either a NumberedTitle's prefix right-aligned within the
 * icon width or a fixed icon, and widens its side-2 margin to make room for it.
 */
public final class LabelItem extends ListCell
{
	/**
	 * Used when the style has flag 1: index 0 when unfocused, index 1 when focused.
	 */
	private static final int[] highlightColors = { 3642463, 16777215 };

	private static final Image2 labelIcon = Icons.getIcon(36);
	private static final int labelPadding = labelIcon.getWidth();

	public LabelItem(byte unused)
	{
	}

	public LabelItem()
	{
		super(1);
	}

	public final void paint(GraphicsContext graphics)
	{
		super.paint(graphics);

		int x = getX() + super.getMargin(2);
		int y = getY() + getMargin(0);
		boolean focused = isFocused();

		graphics.setFont(font);
		graphics.setColor((hasFlag(style, 1) ? highlightColors : new int[] { 0, Platform.isExtendedMode() ? 16777215 : 0 })[(focused ? 1 : 0)]);

		Object title = this.item;
		if (((NumberedTitle)title).prefix != null) {
			String prefix = ((NumberedTitle)title).prefix;
			int textY = y + (Message.getIconSize().getHeight() - font.getHeight()) / 2;
			// Example: icon width 24 and prefix width 10 put the text at x+14, so its right edge
			// meets the icon column's right edge.
			graphics.drawString(prefix, x + labelPadding - font.stringWidth(prefix), textY);
		} else {
			y += (Message.getIconSize().getHeight() - labelIcon.getHeight()) / 2;

			graphics.drawImage(labelIcon, x, y);
		}
	}

	protected final int computeTextWidth() {
		return super.computeTextWidth() - labelPadding - super.getMargin(2);
	}

	public final int getMargin(int side)
	{
		int margin = super.getMargin(side);
		// Side 2 gives twice the base margin plus the icon width; for example, base 4 with icon 24
		// gives 32.
		if (side == 2)
			return (margin << 1) + labelPadding;
		return margin;
	}
}
