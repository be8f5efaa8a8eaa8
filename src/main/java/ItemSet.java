class ItemSet extends ChatListItem {
    private final StyledText[] products;

    ItemSet(Profile profile) {
        super(profile);
        // The description is tokenized and joined back into one styled text.
        this.products = new StyledText[]{new StyledText(ConfigValues.toArray(WrappedText.tokenize(profile.getDescription(), (byte)1)))};
    }

    public final StyledText[] getItems() {
        return this.products;
    }

    /**
     * A blocked user's row: the blacklist registers a single action row for every user.
     */
    public final byte getRowType() {
        return 0;
    }
}
