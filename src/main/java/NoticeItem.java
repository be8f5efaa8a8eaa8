/**
 * A notice about a user that can be answered once; an answered notice is marked with a check box
 * and may be removed.
 */
public class NoticeItem extends ChatListItem {

    private boolean handled;
    // Body rows and the description they were built from.
    private StyledText[] items;
    private String itemsText;

    public NoticeItem(Profile profile) {
        super(profile);
    }

    public final boolean isHandled() {
        return handled;
    }

    public final void dismiss() {
        handled = true;
    }

    public final boolean isRemovable() {
        return handled;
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
}
