/**
 * Renders and measures one list row for a Message, acting as a reusable renderer: createView loads
 * an item and index into this single instance, and paint and computePreferredSize then read them.
 * The style bit flags choose the layout. 32 centres a lone icon, 4 drops the icon column and
 * border, 2 halves the column width, and 1 tightens the vertical margins, draws a bottom separator
 * and limits the body to one row. Text goes through drawWrappedText, which draws or, when given no
 * GraphicsContext, only counts rows. computeContentWidth uses that count to size unlimited items
 * and caches it on the item.
 */
public class ListCell extends Component implements ViewFactory {
    protected static final TextMetrics font;
    protected final int style;
    protected Message item;
    /**
     * Position of the current item in the list; its parity picks the corner marker colour and,
     * with style 17, whether the vertical divider is drawn.
     */
    private int index;
    private static final Icon focusFrame;
    /**
     * Shared 55x55 fallback that computePreferredSize returns in icon-only mode when no preferred
     * size has been set.
     */
    private static Size emptySize;
    private Size preferredSize;
    private static Class chatDialogClass;
    private static Class stringClass;

    public ListCell() {
        this(0);
    }

    public ListCell(int style) {
        this.style = style;
        this.setFocusable(true);
    }

    /**
     * Component items are returned as they are; anything else must be a Message, or the cast
     * throws. The size is marked dirty because the new item can need a different height.
     */
    public final Component createView(Object item, int index, boolean isSelected) {
        if(item instanceof Component) {
            return (Component)item;
        } else {
            this.setSelected(isSelected);
            this.item = (Message)item;
            this.index = index;
            this.setSizeDirty(true);
            return this;
        }
    }

    public void paint(GraphicsContext g) {
        int x = this.getX();
        int y = this.getY();
        boolean isSelected = this.isSelected();
        Icon frame;
        TextMetrics font;
        StyledText[] lines;
        // Icon-only mode: the item must supply an icon, which is centred in the cell, and no text
        // is drawn.
        if(hasFlag(this.style, 32)) {
            if(Platform.isColor() && isSelected) {
                frame = focusFrame;
                frame.draw(g, this.getFocusBounds());
            }

            Image2 image = this.item.getIcon();
            g.drawImage(image, x + (this.getWidth() - image.getWidth()) / 2, y + (this.getHeight() - image.getHeight()) / 2);
        } else {
            // Return value is discarded. For items with unlimited rows the call fills
            // item.cachedHeight before painting.
            this.computeContentWidth();
            // The right edge used for wrapping, in absolute coordinates: at x 0 with 3-pixel
            // margins on a 240-pixel screen it is 0 + 3 + 234 = 237.
            int columnWidth = x + this.getMargin(2) + this.computeColumnWidth();
            this.paintSeparator(g, isSelected);
            x += this.getMargin(2);
            y += this.getMargin(0);
            if(!hasFlag(this.style, 4)) {
                Image2 image;
                if((image = this.item.getIcon()) != null) {
                    int w = image.getWidth();
                    int h = image.getHeight();
                    int border = this.getBorderWidth();
                    // A selected icon gets a filled background and a frame 2*border larger than
                    // the image; an unselected one gets corner markers instead, coloured by index
                    // parity.
                    if(isSelected) {
                        g.setColor(0xF1FFD9);
                        g.fillRect(x + border, y + border, w, h);
                        g.setColor(0xFFFFFF);
                        Icon.drawFrame(g, x, y, w + (border << 1), h + (border << 1));
                    }

                    int imageX = x + border;
                    int imageY = y + border;
                    g.drawImage(image, imageX, imageY);
                    if(!isSelected) {
                        g.setColor(this.index % 2 == 0?0xF1FFD9:0xFFFFFF);
                        int bottom = imageY + h - 1;
                        int right = imageX + w - 1;
                        Icon.drawMarker(g, imageX, imageY);
                        Icon.drawMarker(g, imageX, bottom);
                        Icon.drawMarker(g, right, imageY);
                        Icon.drawMarker(g, right, bottom);
                    }
                    // Count badge, only for items whose class is exactly ChatDialogScreen.
                    if(this.item.getClass() == (chatDialogClass == null?(chatDialogClass = loadClass("ChatDialogScreen")):chatDialogClass)) {
                        ChatDialogScreen dialog = (ChatDialogScreen)this.item;
                        font = FontRegistry.getFont(0);
                        g.setFont(font);
                        if(dialog.getDismissedCount() > 0) {
                            String count = String.valueOf(dialog.getDismissedCount());
                            int textW = font.stringWidth(count);
                            int textH = font.getHeight();
                            textW += 2;
                            textH += 2;
                            g.setColor(0xFF5300);
                            // The badge sits at the icon's top-right corner and is 2 pixels wider
                            // and taller than the text. fillRect covers all but its outer columns,
                            // which drawLine fills one pixel shorter at each end.
                            int badgeX = imageX + w - textW - 1;
                            ++imageY;
                            g.fillRect(badgeX + 1, imageY, textW - 2, textH);
                            g.drawLine(badgeX, imageY + 1, badgeX, imageY + textH - 2);
                            g.drawLine(badgeX + textW - 1, imageY + 1, badgeX + textW - 1, imageY + textH - 2);
                            g.setColor(0xFFFFFF);
                            g.drawString(count, badgeX + 1, imageY + 1);
                        }
                    }

                    // Text starts after the icon, its border on both sides and a 2-pixel gap.
                    x += w + (border << 1) + 2;
                }
            }

            StyledText[] headerLines;
            // All header lines are drawn with a limit of one row, and y then moves down by exactly
            // one ROW_HEIGHT.
            if(this.item.getHeaderCount() > 0 && (headerLines = this.item.getRows()) != null && headerLines.length > 0) {
                drawWrappedText(g, x, columnWidth, y, isSelected, Message.ROW_HEIGHT, headerLines, 1);
                y += Message.ROW_HEIGHT;
            }

            lines = this.item.getItems();
            if(lines != null && lines.length > 0) {
                // The body row limit is the item's priority, or 1 when style flag 1 is set.
                drawWrappedText(g, x, columnWidth, y, isSelected, Message.ROW_HEIGHT, lines, !hasFlag(this.style, 1)?this.item.getPriority():1);
            }

        }
    }

