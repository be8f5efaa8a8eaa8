/**
 * An ad row of queue 12 (command 42): title, text and the link it opens.
 */
public class Descriptor extends Message {

    public final Long id;
    public final String title;
    public final String text;

    /**
     * The link, opened with ConfigValues.open.
     */
    public final String target;

    private final StyledText[] rows;
    private final StyledText[] items;

    public Descriptor(Long id, String title, String text, String target) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.target = target;
        // The title and text are tokenized once here, so getRows and getItems hand back the same
        // arrays on every call. The title row gets its own system font; the text row uses the
        // default one.
        this.rows = new StyledText[] {
            new StyledText(ConfigValues.toArray(WrappedText.tokenize(title, (byte) 0)), FontRegistry.getSystemFont(2)),
        };
        this.items = new StyledText[] {
            new StyledText(ConfigValues.toArray(WrappedText.tokenize(text, (byte) 1))),
        };
    }

    /**
     * The ad's link image, or the open-link icon while it loads.
     */
    public Image2 getIcon() {
        // The image is looked up by this ad's id; a null result falls back to the icon.
        Image2 image = DeviceRegistry.getInstance().getImage((byte) 5, id);
        return image != null ? image : Icons.getIcon(15);
    }

    public StyledText[] getRows() {
        return rows;
    }

    public StyledText[] getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

    public StickerInfo getRowStyle(byte type) {
        // Every row type gets the same ad style; the type argument is not used.
        return ActionMenu.AD_ROW;
    }

    public boolean equals(Object o) {
        // Equality needs this id to be non-null, so a descriptor with a null id equals nothing,
        // not even itself.
        return o instanceof Descriptor && id != null && id.equals(((Descriptor) o).id);
    }

    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
