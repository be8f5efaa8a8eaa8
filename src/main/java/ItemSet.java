class ItemSet extends ChatListItem {
    private final StyledText[] products;

    ItemSet(Profile profile) {
        super(profile);
        // The description is tokenized and joined back into one styled text.
        this.products = new StyledText[]{new StyledText(ConfigValues.join(WrappedText.tokenize(profile.getDescription(), (byte)1)))};
    }

    public final StyledText[] getProducts() {
        return this.products;
    }
}
