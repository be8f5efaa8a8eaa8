/**
 * Both font arrays use the same slots: 0 small, 1 medium, 2 small-bold, 3 medium-bold. Indexes
 * outside 0 to 3 throw.
 */
public final class FontRegistry {
    // The system fonts.
    private static final TextMetrics[] SYSTEM_FONTS = {TextMetrics.create(64, 0, 8),
            TextMetrics.create(64, 0, 0), TextMetrics.create(64, 1, 8),
            TextMetrics.create(64, 1, 0)};

    // The custom fonts.
    private static final TextMetrics[] CUSTOM_FONTS = new TextMetrics[4];

    // Prevent this class from being instantiated.
    private FontRegistry() {

    }

    /**
     * Returns a system font.
     *
     * @param index The font index.
     * @return The font reference.
     */
    public static TextMetrics getSystemFont(int index) {
        // Return the font reference.
        return SYSTEM_FONTS[index];
    }

    /**
     * Returns a font.
     *
     * @param index The font index.
     * @return The font reference.
     */
    public static TextMetrics getFont(int index) {
        // Check the current platform.
        Platform platform = Platform.getInstance();
        int platformId = platform.getPlatformId();

        // Check if the platform uses the system fonts.
        if (platformId == 30) {
            // Return the font reference.
            return SYSTEM_FONTS[index];
        } else { // Return the font reference.
            // These are null until loadCustomFonts runs on a platform other than id 30.
            return CUSTOM_FONTS[index];
        }
    }

    /**
     * Returns a font.
     *
     * @param name The font name.
     * @return The font reference.
     */
    public static TextMetrics getFontByName(String name) {
        // Return the font reference.
        if ("system-small".equalsIgnoreCase(name)) {
            // Names are matched ignoring case. The "system-" names always return system fonts,
            // while the plain names depend on the platform. An unknown or null name returns null.
            return SYSTEM_FONTS[0];
        } else if ("system-small-bold".equalsIgnoreCase(name)) {
            return SYSTEM_FONTS[2];
        } else if ("system-medium".equalsIgnoreCase(name)) {
            return SYSTEM_FONTS[1];
        } else if ("system-medium-bold".equalsIgnoreCase(name)) {
            return SYSTEM_FONTS[3];
        } else if ("small".equalsIgnoreCase(name)) {
            return getFont(0);
        } else if ("small-bold".equalsIgnoreCase(name)) {
            return getFont(2);
        } else if ("medium".equalsIgnoreCase(name)) {
            return getFont(1);
        } else if ("medium-bold".equalsIgnoreCase(name)) {
            return getFont(3);
        } else {
            return null;
        }
    }

    /**
     * Initializes the custom fonts.
     *
     * @param container The style container.
     */
    public static void loadCustomFonts(ThemeFile container) {
        // Check if the platform uses custom fonts.
        Platform platform = Platform.getInstance();
        if (platform.getPlatformId() != 30) {
            CUSTOM_FONTS[0] = container.getStyle("small");
            CUSTOM_FONTS[1] = container.getStyle("medium");
            CUSTOM_FONTS[2] = container.getStyle("small-bold");
            CUSTOM_FONTS[3] = container.getStyle("medium-bold");
        }
    }
}
