/**
 * A contact row of queues 0, 1, 13 and 14: a user with the state of the friendship, pending after
 * a request was sent and confirmed once the friendship is mutual.
 */
public class ToggleItem extends ChatListItem {

    private boolean pending;
    private final boolean confirmed;
    // Body rows and the description they were built from.
    private StyledText[] items;
    private String itemsText;

    public ToggleItem(Profile profile) {
        this(profile, false, false);
    }

    public ToggleItem(Profile profile, boolean pending, boolean confirmed) {
        super(profile);
        this.pending = pending;
        this.confirmed = confirmed;
    }

    /**
     * Confirmed when built so, or when the registry marks the user as a mutual contact.
     */
    public final boolean isConfirmed() {
        return confirmed || DeviceRegistry.getInstance().isSelected(channel.id);
    }

    /**
     * A friendship request was sent for this user.
     */
    public final void updateStatus() {
        pending = true;
    }

    /**
     * The user's description, rebuilt when it changed (the profile may still be loading).
     */
    public final StyledText[] getItems() {
        String text = channel.getDescription();
        if (items == null || !text.equals(itemsText)) {
            itemsText = text;
            items = new StyledText[] {
                new StyledText(ConfigValues.toArray(WrappedText.tokenize(text, (byte) 1))),
            };
        }
        return items;
    }

    /**
     * The rows of ChatListItem, the first one with REMOVE_FELLOW for users offered as fellows.
     */
    public static StickerInfo[][] getStyleTable() {
        StickerInfo[][] table = ChatListItem.getStyleTable();
        StickerInfo[] first = table[0];
        table[0] = new StickerInfo[first.length + 1];
        System.arraycopy(first, 0, table[0], 0, first.length);
        table[0][first.length] = ActionMenu.REMOVE_FELLOW;
        return table;
    }
}
