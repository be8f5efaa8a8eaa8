/**
 * A button cell that paints a centred label, taken from the string resources, above a second row
 * chosen by mode. Mode 1 draws two icons with the title and subtitle. Mode 6 gives the label the
 * full height and draws nothing else. Other modes centre the title in the lower half, in font 2
 * for a selected mode-5 cell. The constructor sets border icons on the selected and highlight
 * styles, switches to system fonts on device class 30 and above, and registers the page for
 * actions and focus.
 */
final class ItemCell extends Button
{
	private boolean selected;
	private String label;
	private String title;
	private String subtitle;
	private int mode;
	private int version;
	
	public ItemCell(final DefaultPage defaultPage, final int labelId) {
		// Integer.MIN_VALUE matches none of modes 1, 5 and 6, so the cell paints the label and
		// title.
		this(defaultPage, labelId, Integer.MIN_VALUE);
	}
	
	public ItemCell(final DefaultPage defaultPage, final int labelId, final int mode) {
		selected = false;
		title = "";
		subtitle = "";
		this.mode = mode;
		version = Platform.getInstance().getDeviceClass();
		label = AppCore.getInstance().getString(labelId);
		getSelectedStyle().setBorder(new Icon(20));
		getHighlightStyle().setBorder(new Icon(21));
		if (version >= 30) {
			getStyle().setFont(FontRegistry.getSystemFont(0));
			getSelectedStyle().setFont(FontRegistry.getSystemFont(2));
			getHighlightStyle().setFont(FontRegistry.getSystemFont(2));
		}
		addListener(defaultPage);
		addFocusListener(defaultPage);
	}
	
	public final void layoutTexts(final int top, final int bottom, final int right) {
		// All three styles get the same margins, so the cell keeps its geometry when it is
		// selected or highlighted.
		getStyle().setMargin(top, bottom, 1, right);
		getSelectedStyle().setMargin(top, bottom, 1, right);
		getHighlightStyle().setMargin(top, bottom, 1, right);
	}
	
	public final void setSelected(final boolean selected) {
		this.selected = selected;
	}
	
	public final boolean isSelected() {
		return selected;
	}
	
	public final void setTitle(final String title) {
		this.title = title;
	}
	
	public final void setSubtitle(final String subtitle) {
		this.subtitle = subtitle;
	}
	
	public final void paint(final GraphicsContext graphicsContext) {
		final int x = getX();
		final int y = getY();
		final int width = getWidth();
		final int height = getHeight();
		final int halfHeight = height / 2;
		final String label = this.label;
		final int labelHeight = (mode == 6) ? height : halfHeight;
		TextMetrics textMetrics = getStyle().getFont();
		// Example: height 40 and font height 12 put the label at y+14 in mode 6. Other modes give
		// y+4, plus 2 on device classes below 30.
		int labelY = y + (labelHeight - textMetrics.getHeight()) / 2;
		if (mode != 6 && Platform.getInstance().getDeviceClass() < 30) {
			labelY += 2;
		}
		final int labelX = x + (width - textMetrics.stringWidth(label)) / 2;
		graphicsContext.setColor(0);
		graphicsContext.setFont(textMetrics);
		graphicsContext.drawString(label, labelX, labelY);
		textMetrics = FontRegistry.getFont(0);
		if (mode == 1) {
			graphicsContext.setColor(0);
			graphicsContext.setFont(textMetrics);
			final Image2 titleIcon = Icons.getIcon(2);
			final Image2 subtitleIcon = Icons.getIcon(3);
			int textY = y + labelHeight + (halfHeight - textMetrics.getHeight()) / 2;
			int iconY = textY + (textMetrics.getHeight() - titleIcon.getHeight()) / 2;
			// Device class 20 moves the icons down one pixel.
			if (20 == Platform.getInstance().getDeviceClass()) {
				++iconY;
			}
			final int titleWidth = textMetrics.stringWidth(title);
			final int subtitleWidth = textMetrics.stringWidth(subtitle);
			// Centres titleIcon+4+title+7+subtitleIcon+4+subtitle. Width 200, icons 10, title 40 and subtitle
			// 30 total 105, so drawing starts at x+47.
			int left = x + (width - (titleIcon.getWidth() + 4 + titleWidth + 7 + subtitleIcon.getWidth() + 4 + subtitleWidth)) / 2;
			graphicsContext.drawImage(titleIcon, left, iconY);
			graphicsContext.drawString(title, left += titleIcon.getWidth() + 4, textY);
			graphicsContext.drawImage(subtitleIcon, left += titleWidth + 7, iconY);
			graphicsContext.drawString(subtitle, left + subtitleIcon.getWidth() + 4, textY);
			return;
		}
		// The selected mode-5 cell draws the title in font 2.
		if (mode == 5 && isSelected()) {
			textMetrics = FontRegistry.getFont(2);
		}
		if (mode == 6) {
			return;
		}
		// The title is centred in the lower half, which starts at y+labelHeight.
		final int titleY = y + labelHeight + (halfHeight - textMetrics.getHeight()) / 2;
		final int titleX = x + (width - textMetrics.stringWidth(title)) / 2;
		graphicsContext.setColor(0);
		graphicsContext.setFont(textMetrics);
		graphicsContext.drawString(title, titleX, titleY);
	}
}
