/**
 * Data row used to show records.
 */
public class RecordRow extends ChatListItem {

    /**
     * Null until a caller sets it.
     */
    public Long sortKey = null;

    public final BluetoothDeviceInfo source;

    /**
     * Unread meetings with this device; the device record carries no count, so it stays 0.
     */
    public int unreadCount;

    /**
     * Constructor.
     */
    public RecordRow(BluetoothDeviceInfo source, boolean incoming) {
        // Starts with no channel, so refreshRows builds the header from the device record until
        // setItem supplies a profile.
        super(null);
        this.source = source;
        // With no channel this only fills the header, so the body rows are set just below.
        refreshRows();
        if (incoming) {
            String phone = TextUtils.digitsOnly(source.phone);
            rows2 = new StyledText[] { new StyledText(new Object[] { AppCore.getInstance().getFormattedString(257, new String[] { phone }) }) };
        } else {
            // A time of 0 shows the phone digits; any other value is formatted once and passed
            // twice into string 258.
            if (source.time == 0) {
                String phone = TextUtils.digitsOnly(source.phone);
                rows2 = new StyledText[] { new StyledText(new Object[] { phone }) };
            } else {
                String time = TextUtils.formatFullDateTime(source.time);
                rows2 = new StyledText[] { new StyledText(new Object[] { AppCore.getInstance().getFormattedString(258, new String[] { time, time }) }) };
            }
        }
    }

    public final void refreshRows() {
        // Resetting the cached height makes the next layout measure the new rows.
        cachedHeight = 0;

        if (channel == null) {
            if (source.name != null) {
                rows = new StyledText[] { new StyledText(new Object[] { source.name }) };
            } else {
                rows = new StyledText[] { new StyledText(new Object[] { source.address }) };
            }
        } else {
            // With a profile both row sets are replaced: the header comes from the base class and
            // the body from the profile's status text.
            rows = super.getRows();
            rows2 = new StyledText[] { new StyledText(ConfigValues.toArray(WrappedText.tokenize(channel.getStatusText(), (byte) 1))) };
        }
    }

    public final String getTitle() {
        // Without a channel the device name is returned, which may be null even though the header
        // then shows the address.
        return channel != null ? super.getTitle() : source.name;
    }

    public final byte getRowType() {
        return channel != null ? super.getRowType() : 4;
    }

    public final StickerInfo getRowStyle(byte rowType) {
        return channel != null ? super.getRowStyle(rowType) : ActionMenu.DEVICE_MEETINGS;
    }

    public final Image2 getIcon() {
        return channel != null ? super.getIcon() : ConfigValues.iconFor(source);
    }

    /**
     * Returns the second row set, the body; rows is the header.
     */
    public final StyledText[] getItems() {
        return rows2;
    }

    public final void setItem(Profile profile) {
        this.channel = profile;
        rows = null;
        refreshRows();
    }

    private StyledText[] rows2;

}
