/**
 * Cell drawing a number prefix or icon 36 in a left column as wide as that icon.
 */
public final class LabelItem extends ListCell
{
	/**
	 * Index 0 is unfocused and 1 is focused, used when style flag 1 is set.
	 */
	private static final int[] highlightColors = { 3642463, 16777215 };

	private static final Image2 labelFont = Icons.getIcon(36);
	private static final int labelPadding = labelFont.getWidth();

	/**
	 * Calls ListCell's no-argument constructor, not super(1).
	 */
	public LabelItem(byte paramByte)
	{
	}

	public LabelItem()
	{
		super(1);
	}

	public final void paint(GraphicsContext graphics)
	{
		super.paint(graphics);

		int k = getX() + super.getMargin(2);
		int j = getY() + getMargin(0);
		boolean bool = isFocused();

		graphics.setFont(font);
		graphics.setColor((hasFlag(style, 1) ? highlightColors : new int[] { 0, Platform.isExtendedMode() ? 16777215 : 0 })[(bool ? 1 : 0)]);

		Object localObject = this.item;
		if (((NumberedTitle)localObject).prefix != null) {
			String str = ((NumberedTitle)localObject).prefix;
			// Centers the text in the icon height, e.g. (24 - 12) / 2 = 6.
			int i = j + (Message.getIconSize().getHeight() - font.getHeight()) / 2;
			// Right-aligned within the column.
			graphics.drawString(str, k + labelPadding - font.stringWidth(str), i);
		} else {
			j += (Message.getIconSize().getHeight() - labelFont.getHeight()) / 2;

			graphics.drawImage(labelFont, k, j);
		}
	}

	protected final int computeTextWidth() {
		// Subtracts the column and one base left margin.
		return super.computeTextWidth() - labelPadding - super.getMargin(2);
	}

	public final int getMargin(int paramInt)
	{
		int i = super.getMargin(paramInt);
		// The left margin is doubled plus the column, e.g. 4 becomes 8 + 16 = 24.
		if (paramInt == 2)
			return (i << 1) + labelPadding;
		return i;
	}
}
