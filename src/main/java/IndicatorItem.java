/**
 * Draws a message list cell specially for message kinds 3 and 4 and leaves other kinds to
 * ListCell. Kind 3 paints the message icon centred in the space of sprite 7, then wraps the
 * message's styled text below it. Kind 4 paints only the icon, near the left edge for incoming
 * messages and near the right edge otherwise. The separator bar and the horizontal margins also
 * depend on direction, so incoming and outgoing messages sit on opposite sides.
 */
final class IndicatorItem extends ListCell {
    private static final Icon thinBar;
    private static final Icon thickBar;
    static {
        thinBar = new Icon(8);
        thickBar = new Icon(9);
    }

    public IndicatorItem() {
        super(12);
        // Both icons are static and shared, so every new cell resets the same patterns on them.
        thinBar.setPattern(new int[] { 0x01, 0x01, 0x04, 0x02 });
        thickBar.setPattern(new int[] { 0x01, 0x01, 0x02, 0x04 });
    }

    protected final void paintSeparator(GraphicsContext g, boolean paintBg) {
        MessageItem message = (MessageItem) item;
        if (message.incoming) {
            thinBar.draw(g, getFocusBounds());
        } else {
            thickBar.draw(g, getFocusBounds());
        }
    }

    public final void paint(GraphicsContext g) {
        MessageItem message = (MessageItem) item;
        switch (message.kind) {
        case 3: {
            int x = getX() + getMargin(2);
            int y = getY();
            Image2 star = message.getIcon();

            // Centres the icon across sprite 7's width; a sprite 24 wide and an icon 16 wide give
            // an offset of 4.
            int left = (DeviceRegistry.spriteSizes[7].getWidth() - star.getWidth()) / 2;
            int top = DeviceRegistry.spriteSizes[7].getHeight();
            g.drawImage(star, x + left, y + (getMargin(0) + (top - star.getHeight()) / 2));

            computeContentWidth();
            paintSeparator(g, false);

            // Text starts below the band reserved for the icon, one sprite-7 height under the cell
            // top.
            y = y
                    + top;
            int right = x + computeColumnWidth();

            StyledText[] items = message.getItems();
            if (items == null || items.length <= 0)
                break;
            ListCell.drawWrappedText(g, x, right, y, false, Message.ROW_HEIGHT,
                    items, Integer.MAX_VALUE);
            break;
        }

        case 4:
            int x = getX();
            int y = getY();
            Image2 image = message.getIcon();

            int left;
            if (!message.incoming) {
                left = DeviceRegistry.spriteSizes[2].getWidth();
                // Outgoing icons are placed from the right edge: a cell 240 wide, sprite width 40
                // and icon 30 give left = 240 - (35 + 20) = 185.
                left = getWidth()
                        - ((left + image.getWidth()) / 2 + 20);
            } else {
                left = 20;
            }

            int hh = DeviceRegistry.spriteSizes[2].getHeight();
            g.drawImage(image, x + left, y + (getMargin(0) + (hh - image.getHeight()) / 2));
            break;

        default:
            super.paint(g);
            break;
        }
    }

    /**
     * Sides 2 and 3 swap between 20 and 8 by direction; side 2 is the offset paint adds to x for
     * kind 3, and every other side gets 8.
     */
    public final int getMargin(int side) {
        if (side == 2) {
            MessageItem message = (MessageItem) item;
            return message.incoming ? 20 : 8;
        }
        if (side == 3) {
            MessageItem message = (MessageItem) item;
            return message.incoming ? 8 : 20;
        }
        return 8;
    }

    protected final int computeContentWidth() {
        MessageItem message = (MessageItem) item;
        int iconHeight;
        switch (message.kind) {
        // Kind 3 adds sprite 7's height to the base value; kind 4 has no text, so only sprite 2's
        // height is returned.
        case 3:
            iconHeight = DeviceRegistry.spriteSizes[7].getHeight();
            return super.computeContentWidth() + iconHeight;

        case 4:
            return DeviceRegistry.spriteSizes[2].getHeight();

        default:
            return super.computeContentWidth();
        }
    }
}
