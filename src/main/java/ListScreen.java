/**
 * Draws a header strip for a Message: a title bar, a gradient band and a row of action icons taken
 * from an ActionMenu. setScreen resets the selection from the menu. isHandled moves the selection
 * with wrap-around and hands key 8 to the menu along with the StatsReporter. paint writes the
 * selected action's string, cut with an ellipsis when too wide, then frames the centre slot with a
 * rounded border built from one corner pattern and draws up to seven icons around the selection.
 */
public final class ListScreen extends Component implements ScreenHandler {
	private Message model;
	private int selected;
	private final ActionMenu menu;
	private StatsReporter input;
	// top-left corner of the rounded icon frame; the other corners are mirrored from it
	private static final int[][] pattern = new int[][] { { -1, -1, -1, -1,
			0xD7E8C6 }, { -1, -1, 0xD7E8C6, 0xD7E8C6, 0xD7E8C6 },
			{ -1, 0xD7E8C6, 0xD7E8C6, 0xF1FFD9, 0xF1FFD9 },
			{ -1, 0xD7E8C6, 0xF1FFD9, 0xF1FFD9, 0xF1FFD9 },
			{ 0xD7E8C6, 0xD7E8C6, 0xF1FFD9, 0xF1FFD9, 0xF1FFD9 } };
	/**
	 * Mirrored copies for the other corners: patternRight is drawn top-right and patternLeft
	 * bottom-left; patternBottom, with both mirrors applied in turn, is drawn bottom-right.
	 */
	private static final int[][] patternRight = Utils.mirror(pattern, true);
	private static final int[][] patternLeft = Utils.mirror(pattern, false);
	private static final int[][] patternBottom = Utils.mirror(patternRight, false);
	private static final TextMetrics font;
	private static final int titleHeight;
	private static final int ellipsisWidth;

	static {
		font = FontRegistry.getSystemFont(0);
		// Covers the top line, the title area and the dividing line (font height + 5), plus the
		// 32-pixel band and one spare row; a 16-pixel font gives 54.
		titleHeight = font.getHeight() + 6 + 32;
		ellipsisWidth = font.stringWidth("…");
	}

	public ListScreen(String title) {
		selected = 0;
		menu = new ActionMenu();
		input = new StatsReporter();
		input.startScreen(title);
	}

	public final void load(Class type, StickerInfo[][] actions) {
		menu.registerActions(type, actions);
	}

	public final void setScreen(Message model) {
		selected = 0;
		// model is stored before the menu sees it; selected is taken from the menu only when a
		// model is set, and otherwise stays 0.
		menu.setScreen(this.model = model);
		if (this.model != null)
			selected = menu.getSelectedIndex();
		repaint();
	}

	public final boolean isHandled(int key) {
		boolean handled = false;
		switch (key) {
		// Key 2 steps back and key 5 steps forward, both wrapping: with 5 actions, back from 0
		// goes to 4 and forward from 4 goes to 0.
		case 2:
			if (selected - 1 >= 0)
				--selected;
			else
				selected = menu.getActions().length - 1;
			handled = true;
			break;
		case 5:
			if (selected + 1 < menu.getActions().length)
				++selected;
			else
				selected = 0;
			handled = true;
			break;
		case 8:
			menu.openActionMenu(selected, input);
			// Key 8 opens the action menu for the selection but reports the key as unhandled and
			// skips the repaint.
			return false;
		}
		if (handled)
			repaint();
		return handled;
	}