    public final void paintEmpty(GraphicsContext g) {
    }

    /**
     * With flag 1, a bottom line is drawn only when the cell is at its preferred height. With
     * style exactly 17, an even-indexed cell also gets a vertical line one pixel left of the
     * screen's centre. Without flag 1, a selected cell on a colour screen gets the focus frame
     * instead.
     */
    protected void paintSeparator(GraphicsContext g, boolean isSelected) {
        if(hasFlag(this.style, 1)) {
            int height;
            if((height = this.getHeight()) == this.getPreferredHeight()) {
                g.setColor(3642463);
                int x = this.getX();
                int y = this.getY() + height - 1;
                g.drawLine(x, y, x + this.getWidth() - 1, y);
            }

            if(this.style == 17 && this.index % 2 == 0) {
                g.setColor(3642463);
                int x = this.getX() + Platform.getScreen().getWidth() / 2 - 1;
                int y = this.getY();
                g.drawLine(x, y, x, y + this.getHeight());
            }
        } else if(Platform.isColor() && isSelected) {
            Icon frame = focusFrame;
            frame.draw(g, this.getFocusBounds());
        }

    }

    /**
     * Returns a height in pixels. For a limited item, one header row and priority 2 give 3 *
     * ROW_HEIGHT, raised to computeRowHeight if that is larger.
     */
    protected int computeContentWidth() {
        // Integer.MAX_VALUE means unlimited rows. The text is wrapped without drawing to count
        // rows, and the result is cached in item.cachedHeight, where 0 or less means not yet
        // measured.
        if(this.item.getPriority() != 2147483647) {
            int lines = this.item.getHeaderCount() + this.item.getPriority();
            return Math.max(Message.ROW_HEIGHT * lines, this.computeRowHeight());
        } else {
            if(this.item.cachedHeight <= 0) {
                int h = Message.ROW_HEIGHT;
                // Without body lines only the header rows count, as paint draws no body then.
                StyledText[] body = this.item.getItems();
                int lines = this.item.getHeaderCount() + (body == null?0:drawWrappedText((GraphicsContext)null, 0, this.computeTextWidth(), 0, false, 0, body, 2147483647));
                this.item.cachedHeight = Math.max(lines * h, this.computeRowHeight());
            }

            return this.item.cachedHeight;
        }
    }

