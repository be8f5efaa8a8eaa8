/**
 * The label is centred in the top half, with title/subtitle in the bottom half. Mode 6 draws only
 * the label over the full height.
 */
final class ItemCell extends Button
{
	private boolean selected;
	private String label;
	private String title;
	private String subtitle;
	private int mode;
	private int version;
	
	public ItemCell(final DefaultPage defaultPage, final int n) {
		// MIN_VALUE matches none of the special modes 1, 5 or 6.
		this(defaultPage, n, Integer.MIN_VALUE);
	}
	
	public ItemCell(final DefaultPage defaultPage, final int n, final int mode) {
		selected = false;
		title = "";
		subtitle = "";
		this.mode = mode;
		version = Platform.getInstance().getVersion();
		label = AppCore.getInstance().getString(n);
		getSelectedStyle().setBorder((ResultListener)new Icon(20));
		getHighlightStyle().setBorder((ResultListener)new Icon(21));
		// Platform version 30 or higher uses system fonts.
		if (version >= 30) {
			getUnselectedStyle().setFont(FontRegistry.getSystemFont(0));
			getSelectedStyle().setFont(FontRegistry.getSystemFont(2));
			getHighlightStyle().setFont(FontRegistry.getSystemFont(2));
		}
		addEventHandler((EventHandler)defaultPage);
		addItemListener((ItemListener)defaultPage);
	}
	
	public final void layoutTexts(final int n, final int n2, final int n3) {
		getUnselectedStyle().setMargin(n, n2, 1, n3);
		getSelectedStyle().setMargin(n, n2, 1, n3);
		getHighlightStyle().setMargin(n, n2, 1, n3);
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
		final int n = height / 2;
		final String label = this.label;
		final int n2 = (mode == 6) ? height : n;
		TextMetrics textMetrics = getStyle().getFont();
		// Centres text vertically in its band. A band of 40 with a 16-px font gives offset 12.
		// Before version 30, non-6 modes drop 2 px more.
		int n4 = y + (n2 - textMetrics.getHeight()) / 2;
		if (mode != 6 && Platform.getInstance().getVersion() < 30) {
			n4 += 2;
		}
		final int n3 = x + (width - textMetrics.stringWidth(label)) / 2;
		graphicsContext.setColor(0);
		graphicsContext.setFont(textMetrics);
		graphicsContext.drawString(label, n3, n4);
		textMetrics = FontRegistry.getFont(0);
		if (mode == 1) {
			graphicsContext.setColor(0);
			graphicsContext.setFont(textMetrics);
			final Image2 icon = Icons.getIcon(2);
			final Image2 icon2 = Icons.getIcon(3);
			int n5 = y + n2 + (n - textMetrics.getHeight()) / 2;
			int n6 = n5 + (textMetrics.getHeight() - icon.getHeight()) / 2;
			// Only version 20 nudges the icons 1 px down.
			if (20 == Platform.getInstance().getVersion()) {
				++n6;
			}
			final int stringWidth = textMetrics.stringWidth(title);
			final int stringWidth2 = textMetrics.stringWidth(subtitle);
			// Centres icon+4+title+7+icon2+4+subtitle. Width 200, icons 10, title 40 and subtitle
			// 30 total 105, so drawing starts at x+47.
			int n7 = x + (width - (icon.getWidth() + 4 + stringWidth + 7 + icon2.getWidth() + 4 + stringWidth2)) / 2;
			graphicsContext.drawImage(icon, n7, n6);
			graphicsContext.drawString(title, n7 += icon.getWidth() + 4, n5);
			graphicsContext.drawImage(icon2, n7 += stringWidth + 7, n6);
			graphicsContext.drawString(subtitle, n7 + icon2.getWidth() + 4, n5);
			return;
		}
		// The selected mode-5 cell draws the title in font 2.
		if (mode == 5 && isSelected()) {
			textMetrics = FontRegistry.getFont(2);
		}
		if (mode == 6) {
			return;
		}
		final int n8 = y + n2 + (n - textMetrics.getHeight()) / 2;
		final int n9 = x + (width - textMetrics.stringWidth(title)) / 2;
		graphicsContext.setColor(0);
		graphicsContext.setFont(textMetrics);
		graphicsContext.drawString(title, n9, n8);
	}
}
