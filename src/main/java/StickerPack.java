/*
 * Sticker pack shown as a list message, holding its id, icon key, counts, sort order and a
 * cooldown, plus a changeable active flag and expiry time. isActiveNow clears the flag once the
 * current time is past a positive expiresAt, and getIcon chooses image variant 3 or 4 from that
 * answer, with icon 39 when none is loaded. The text members return null or 0.
 */
import java.util.Vector;

public final class StickerPack extends Message {

    public final Long packId;
    public final Long iconKey;
    public final int stickerCount;
    public final int sortOrder;
    public final long cooldownMillis;
    /**
     * A value of 0 or less means the pack does not expire.
     */
    private long expiresAt;
    private boolean active = false;
    /**
     * Starts empty; sticker lookups elsewhere test it with contains.
     */
    public final Vector stickers;

    public StickerPack(Long packId, Long iconKey, int stickerCount, int sortOrder, long cooldownMillis) {
        this.packId = packId;
        this.iconKey = iconKey;
        this.stickerCount = stickerCount;
        this.sortOrder = sortOrder;
        this.cooldownMillis = cooldownMillis;
        stickers = new Vector();
    }

    public final void setActive(boolean enabled) {
        active = enabled;
    }

    public final void activate() {
        active = true;
        // isActiveNow compares expiresAt with System.currentTimeMillis, so the value copied here
        // is read as an absolute time in ms.
        expiresAt = cooldownMillis;
    }

    public final void setExpiresAt(long time) {
        expiresAt = time;
    }

    public final boolean isActiveNow() {
        // Once cleared, the flag stays false until setActive or activate sets it again.
        if (active && expiresAt > 0 && System.currentTimeMillis() > expiresAt) {
            active = false;
        }
        return active;
    }

    public final Image2 getIcon() {
        Image2 image = DeviceRegistry.getInstance().getImage((byte) (isActiveNow() ? 3 : 4), iconKey);
        if (image == null) {
            return Icons.getIcon(39);
        }
        return image;
    }

    public final StyledText[] getRows() {
        return null;
    }

    public final StyledText[] getItems() {
        return null;
    }

    public final String getTitle() {
        return null;
    }

    public final int getHeaderCount() {
        return 0;
    }

    public final int getPriority() {
        return 0;
    }

    public final boolean equals(Object obj) {
        // Equality by packId alone, which Vector lookups on packs rely on.
        return ((StickerPack)obj).packId.equals(packId);
    }
}
