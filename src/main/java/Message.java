/**
 * Displayable list entry: an icon, an optional one-line header and up to getPriority() body rows,
 * with an action table chosen by its row type. ListCell and ActionMenu call the framework
 * methods below; subclasses fill the slots getIcon, getRows, getItems, getTitle, getRowType and
 * getRowStyle.
 */
public abstract class Message {

    /**
     * Height of one text row in a list cell, taken from the list font.
     */
    public static final int ROW_HEIGHT = getFont().getHeight();

    /**
     * Measured cell height for entries with unlimited rows; 0 or less means not measured yet.
     */
    public int cachedHeight;

    /**
     * Font of the list rows.
     */
    public static TextMetrics getFont() {
        return FontRegistry.getSystemFont(2);
    }

    /**
     * Size of the row icons: the photo sprite size, or the default photo icon where the device
     * class has no sprite size.
     */
    public static Size getIconSize() {
        Size size = DeviceRegistry.spriteSizes[8];
        if (size == null) {
            Image2 icon = Icons.getIcon(0);
            size = new Size(icon.getWidth(), icon.getHeight());
        }
        return size;
    }

    public abstract Image2 getIcon();

    /**
     * Header rows; shown only while getHeaderCount() is above 0.
     */
    public abstract StyledText[] getRows();

    /**
     * Body rows.
     */
    public abstract StyledText[] getItems();

    public abstract String getTitle();

    /**
     * Number of header rows; list rows have one.
     */
    public int getHeaderCount() {
        return 1;
    }

    /**
     * Maximum body rows; Integer.MAX_VALUE means unlimited.
     */
    public int getPriority() {
        return Integer.MAX_VALUE;
    }

    /**
     * Index of the action row in the table registered for the entry's class.
     */
    public byte getRowType() {
        return 0;
    }

    /**
     * Default action of the given action row; null selects none.
     */
    public StickerInfo getRowStyle(byte type) {
        return null;
    }

}