    /**
     * Wrap width used when measuring: the column width, less computeRowHeight and 2 pixels when
     * the icon column is shown, and less the left and right margins. A column of 234, a row height
     * of 14 and 3-pixel margins give 234 - 14 - 3 - 3 - 2 = 212.
     */
    protected int computeTextWidth() {
        int width = this.computeColumnWidth() - (hasFlag(this.style, 4)?0:this.computeRowHeight()) - this.getMargin(2) - this.getMargin(3);
        if(!hasFlag(this.style, 4)) {
            width -= 2;
        }

        return width;
    }

    /**
     * Based on the screen width, halved with flag 2, less the left and right margins; it does not
     * depend on this component's own width.
     */
    protected final int computeColumnWidth() {
        int width;
        if(hasFlag(this.style, 2)) {
            width = Platform.getScreen().getWidth() / 2;
        } else {
            width = Platform.getScreen().getWidth();
        }

        return width - (this.getMargin(2) + this.getMargin(3));
    }

    /**
     * Adds 10 pixels to each dimension; the stored size is read only in icon-only mode.
     */
    public final void setPreferredSize(Size size) {
        this.preferredSize = new Size(size.getWidth() + 10, size.getHeight() + 10);
    }

    /**
     * Icon-only cells use the set size or the shared 55x55 one. Otherwise the height is the icon
     * row height (0 with flag 4), raised to the content height unless flag 1 is set, plus the top
     * and bottom margins.
     */
    protected final Size computePreferredSize() {
        int h;
        if(hasFlag(this.style, 32)) {
            return this.preferredSize != null?this.preferredSize:emptySize;
        } else {
            if(hasFlag(this.style, 4)) {
                h = 0;
            } else {
                h = this.computeRowHeight();
            }

            if(!hasFlag(this.style, 1)) {
                h = Math.max(h, this.computeContentWidth());
            }

            int height = h + (this.getMargin(0) + this.getMargin(1));
            return new Size(this.computeColumnWidth(), height);
        }
    }

    /**
     * Font ascent plus the border on both sides; for example, ascent 12 with border 1 gives 14.
     */
    private int computeRowHeight() {
        return Message.getFont().getAscent() + 2 * this.getBorderWidth();
    }

    private int getBorderWidth() {
        return hasFlag(this.style, 4)?0:1;
    }

    /**
     * Positions 0 and 1 are the top and bottom margins and 2 and 3 the left and right ones, as
     * paint and the size methods use them; flag 1 shrinks only the vertical pair to 1.
     */
    public int getMargin(int position) {
        if(hasFlag(this.style, 1)) {
            switch(position) {
                case 0:
                case 1:
                    return 1;
            }
        }

        return 3;
    }

    protected static boolean hasFlag(int flags, int flag) {
        return (flags & flag) != 0;
    }

