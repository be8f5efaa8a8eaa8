/**
 * An event row (queue 2 and the events page): what happened to a user, of a kind (1 new profile,
 * 2 status text, 4 status value), at a server time.
 */
public class ChatItem extends ChatListItem {

    /**
     * The event kind.
     */
    public final int type;

    /**
     * The server time of the event, as read.
     */
    public final long timestamp;

    /**
     * Paging cursor of the events page: the event's server time.
     */
    public final long itemId;

    private final StyledText[] items;

    public ChatItem(Profile profile, int kind, String text, long stamp) {
        super(profile);
        this.type = kind;
        this.timestamp = stamp;
        this.itemId = stamp;
        this.items = new StyledText[] {
            new StyledText(ConfigValues.toArray(WrappedText.tokenize(text, (byte) 1))),
        };
    }

    public final StyledText[] getItems() {
        return items;
    }

    /**
     * One row per event: events of the same user differ by their time (the events page skips
     * rows it already holds).
     */
    public boolean equals(Object obj) {
        return super.equals(obj) && itemId == ((ChatItem) obj).itemId;
    }
}
