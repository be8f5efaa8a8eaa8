/*
 * Wraps a font handle from the platform font engine, and every measurement passes that handle to
 * the engine. Bitmap fonts are built as GlyphFont by register and stored in a static table under
 * an id, from which lookup reads them; create makes a new system font each call and does not store
 * it. getInstance returns a shared instance with a null handle, and getDefaultFont makes one
 * system font on first use and then reuses it. Two instances are equal when they have the same
 * class, ascent, descent and leading.
 */
import java.util.Hashtable;

/**
 * Engine-dependent font metrics. Instance can represent either opaque system font or texture-based
 * bitmap font.
 */
public class TextMetrics {

    /**
     * Its handle is null, so its measurements pass null to the engine.
     */
    private static TextMetrics EMPTY = new TextMetrics();

    /**
     * Filled only by register; registering an id again replaces the earlier font.
     */
    private static Hashtable cache = new Hashtable();

    private static boolean enabled = true;

    private Object handle;

    /**
     * Leaves the handle null.
     */
    TextMetrics(byte value) {
    }

    /**
     * Constructor.
     */
    private TextMetrics() {
        handle = null;
    }

    /**
     * Constructor.
     */
    private TextMetrics(int face, int style, int size) {
        // Every call asks the engine for a new font.
        this.handle = Platform.getInstance().getFontEngine().createFont(face, style, size);
    }

    public static TextMetrics lookup(String key) {
        return (TextMetrics) cache.get(key);
    }

    public void setStyle(byte style) {
    }

    public static TextMetrics register(String id, Image2 glyphImage, int[] charOffsets, int[] charAdvances,
            String charset) {
        GlyphFont font = new GlyphFont(glyphImage, charOffsets, charAdvances, charset);
        cache.put(id, font);
        return font;
    }

    public static TextMetrics create(int face, int style, int size) {
        return new TextMetrics(face, style, size);
    }

    public int charsWidth(char[] data, int offset, int length) {
        return Platform.getInstance().getFontEngine().charsWidth(handle, data, offset, length);
    } 

    public int prefixWidth(String string, int ws_prefix_length) {
        // Measures only the first ws_prefix_length characters; the count must lie between 0 and
        // the string length or substring throws StringIndexOutOfBoundsException.
        String prefix = string.substring(0, ws_prefix_length);
        return Platform.getInstance().getFontEngine().stringWidth(handle, prefix);
    } 

    public int stringWidth(String string) {
        // Null and empty strings give 0 without calling the engine.
        return string == null || string.length() == 0 ? 0 : Platform.getInstance().getFontEngine().stringWidth(handle, string);
    }

    public int charWidth(char c) {
        return Platform.getInstance().getFontEngine().charWidth(handle, c);
    }

    public int getHeight() {
        return Platform.getInstance().getFontEngine().getHeight(handle);
    }

    public static TextMetrics getInstance() {
        return EMPTY;
    }

    private static TextMetrics defaultFont;

    /**
     * The plain medium system font, made on first use.
     */
    public static TextMetrics getDefaultFont() {
        if (defaultFont == null) {
            // Created on the first call with face, style and size all 0; later calls return the
            // same instance.
            defaultFont = create(0, 0, 0);
        }
        return defaultFont;
    }

    void drawChars(GraphicsContext g, char[] data, int offset, int length, int x, int y) {
    }

    public int getAscent() {
        return Platform.getInstance().getFontEngine().getAscent(handle);
    }

    public int getDescent() {
        return Platform.getInstance().getFontEngine().getDescent(handle);
    }

    public int getLeading() {
        return Platform.getInstance().getFontEngine().getLeading(handle);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public final Object getHandle() {
        return handle;
    }

    public boolean equals(Object obj) {
        // Instances of different classes never match; within one class, fonts with different
        // handles match when their ascent, descent and leading agree.
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        TextMetrics fontObj = (TextMetrics) obj;
        return fontObj.getAscent() == this.getAscent() && fontObj.getDescent() == this.getDescent()
                && fontObj.getLeading() == this.getLeading();
    }

}