	public final void paint(GraphicsContext graphics) {
		if (model == null)
			return;
		int x = getX();
		final int titleY = getY();
		final int fontHeight = font.getHeight();
		final int width = Platform.getInstance().getWidth();
		final int centerX = width / 2;
		graphics.setColor(16303637);
		graphics.drawLine(x, titleY, width - 1, titleY);
		graphics.setColor(16772004);
		graphics.fillRect(x, titleY + 1, width, 3 + fontHeight);
		graphics.setColor(15453766);
		final int lineY = titleY + fontHeight + 3 + 1;
		graphics.drawLine(x, lineY, width - 1, lineY);
		if (menu.getActions().length > 0 && this.model != null) {
			graphics.setColor(6440716);
			graphics.setFont(font);
			String text;
			String s;
			if (!TextUtils.isBlank(text = model.getTitle())) {
				// The action's cols value is the string id; a non-blank model title fills its
				// format argument.
				s = AppCore.getInstance().getFormattedString(
						menu.getActions()[this.selected].cols,
						new String[] { text });
			} else
				s = AppCore.getInstance().getString(
						menu.getActions()[this.selected].cols);
			if (!TextUtils.isBlank(s)) {
				int titleWidth;
				// Too wide: keep the prefix that fits in width - 6 - ellipsis width and centre it
				// together with the ellipsis; with width 240 and an ellipsis of 10, the prefix
				// gets 224 pixels.
				if ((titleWidth = font.stringWidth(s)) > width - 6) {
					final String fittedTitle = s.substring(0, TextUtils
							.fitPrefixLength(s, font, titleWidth, width - 6
									- ListScreen.ellipsisWidth));
					final int fittedWidth = font.stringWidth(fittedTitle);
					final int ellipsisStart = centerX
							- (fittedWidth + ListScreen.ellipsisWidth) / 2;
					graphics.drawString(fittedTitle, ellipsisStart, titleY + 3);
					graphics.drawString("…", ellipsisStart + fittedWidth,
							titleY + 3);
				} else {
					graphics.drawString(s, centerX - titleWidth / 2,
							titleY + 3);
				}
			}
		}
		final int bandY = lineY + 1;
		graphics.fillGradient(16238916, 16690737, x, bandY, width, 32, false);
		final int triWidth = 4;
		graphics.setColor(15453766);
		// A 4-pixel V notch below the title centre; the loop fills it in the title colour with
		// rows 6, 4 and 2 pixels wide.
		graphics.drawLine(x + centerX - triWidth, lineY, x + centerX - 1,
				lineY + triWidth - 1);
		graphics.drawLine(x + centerX, lineY + triWidth - 1, x + centerX
				+ triWidth - 1, lineY);
		graphics.setColor(16772004);
		for (int offset = 1; offset < 4; ++offset) {
			final int inset = 4 - offset;
			graphics.drawLine(x + centerX - inset, lineY + offset - 1, x
					+ centerX - inset + (inset << 1) - 1, lineY + offset - 1);
		}
		// A 26-pixel frame centred on the screen, starting 3 rows into the band; the middle icon
		// lands 5 pixels inside it on both axes.
		int imgX = x + centerX - 13;
		int imgY = titleY + titleHeight - 32 + 3 - 1;
		final int tagWidth = ListScreen.pattern[0].length;
		graphics.setColor(15859673);
		// Interior: a 16-wide centre column plus 4-wide side strips, leaving the corners to the
		// patterns.
		graphics.fillRect(imgX + tagWidth, imgY + 1, 26 - (tagWidth << 1),
				24);
		graphics.fillRect(imgX + 1, imgY + tagWidth, tagWidth - 1,
				26 - (tagWidth << 1));
		graphics.fillRect(imgX + 26 - tagWidth, imgY + tagWidth,
				tagWidth - 1, 26 - (tagWidth << 1));
		graphics.setColor(14149830);
		graphics.drawLine(imgX + tagWidth, imgY, imgX + 26 - tagWidth - 1,
				imgY);
		graphics.drawLine(imgX + tagWidth, imgY + 26 - 1, imgX + 26 - tagWidth
				- 1, imgY + 26 - 1);
		graphics.drawLine(imgX, imgY + tagWidth, imgX,
				imgY + tagWidth + 26 - (tagWidth << 1) - 1);
		graphics.drawLine(imgX + 26 - 1, imgY + tagWidth, imgX + 26 - 1, imgY
				+ tagWidth + 26 - (tagWidth << 1) - 1);
		// 21: the corner patterns sit at offsets 0 and 21 on each axis.
		int rpos = 26 - tagWidth;
		Icon.drawPattern(graphics, imgX, imgY, ListScreen.pattern);
		Icon.drawPattern(graphics, imgX + rpos, imgY, ListScreen.patternRight);
		Icon.drawPattern(graphics, imgX, imgY + rpos, ListScreen.patternLeft);
		Icon.drawPattern(graphics, imgX + rpos, imgY + rpos,
				ListScreen.patternBottom);
		// an odd number of icons, at most 7, centred on the selection
		int count;
		// Example: 6 actions give 5 icons, 4 give 3, and 12 give 7.
		if ((count = menu.getActions().length) >= 7)
			count = 7;
		else if (count % 2 == 0)
			--count;
		final int currentY = bandY + 3 + 5;
		// Centres count cells of 26 pixels; the cell at middle holds the selection.
		final int listX = x + centerX - count * 26 / 2;
		int middle = count / 2;
		// Without actions (count -1) there is no icon to draw.
		for (int i = -middle; count > 0 && i <= middle; ++i) {
			int idx;
			// Neighbours wrap: selected 0 with i -2 and 5 actions gives 3; selected 4 with i 2
			// gives 1.
			if ((idx = this.selected + i) < 0)
				idx = menu.getActions().length + idx;
			else if (idx >= menu.getActions().length)
				idx %= menu.getActions().length;
			Image2 icon = menu.getActions()[idx].icon;
			icon.ensureLoaded();
			graphics.drawImage(icon, listX + 26 * (i + middle) + 5, currentY);
		}
	}

	public final void drawBackground(GraphicsContext graphics) {
	}

	protected final Size computePreferredSize() {
		// Full platform width, fixed titleHeight.
		return new Size(Platform.getInstance().getWidth(),
				ListScreen.titleHeight);
	}
}
