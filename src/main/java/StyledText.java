/**
 * A row of strings and Image2 values with optional colours that caches each value's width under a
 * TextMetrics and whether any string is right-to-left. Widths are measured on construction,
 * dropped when setLookup installs a different metrics object, and measured again on the next
 * getIndexes; the right-to-left flag is computed once and kept. Null values keep width 0, and any
 * value that is not a String is read as an Image2.
 */
public final class StyledText {

    /**
     * Used whenever a null metrics object is passed in.
     */
    private static final TextMetrics defaultLookup = FontRegistry.getSystemFont(0);

    public final Object[] values;

    private int[] valueIds;
    private TextMetrics lookup;
    public int[] colors;
    private boolean hasDecorations;
    /**
     * Loaded once through Class.forName on first use and compared with getClass, so only exact
     * String values count as text.
     */
    private static Class cachedStringClass;

    public StyledText(Object[] values) {
        this(values, defaultLookup, null);
    }

    public StyledText(Object[] values, TextMetrics lookup) {
        this(values, lookup, null);
    }

    public StyledText(Object[] values, TextMetrics lookup, int[] colors, byte flags) {
        // The flags argument is not stored.
        this(values, lookup, colors);
    }

    private StyledText(Object[] values, TextMetrics lookup, int[] colors) {
        this.values = values;
        this.lookup = lookup != null ? lookup : defaultLookup;
        this.colors = colors;
        valueIds = toIndexes(values, this.lookup);
        hasDecorations = scanDecorated(values);
    }

    private static int[] toIndexes(Object[] values, TextMetrics lookup) {
        // One width per value: {" ", a 16-pixel image} gives the width of a space and 16.
        int[] ids = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            Object entry;
            if ((entry = values[i]) != null) {
                if (entry.getClass() == (cachedStringClass == null ? (cachedStringClass = loadClass("java.lang.String")) : cachedStringClass)) {
                    ids[i] = lookup.stringWidth((String)entry);
                } else {
                    ids[i] = ((Image2)entry).getWidth();
                }
            }
        }
        return ids;
    }

    private static boolean scanDecorated(Object[] values) {
        for (int i = 0; i < values.length; i++) {
            Object entry;
            if ((entry = values[i]) != null) {
                if (entry.getClass() == (cachedStringClass == null ? (cachedStringClass = loadClass("java.lang.String")) : cachedStringClass) && TextUtils.isRtlText((String)entry)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void setLookup(TextMetrics lookup) {
        if (this.lookup != lookup) {
            this.lookup = lookup;
            // Clearing the widths makes getIndexes measure again with the new metrics.
            valueIds = null;
        }
    }

    public final TextMetrics getLookup() {
        return lookup;
    }

    public final int[] getIndexes() {
        if (valueIds == null) {
            valueIds = toIndexes(values, lookup);
        }
        return valueIds;
    }

    public final boolean isDecorated() {
        return hasDecorations;
    }

    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error so callers need no try block.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
