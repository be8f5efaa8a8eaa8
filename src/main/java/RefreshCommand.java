/**
 * A user row whose actions include the user's presents.
 */
public class RefreshCommand extends ChatListItem {

    // Body rows and the description they were built from.
    private StyledText[] items;
    private String itemsText;

    public RefreshCommand(Profile profile) {
        super(profile);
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
     * The rows of ChatListItem; on another user's profile page the complaint about the user's
     * photo comes last.
     */
    public static StickerInfo[][] getStyleTable() {
        StickerInfo[][] table = ChatListItem.getStyleTable();
        for (int i = 0; i < 3; i++) {
            StickerInfo[] row = table[i];
            table[i] = new StickerInfo[row.length + 1];
            System.arraycopy(row, 0, table[i], 0, row.length);
            table[i][row.length] = ActionMenu.PHOTO_COMPLAIN;
        }
        return table;
    }
}
