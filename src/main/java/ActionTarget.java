// The target item.
public final class ActionTarget {
    // The item key.
    public final Long key;

    // The target profile.
    public final Profile user;

    // The item sort order.
    public final long sortOrder;

    // The item description.
    public final String label;

    // The group key.
    private Long groupKey;

    public ActionTarget(Long itemKey) {
        this(itemKey, null);
    }

    public ActionTarget(Long itemKey, Long userKey) {
        this(itemKey, userKey, null, null, -1L);
    }

    public ActionTarget(Long key, Long owner, Profile user, String label, long sortOrder) {
        this.key = key;
        this.groupKey = owner;
        this.user = user;
        this.label = label;
        this.sortOrder = sortOrder;
    }

    /**
     * Callers must pass a non-null ActionTarget: anything else fails on the cast or the field
     * access. Only groupKey is compared. When either is null, the result is false, even for the
     * same instance.
     */
    public final boolean equals(Object object) {
        // Cast the object.
        ActionTarget target = (ActionTarget) object;

        // Compare the key.
        return (groupKey != null) && (target.groupKey != null) ? groupKey.equals(target.groupKey) : false;
    }

    // Equal targets share a group key, so they hash alike.
    public final int hashCode() {
        return groupKey == null ? 0 : groupKey.hashCode();
    }

}
