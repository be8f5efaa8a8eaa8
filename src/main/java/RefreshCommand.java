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
                new StyledText(ConfigValues.join(WrappedText.tokenize(text, (byte) 1))),
            };
        }
        return items;
    }
}
