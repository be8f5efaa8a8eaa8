/**
 * Abstract list row that wraps a Profile and derives its row type, action style, text rows, name
 * colours and icon from how that profile relates to the current chat, which selfChannel fetches
 * anew on each call. When the profile equals the current chat, the constructor stores the current
 * chat object itself, so later reads see its member list. getRows builds the rows once from the
 * profile's title rows plus an optional badge row and caches them; after that each call only
 * recomputes the first row's colours, and refreshRows stores whatever getRows returns. equals
 * compares channel ids of items of the same class.
 */
public abstract class ChatListItem extends Message {

    /**
     * The current chat, read at each use: a later login installs a new one.
     */
    private static ChatChannel selfChannel() {
        return DeviceRegistry.getInstance().getCurrentChat();
    }

    /**
     * Null only if the constructor got null; equals and getColorsForProfile check for that, the
     * other methods do not.
     */
    public Profile channel;

    /**
     * Null until getRows first succeeds; it stays null while the profile has no title rows.
     */
    protected StyledText[] rows;

    public ChatListItem(Profile profile) {
        // Swaps in the current chat instance so checks such as hasMember run on the live object.
        if (profile != null && profile.equals(selfChannel())) {
            channel = selfChannel();
        } else {
            channel = profile;
        }
    }

    public void refreshRows() {
        rows = getRows();
    }

    public String getTitle() {
        return channel.getName();
    }

    public byte getRowType() {
        // Order sets priority: a friend gets 2 even if it is also the current chat or a member,
        // then the current chat gets 3, then a member gets 1.
        if (channel.isFriend()) {
            return 2;
        }
        if (channel.equals(selfChannel())) {
            return 3;
        }
        if (selfChannel().hasMember(channel.id)) {
            return 1;
        }
        return super.getRowType();
    }

    public StickerInfo getRowStyle(byte type) {
        // Compact mode keeps only two styles: VIEW_OWN_PROFILE for type 3 and MESSAGE for every
        // other type.
        if (Platform.getInstance().isCompactMode()) {
            if (type == 3) {
                return ActionMenu.VIEW_OWN_PROFILE;
            }
            return ActionMenu.MESSAGE;
        }
        switch (type) {
            case 1:
                return ActionMenu.PROFILE;
            case 2:
                return ActionMenu.MESSAGE;
            case 3:
                return ActionMenu.VIEW_OWN_PROFILE;
            default:
                return ActionMenu.PROFILE;
        }
    }

    public final StyledText[] getRows() {
        // Cached rows are reused, but colours are recomputed because friendship, membership or
        // online status may have changed.
        if (rows != null) {
            rows[0].colors = getColorsForProfile(this);
            return rows;
        }
        StyledText[] subRows = channel.getTitleRows();
        if (subRows == null) {
            return null;
        }
        // Only an unverified friend gets no extra row: a verified friend gets the icon, a verified
        // non-friend the icon and the user description in parentheses, and an unverified
        // non-friend just the description.
        boolean appendVoteCount = channel.isFriend() && !channel.isVerified() ? false : true;
        // One slot more than the title rows when the badge row is added; the title rows are copied
        // to the front.
        rows = new StyledText[appendVoteCount? subRows.length + 1 : subRows.length];
        System.arraycopy(subRows, 0, rows, 0, subRows.length);
        if (appendVoteCount) {
            Object[] values;
            if (channel.isVerified()) {
                if (channel.isFriend()) {
                    values = new Object[]{" ", Icons.getIcon(52)};
                    
                } else {
                    values = new Object[]{" ", Icons.getIcon(52), " ",
                                        "(".concat(TextUtils.describeUser(channel)).concat(")")};                    
                }
            } else {
                values = new Object[]{" ", "(".concat(TextUtils.describeUser(channel)).concat(")")};
            }
            rows[rows.length - 1] = new StyledText(values);
        }
        rows[0].colors = getColorsForProfile(this);
        return rows;
    }

    // Name color and its variant for the dark theme, chosen by the item's relation to the current chat.
    private static int[] getColorsForProfile(ChatListItem item) {
        // Friend or current chat gets 46336; a member gets 46336 when getOnlineStatus is 1 and
        // 16711680 otherwise; all others and a null channel get 6184542. The second entry is
        // 16777215 in the dark theme and equals the first otherwise.
        if (item.channel != null) {
            if (item.channel.isFriend() || item.channel.equals(selfChannel())) {
                return new int[]{46336, !Platform.isDarkTheme() ? 46336 : 16777215};
            }
            if (selfChannel().hasMember(item.channel.id)) {
                return item.channel.getOnlineStatus() == 1 ? new int[]{46336, !Platform.isDarkTheme() ? 46336 : 16777215}
                        : new int[]{16711680, !Platform.isDarkTheme() ? 16711680 : 16777215};
            }
            return new int[]{6184542, !Platform.isDarkTheme() ? 6184542 : 16777215};
        }
        return new int[]{6184542, !Platform.isDarkTheme() ? 6184542 : 16777215};
    }

    public Image2 getIcon() {
        // The photo is used only when it is at least as wide as sprite size 8; a missing or
        // smaller image falls back to icon 0 for male profiles and 1 otherwise.
        Image2 icon = DeviceRegistry.getInstance().getImage((byte) 8, channel.getPhotoId());
        if (icon != null && icon.getWidth() >= DeviceRegistry.spriteSizes[8].getWidth()) {
            return icon;
        }
        return Icons.getIcon(channel.isMale() ? 0 : 1);
    }

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Items with a null channel are never equal to another item, even when both channels are
        // null.
        if (channel == null || ((ChatListItem)obj).channel == null) {
            return false;
        }
        return channel.id.equals(((ChatListItem)obj).channel.id);
    }

    /**
     * Builds a new array on each call. Rows 0 to 2 differ only in the friendship action
     * (FRIENDSHIP_REQUEST, REMOVE_FRIEND, none), and row 3 holds just VIEW_OWN_PROFILE.
     */
    public static StickerInfo[][] getStyleTable() {
        return new StickerInfo[][]{
            {ActionMenu.MAKE_PRESENT, ActionMenu.MESSAGE, ActionMenu.PROFILE, ActionMenu.CHAT,
            ActionMenu.FRIENDSHIP_REQUEST, ActionMenu.VOTE_FOR, ActionMenu.VOTE_AGAINST},
            {ActionMenu.MAKE_PRESENT, ActionMenu.MESSAGE, ActionMenu.PROFILE, ActionMenu.CHAT,
            ActionMenu.REMOVE_FRIEND, ActionMenu.VOTE_FOR, ActionMenu.VOTE_AGAINST},
            {ActionMenu.MAKE_PRESENT, ActionMenu.MESSAGE, ActionMenu.PROFILE, ActionMenu.CHAT,
            ActionMenu.VOTE_FOR, ActionMenu.VOTE_AGAINST},
            {ActionMenu.VIEW_OWN_PROFILE}
        };
    }
}