    /**
     * Lays out token rows in the span from x to column and returns the number of rows used, capped
     * at maxRow; with a null g nothing is drawn and only the count matters. Each StyledText
     * supplies tokens in values and their pixel widths in getIndexes. The "\n" token starts a new
     * row, " " tokens add pending space that is dropped at a wrap, and other tokens are Strings or
     * Image2s. An empty lines array still returns 1.
     */
    protected static int drawWrappedText(GraphicsContext g, int x, int column, int y, boolean isSelected, int rowHeight, StyledText[] lines, int maxRow) {
        int line = 0;
        int workX = x;
        int space = 0;
        // Full row width; a String token wider than this is split across rows.
        int limit = column - x;
        // Decorated rows run right to left: a token at workX with width wd is drawn at column -
        // (workX - x) - wd, so with x 10, column 110, workX 30 and wd 20 it lands at 70.
        boolean r2l = lines.length > 0 && lines[0].isDecorated();

        int fit;
        Object item;
        int image_height;
        for(int j8 = 0; j8 < lines.length; ++j8) {
            StyledText textRow;
            TextMetrics font = (textRow = lines[j8]).getLookup();
            // Two colours stand for normal and selected; a single colour is used in both cases;
            // with none, selected text is white on colour screens and 0 otherwise.
            int color = textRow.colors != null?(textRow.colors.length == 2?textRow.colors[isSelected?1:0]:textRow.colors[0]):(isSelected?(Platform.isColor()?0xFFFFFF:0):0);
            if(g != null) {
                g.setFont(font);
                g.setColor(color);
            }

            int w = font.stringWidth("\u2026");
            // offsetY centres the font vertically in the row; the ellipsis width w is kept free
            // when a prefix is fitted before the ellipsis.
            int offsetY = (rowHeight - font.getHeight()) / 2;

            for(int k6 = 0; k6 < textRow.values.length; ++k6) {
                boolean isString = (item = textRow.values[k6]).getClass() == (stringClass == null?(stringClass = loadClass("java.lang.String")):stringClass);
                // Compared by reference, so only a token that is the same object as the interned
                // literal counts; the same holds for the space test below.
                if(item == "\n") {
                    workX = x;
                    y += rowHeight;
                    ++line;
                    r2l = lines[j8].isDecorated();
                    space = 0;
                } else {
                    int itemWidth = textRow.getIndexes()[k6];
                    if(item == " ") {
                        space += itemWidth;
                    } else {
                        if(workX + space + itemWidth > column) {
                            // The row now being filled is the last allowed one.
                            if(line >= maxRow - 1) {
                                // No rows left: draw the part that fits, then an ellipsis
                                if(g != null) {
                                    String word;
                                    // A partial word is drawn before the ellipsis only for a
                                    // String and only when maxRow is 1, fitted into the room left
                                    // after the pending space and the ellipsis width.
                                    if(isString && maxRow == 1 && (fit = TextUtils.fitPrefixLength(word = (String)item, font, itemWidth, column - workX - space - w)) > 0) {
                                        int start = workX + space;
                                        String prefix = word.substring(0, fit);
                                        g.drawString(prefix, !r2l?start:column - (start - x) - font.stringWidth(prefix), y + offsetY);
                                        workX = start + font.stringWidth(prefix);
                                    }

                                    g.drawString("\u2026", !r2l?workX:column - (workX - x) - font.stringWidth("\u2026"), y + offsetY);
                                }

                                return maxRow;
                            }

                            // Moves down a row unless the current row is still empty, so a
                            // too-wide token at a row start is not preceded by a blank row.
                            if(workX != x) {
                                workX = x;
                                y += rowHeight;
                                ++line;
                                r2l = lines[j8].isDecorated();
                            }

                            space = 0;
                            // A token wider than the whole row must be a String. It is cut into
                            // fitting prefixes, one per row, until the rest fits, the rows run out
                            // or nothing is left; the rest is then placed at the start of the next
                            // row.
                            if(itemWidth > limit) {
                                String rest = (String)item;

                                while(true) {
                                    fit = TextUtils.fitPrefixLength(rest, font, itemWidth, limit);
                                    if(g != null) {
                                        g.drawString(rest.substring(0, fit), !r2l?workX:column - (workX - x) - font.stringWidth(rest.substring(0, fit)), y + offsetY);
                                    }

                                    rest = rest.substring(fit);
                                    itemWidth = font.stringWidth(rest);
                                    y += rowHeight;
                                    ++line;
                                    r2l = lines[j8].isDecorated();
                                    boolean hasRest = rest.length() > 0;
                                    if(line >= maxRow || itemWidth <= limit || !hasRest) {
                                        item = rest;
                                        break;
                                    }
                                }
                            }
                        }

                        // Splitting used up the last allowed row, so the remainder is not drawn.
                        if(line == maxRow) {
                            return maxRow;
                        }

                        workX += space;
                        space = 0;
                        if(g != null) {
                            if(isString) {
                                g.drawString((String)item, !r2l?workX:column - (workX - x) - font.stringWidth((String)item), y + offsetY);
                            } else {
                                image_height = (rowHeight - ((Image2)item).getHeight()) / 2;
                                g.drawImage((Image2)item, !r2l?workX:column - (workX - x) - ((Image2)item).getWidth(), y + image_height);
                            }
                        }

                        workX += itemWidth;
                    }
                }
            }
        }

        // line counts the row breaks taken, so the row in progress adds one.
        return line + 1;
    }

    /**
     * Callers cache the result in static fields; a missing class surfaces as NoClassDefFoundError.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static {
        // Resources are loaded before the system font and focus frame are taken; all cells share
        // these static values.
        AppCore.getInstance().getResources().load();
        font = FontRegistry.getSystemFont(2);
        focusFrame = new Icon(2);
        emptySize = new Size(55, 55);
    }
}
