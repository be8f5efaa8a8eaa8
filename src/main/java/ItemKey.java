/**
 * A message keyed by a Long id that supplies only an icon: the registry image of kind 1 for that
 * id, or icon 39 when none is stored. Rows, items and title are null, both counts are zero, and
 * equality compares ids alone.
 */
public final class ItemKey extends Message {
    public final Long id;

    public ItemKey(Long id) {
        this.id = id;
    }

    public final Image2 getIcon() {
        Image2 bi;
        if ((bi = DeviceRegistry.getInstance().getImage((byte) 1, id)) == null) {
            return Icons.getIcon(39);
        } else {
            return bi;
        }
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

    public final boolean equals(Object o) {
        return ((ItemKey) o).id.equals(id);
    }
}
