/**
 * Fonts the screens use by role.
 */
public final class FontConfig {
    /**
     * Plain body text: the theme's medium font, or the system medium font when the theme has none.
     */
    public static final TextMetrics DEFAULT = FontRegistry.getFont(1) != null ? FontRegistry.getFont(1) : FontRegistry.getSystemFont(1);

    private FontConfig() {
    }
}
