/**
 * How WrappedText shows one appended segment: its styles (the second is used while the text is
 * focused), whether emoticon codes become images (emoticonMode; 2 and 3 also parse <f:...>
 * sections), whether long lines wrap, and the display hints the callers attach to it.
 */
public final class Options {
    public Style[] styles = new Style[2];
    public byte emoticonMode;
    public boolean wrap = true;
    public int[] colors = new int[2];
    public int kind;
    public boolean selectable = true;
    public boolean enabled = true;
    public int mode;

    /**
     * Options that only set the emoticon mode.
     */
    public static Options forEmoticonMode(byte emoticonMode) {
        Options options = new Options();
        options.emoticonMode = emoticonMode;
        return options;
    }

    /**
     * A copy with its own arrays, so changing the copy's styles leaves this one alone.
     */
    public final Options copy() {
        Options o = new Options();
        o.styles = new Style[styles.length];
        System.arraycopy(styles, 0, o.styles, 0, styles.length);
        o.emoticonMode = emoticonMode;
        o.wrap = wrap;
        o.colors = new int[colors.length];
        System.arraycopy(colors, 0, o.colors, 0, colors.length);
        o.kind = kind;
        o.selectable = selectable;
        o.enabled = enabled;
        o.mode = mode;
        return o;
    }
}
