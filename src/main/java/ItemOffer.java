/**
 * A chat list entry for an ActionTarget offer. The constructor formats the offer's sortOrder, puts
 * it into one of two strings chosen by whether the offer's user is incoming, and keeps the result
 * as a single styled item. The icon is the registry image of kind 0 for the offer's key, with icon
 * 51 as the fallback.
 */
public class ItemOffer extends ChatListItem {
    public final ActionTarget offer;
    private final StyledText[] items;

    static {
        new Size(51, 51);
    }

    public ItemOffer(ActionTarget offer) {
        super(offer.user);
        this.offer = offer;

        String coins = ConfigValues.formatValue(offer.sortOrder);
        String title = AppCore.getInstance().getFormattedString(offer.user.isIncoming() ? 309 : 310, new String[]{coins});
        // Emoticon mode 0 splits only at spaces and newlines, so the title gets no emoticon
        // images.
        items = new StyledText[]{new StyledText(ConfigValues.toArray(WrappedText.tokenize(title, (byte) 0)))};
    }

    public final StickerInfo getRowStyle(byte type) {
        return ActionMenu.VIEW_GIFT;
    }

    public final StyledText[] getItems() {
        return items;
    }

    public final Image2 getIcon() {
        final Image2 gift = DeviceRegistry.getInstance().getImage((byte) 0, offer.key);
        if (gift != null && gift.getWidth() > 1) {
            return gift;
        }

        return Icons.getIcon(51);
    }

    public boolean equals(final Object o) {
        if (super.equals(o)) {
            return ((ItemOffer) o).offer.equals(offer);
        }
        if (this == o) {
            return true;
        }
        return false;
    }
}
