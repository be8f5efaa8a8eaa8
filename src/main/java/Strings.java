/*
 * Keeps two tables that map a style id to a Style, one for the normal state and one for the
 * focused state, and a set of public static styles, fonts and colours; build fills all of them.
 * The static initializer runs build without a theme, so system fonts serve until load runs build
 * again with the theme. Each build replaces both tables and every public field with new objects,
 * so lookups after load return the new styles while objects handed out earlier stay as they were.
 * getComponentStyle and getComponentSelectedStyle fall back to the "Component" entry for ids that
 * are not registered. The pointer-mode flag is separate state that only its setter changes.
 */
import java.util.Hashtable;

/**
 * The styles of the application: the registry of named styles that components take by their
 * style id (setUIID and its aliases), and the style constants the screens use directly. Built-in
 * values with system fonts are ready from the start (the splash screen needs them); load rebuilds
 * everything with the theme's fonts.
 */
public final class Strings {
    /**
     * Colours are 0xRRGGBB values without an alpha byte and are passed as they are to setFgColor
     * and setBgColor.
     */
    private static final int BLACK = 0x000000;
    private static final int WHITE = 0xFFFFFF;
    private static final int GREY = 0x808080;
    private static final int GREEN = 0x37945F;
    private static final int DARK_GREEN = 0x2F7447;
    private static final int LIGHT_GREEN = 0xF1FFD9;
    private static final int ORANGE = 0xCF7015;
    private static final int RED = 0xC0392B;

    /** Style id to the normal style. */
    private static Hashtable normalStyles = new Hashtable();
    /** Style id to the style shown while focused. */
    private static Hashtable selectedStyles = new Hashtable();
    /**
     * Starts false; only setPointerMode changes it.
     */
    private static boolean pointerMode;

    public static Style baseStyle;
    public static Style style;
    public static Style textStyle;
    public static Style actionListStyle;
    public static Style menuBarStyle;
    public static Style menuBarSelectedStyle;
    public static Style menuBarPressedStyle;
    public static Style leftButtonStyle;
    public static Style leftButtonSelectedStyle;
    public static Style leftButtonPressedStyle;
    public static Style leftButtonAltStyle;
    public static Style leftButtonAltSelectedStyle;
    public static Style leftButtonAltPressedStyle;
    public static Style rightButtonStyle;
    public static Style rightButtonSelectedStyle;
    public static Style rightButtonPressedStyle;
    public static Style rightButtonAltStyle;
    public static Style rightButtonAltSelectedStyle;
    public static Style rightButtonAltPressedStyle;
    public static Style thirdButtonStyle;
    public static Style thirdButtonSelectedStyle;
    public static Style thirdButtonPressedStyle;
    public static Style fieldItemStyle;
    public static Style fieldItemFocusedStyle;
    public static Style fieldItemDisabledStyle;
    public static Style leftFieldStyle;
    public static Style leftFieldFocusedStyle;
    public static Style rightFieldStyle;
    public static Style rightFieldFocusedStyle;
    public static Style statusPaneStyle;
    public static Style statusPaneFocusedStyle;
    public static Style statusPaneDisabledStyle;
    public static Style statusKeyStyle;
    public static Style statusKeyFocusedStyle;
    public static Style statusKeyDisabledStyle;
    public static Style pageContentStyle;
    /** Style of progress bars; null until load, so the splash uses the "ProgressBar" style. */
    public static Style progressBarStyle;
    public static Style linkStyle;
    public static Style linkFocusedStyle;
    public static Style linkPressedStyle;
    public static Style buttonBarStyle;
    public static Style buttonBarFocusedStyle;
    public static Style buttonBarPressedStyle;
    public static Style editorStyle;
    public static Style editorFocusedStyle;
    public static Style editorPressedStyle;
    public static Style gridStyle;
    public static Style loadingStyle;

    public static Style DIALOG;
    public static Style DIALOG_TEXT_PRIMARY;
    public static Style DIALOG_TEXT_SECONDARY;
    public static Style DIALOG_TEXT_TERTIARY;
    public static Style PAGE_TITLE;
    public static Style PAGE_TITLE_FOCUSED;
    public static Style PAGE_TITLE_PRESSED;
    public static Style PRESENTS_CONTAINER;
    public static Style PRESENTS_CONTAINER_FOCUSED;
    public static Style PRESENTS_CONTAINER_PRESSED;
    public static Style PRESENT_ITEM;
    public static Style PRESENT_ITEM_FOCUSED;
    public static Style PRESENT_ITEM_PRESSED;
    public static Style AVATAR;
    public static Style AVATAR_FOCUSED;
    public static Style AVATAR_PRESSED;
    public static Style ONLINE_INDICATOR;
    public static Style ONLINE_INDICATOR_FOCUSED;
    public static Style ONLINE_INDICATOR_PRESSED;
    public static Style PROFILE_HEADER;
    public static Style PROFILE_NAME;
    public static Style PROFILE_DETAILS;
    public static Style PROFILE_TEXT;
    public static Style LABEL;
    public static Style POSITIVE;
    public static Style NEGATIVE;
    public static Style PREFIX_LABEL_NORMAL;
    public static Style PREFIX_LABEL_FOCUSED;
    public static Style PREFIX_LABEL_SELECTED;
    public static Style PHONE_INPUT_NORMAL;
    public static Style PHONE_INPUT_FOCUSED;
    public static Style PHONE_INPUT_SELECTED;
    public static Style PHONE_INPUT_DISABLED;
    public static Style SECTION_HEADER;
    public static Style SLIDER_ARROW;
    public static Style LINE_ITEM_NORMAL;
    public static Style LINE_ITEM_FOCUSED;
    public static Style LINE_ITEM_PRESSED;

    public static TextMetrics HINT_FONT;
    public static TextMetrics LABEL_FONT;
    public static TextMetrics LABEL_FOCUS_FONT;
    public static TextMetrics PAGE_TITLE_FONT;
    public static TextMetrics PROFILE_TEXT_FONT;
    public static ResultListener PAGE_TITLE_BACKGROUND;

    public static int NAME_DEFAULT;
    public static int NAME_MUTED;
    public static int NAME_MUTED_FEMALE;
    public static int LABEL_COLOR;
    public static int PAGE_TITLE_COLOR;
    public static int HIGHLIGHT_COLOR;
    /** Colours of the header and footer gradients of the smiley picker. */
    public static Integer gradientStart;
    public static Integer gradientEnd;

    static {
        // Built with no theme, so every font comes from FontRegistry and the tables can be used
        // before load.
        build(null);
        // build also sets progressBarStyle. Clearing it afterwards makes null mean that no theme
        // has been loaded, until build runs again from load.
        progressBarStyle = null;
    }

    private Strings() {
    }

    /**
     * Rebuilds every style with the theme's fonts (system fonts where the theme has none, or on
     * platforms that always use system fonts).
     */
    public static void load(AppCore app, ThemeFile theme) {
        // app is not used; the tables and all the public fields are built anew from the theme.
        build(theme);
    }

    /**
     * The normal style registered for the style id; an unknown or null id gives the base style.
     * The returned object is shared: components copy it.
     */
    public static Style getComponentStyle(String id) {
        // A null id skips the table, since Hashtable.get throws on a null key. A null id and an
        // unregistered id both give the "Component" entry.
        Style s = id == null ? null : (Style) normalStyles.get(id);
        return s != null ? s : (Style) normalStyles.get("Component");
    }

    /**
     * The focused style registered for the style id; without one, the normal style.
     */
    public static Style getComponentSelectedStyle(String id) {
        // Fallback order: focused entry, then normal entry, then "Component". "Label" has its own
        // focused entry, while an unknown id ends at "Component", whose two entries are one
        // object.
        Style s = id == null ? null : (Style) selectedStyles.get(id);
        return s != null ? s : getComponentStyle(id);
    }

    /**
     * A boolean theme constant (null when the key has no value).
     */
    public static Boolean getThemeBoolean(String key) {
        // Boxes whatever AppCore.getBoolean returns for the key.
        return new Boolean(AppCore.getInstance().getBoolean(key));
    }

    /**
     * Set on any touch, cleared by any key press: whether the user is working with the pointer.
     */
    public static void setPointerMode(boolean on) {
        pointerMode = on;
    }

    public static boolean isPointerMode() {
        return pointerMode;
    }

    // === Building ===========================================================

    /**
     * Font by index: 0 small, 1 medium, 2 small bold, 3 medium bold.
     */
    private static TextMetrics font(ThemeFile theme, int index) {
        // The theme is asked only when one is given and the platform id is not 30; in every other
        // case system fonts are used.
        if (theme != null && Platform.getInstance().getPlatformId() != 30) {
            // Theme style names by index, so the index must lie in 0..3; index 2, for example,
            // asks the theme for "small-bold".
            String[] names = {"small", "medium", "small-bold", "medium-bold"};
            TextMetrics f = theme.getStyle(names[index]);
            if (f != null) {
                return f;
            }
        }
        // Also reached when the theme has no font under that name.
        return FontRegistry.getSystemFont(index);
    }

    /**
     * A style with the font, text colour, background (transparent when bg is negative) and the
     * same padding on every side; margins are 0.
     */
    private static Style make(TextMetrics font, int fg, int bg, int padding) {
        Style s = new Style();
        s.setFont(font);
        s.setFgColor(fg);
        // A negative bg means transparent: background transparency is set to 0 and no colour is
        // set, so the Style keeps its default background colour.
        if (bg < 0) {
            s.setBgTransparency((byte) 0);
        } else {
            s.setBgColor(bg);
        }
        // The same padding on all four sides. A style that needs other padding changes it after
        // make, as the scroll style does.
        s.setPadding(padding, padding, padding, padding);
        s.setMargin(0, 0, 0, 0);
        return s;
    }

    /**
     * Sets the painter as the style's border and returns the same object, so it can wrap a make
     * call.
     */
    private static Style painted(Style s, ResultListener painter) {
        s.setBorder(painter);
        return s;
    }

    private static void register(String id, Style normal, Style selected) {
        // Registering the same id again replaces both of its entries.
        normalStyles.put(id, normal);
        selectedStyles.put(id, selected);
    }

    private static void build(ThemeFile theme) {
        // The four fonts are fetched once here and shared by every style of this build.
        TextMetrics small = font(theme, 0);
        TextMetrics medium = font(theme, 1);
        TextMetrics smallBold = font(theme, 2);
        TextMetrics mediumBold = font(theme, 3);
        // Fresh tables replace the old ones before they are filled, so entries from an earlier
        // build are dropped, not merged.
        Hashtable normal = new Hashtable();
        Hashtable selected = new Hashtable();
        normalStyles = normal;
        selectedStyles = selected;

        // One object fills both slots. It is the fallback for unknown ids, and a focused lookup of
        // "Component" returns the normal style itself.
        Style plain = make(medium, BLACK, -1, 2);
        register("Component", plain, plain);
        // Other ids get two separate make calls, so changing a normal style leaves its focused
        // style alone.
        register("Label", make(medium, BLACK, -1, 2), make(medium, BLACK, -1, 2));
        register("Title", make(mediumBold, WHITE, DARK_GREEN, 2), make(mediumBold, WHITE, DARK_GREEN, 2));
        register("Container", make(medium, BLACK, -1, 0), make(medium, BLACK, -1, 0));
        register("ContentPane", make(medium, BLACK, -1, 0), make(medium, BLACK, -1, 0));
        register("Form", make(medium, BLACK, LIGHT_GREEN, 0), make(medium, BLACK, LIGHT_GREEN, 0));
        register("StatusHeader", make(small, WHITE, DARK_GREEN, 0), make(small, WHITE, DARK_GREEN, 0));
        // Normal and focused differ only in the painter passed to painted; what each Icon number
        // draws is decided in Icon.
        register("Button", painted(make(medium, BLACK, -1, 3), new Icon(19)), painted(make(medium, BLACK, -1, 3), new Icon(20)));
        // CheckBox and RadioButton have no painter in the normal state; only the focused state is
        // painted.
        register("CheckBox", make(medium, BLACK, -1, 3), painted(make(medium, BLACK, -1, 3), new Icon(20)));
        register("RadioButton", make(medium, BLACK, -1, 3), painted(make(medium, BLACK, -1, 3), new Icon(20)));
        register("ToggleButton", painted(make(medium, BLACK, -1, 3), new Icon(19)), painted(make(medium, BLACK, -1, 3), new Icon(20)));
        register("TextArea", painted(make(medium, BLACK, WHITE, 3), new Icon(19)), painted(make(medium, BLACK, WHITE, 3), new Icon(13)));
        register("TextComponent", make(medium, BLACK, -1, 2), make(medium, BLACK, -1, 2));
        register("DialogTextComponent", make(medium, BLACK, -1, 2), make(medium, BLACK, -1, 2));
        register("ComboBox", painted(make(medium, BLACK, WHITE, 3), new Icon(19)), painted(make(medium, BLACK, WHITE, 3), new Icon(13)));
        register("ProgressBar", make(small, BLACK, -1, 1), make(small, BLACK, -1, 1));
        // One scroll style object fills four slots. After make, its padding is changed to 0, 0, 1,
        // 1 in setPadding's argument order, unlike the single padding that make sets.
        Style scroll = make(small, GREEN, -1, 0);
        scroll.setPadding(0, 0, 1, 1);
        register("Scroll", scroll, scroll);
        register("HorizontalScroll", scroll, scroll);
        // Foreground and background are both GREEN, so a thumb shows as a solid bar.
        register("ScrollThumb", make(small, GREEN, GREEN, 0), make(small, GREEN, GREEN, 0));
        register("HorizontalScrollThumb", make(small, GREEN, GREEN, 0), make(small, GREEN, GREEN, 0));
        register("MenuBar", make(mediumBold, WHITE, DARK_GREEN, 0), make(mediumBold, WHITE, DARK_GREEN, 0));
        register("ContainerList", make(medium, BLACK, -1, 0), make(medium, BLACK, -1, 0));
        register("Tabs", make(medium, BLACK, -1, 0), make(medium, BLACK, -1, 0));
        register("Tab", make(small, BLACK, -1, 3), painted(make(small, BLACK, -1, 3), new Icon(20)));
        register("TabsContainer", make(medium, BLACK, -1, 0), make(medium, BLACK, -1, 0));
        register("TabbedPane", make(medium, BLACK, -1, 0), make(medium, BLACK, -1, 0));
        // Link styles are underlined, dark green when normal and orange when focused.
        register("Link", underlined(make(medium, DARK_GREEN, -1, 2)), underlined(make(medium, ORANGE, -1, 2)));
        register("Text", make(medium, BLACK, -1, 2), make(medium, BLACK, -1, 2));
        register("Dialog", painted(make(medium, BLACK, -1, 4), new Icon(13)), painted(make(medium, BLACK, -1, 4), new Icon(13)));
        // This object is used only in the normal slot; the focused slot gets its own copy with a
        // painter.
        Style slider = make(small, BLACK, WHITE, 1);
        register("Slider", slider, painted(make(small, BLACK, WHITE, 1), new Icon(20)));
        register("SliderFull", make(small, BLACK, GREEN, 1), make(small, BLACK, GREEN, 1));

        // Each public field gets its own object, not the registered one, so changing style does
        // not change what getComponentStyle("Component") returns.
        baseStyle = make(medium, BLACK, -1, 2);
        style = make(medium, BLACK, -1, 2);
        textStyle = make(medium, BLACK, -1, 2);
        actionListStyle = make(medium, BLACK, WHITE, 2);
        menuBarStyle = make(mediumBold, WHITE, DARK_GREEN, 0);
        menuBarSelectedStyle = make(mediumBold, WHITE, DARK_GREEN, 0);
        menuBarPressedStyle = make(mediumBold, WHITE, GREEN, 0);
        leftButtonStyle = make(mediumBold, WHITE, -1, 2);
        leftButtonSelectedStyle = make(mediumBold, WHITE, -1, 2);
        leftButtonPressedStyle = make(mediumBold, WHITE, GREEN, 2);
        leftButtonAltStyle = painted(make(mediumBold, BLACK, -1, 2), new Icon(20));
        leftButtonAltSelectedStyle = painted(make(mediumBold, BLACK, -1, 2), new Icon(20));
        leftButtonAltPressedStyle = make(mediumBold, WHITE, GREEN, 2);
        rightButtonStyle = make(mediumBold, WHITE, -1, 2);
        rightButtonSelectedStyle = make(mediumBold, WHITE, -1, 2);
        rightButtonPressedStyle = make(mediumBold, WHITE, GREEN, 2);
        rightButtonAltStyle = painted(make(mediumBold, BLACK, -1, 2), new Icon(20));
        rightButtonAltSelectedStyle = painted(make(mediumBold, BLACK, -1, 2), new Icon(20));
        rightButtonAltPressedStyle = make(mediumBold, WHITE, GREEN, 2);
        thirdButtonStyle = make(mediumBold, WHITE, -1, 2);
        thirdButtonSelectedStyle = make(mediumBold, WHITE, -1, 2);
        thirdButtonPressedStyle = make(mediumBold, WHITE, GREEN, 2);
        fieldItemStyle = make(medium, BLACK, -1, 2);
        fieldItemFocusedStyle = painted(make(medium, BLACK, -1, 2), new Icon(20));
        fieldItemDisabledStyle = make(medium, GREY, -1, 2);
        leftFieldStyle = make(small, GREY, -1, 2);
        leftFieldFocusedStyle = make(small, BLACK, -1, 2);
        rightFieldStyle = make(medium, BLACK, -1, 2);
        rightFieldFocusedStyle = make(medium, BLACK, -1, 2);
        statusPaneStyle = make(small, BLACK, WHITE, 2);
        statusPaneFocusedStyle = make(small, BLACK, WHITE, 2);
        statusPaneDisabledStyle = make(small, GREY, WHITE, 2);
        statusKeyStyle = make(smallBold, BLACK, -1, 2);
        statusKeyFocusedStyle = make(smallBold, BLACK, -1, 2);
        statusKeyDisabledStyle = make(smallBold, GREY, -1, 2);
        pageContentStyle = make(medium, BLACK, -1, 0);
        // This field gets its value here; the static initializer clears it again after its own
        // build.
        progressBarStyle = make(small, BLACK, -1, 1);
        linkStyle = underlined(make(medium, DARK_GREEN, -1, 2));
        linkFocusedStyle = underlined(make(medium, ORANGE, -1, 2));
        linkPressedStyle = underlined(make(medium, ORANGE, -1, 2));
        buttonBarStyle = make(medium, BLACK, -1, 2);
        buttonBarFocusedStyle = make(medium, BLACK, -1, 2);
        buttonBarPressedStyle = make(medium, BLACK, -1, 2);
        editorStyle = painted(make(medium, BLACK, WHITE, 3), new Icon(19));
        editorFocusedStyle = painted(make(medium, BLACK, WHITE, 3), new Icon(13));
        editorPressedStyle = painted(make(medium, BLACK, WHITE, 3), new Icon(13));
        gridStyle = make(medium, BLACK, -1, 2);
        loadingStyle = make(small, GREY, -1, 4);

        // Many of these variants are built the same way, but each is a separate object, so one can
        // be changed without affecting the others.
        DIALOG = make(medium, BLACK, -1, 4);
        DIALOG_TEXT_PRIMARY = make(medium, BLACK, -1, 2);
        DIALOG_TEXT_SECONDARY = make(medium, BLACK, -1, 2);
        DIALOG_TEXT_TERTIARY = make(medium, GREY, -1, 2);
        PAGE_TITLE = make(mediumBold, WHITE, GREEN, 2);
        PAGE_TITLE_FOCUSED = make(mediumBold, WHITE, DARK_GREEN, 2);
        PAGE_TITLE_PRESSED = make(mediumBold, WHITE, DARK_GREEN, 2);
        PRESENTS_CONTAINER = make(medium, BLACK, -1, 2);
        PRESENTS_CONTAINER_FOCUSED = painted(make(medium, BLACK, -1, 2), new Icon(20));
        PRESENTS_CONTAINER_PRESSED = painted(make(medium, BLACK, -1, 2), new Icon(18));
        PRESENT_ITEM = make(small, BLACK, -1, 1);
        PRESENT_ITEM_FOCUSED = painted(make(small, BLACK, -1, 1), new Icon(20));
        PRESENT_ITEM_PRESSED = painted(make(small, BLACK, -1, 1), new Icon(18));
        AVATAR = make(medium, BLACK, -1, 2);
        AVATAR_FOCUSED = make(medium, BLACK, -1, 2);
        AVATAR_PRESSED = make(medium, BLACK, -1, 2);
        ONLINE_INDICATOR = make(small, BLACK, -1, 1);
        ONLINE_INDICATOR_FOCUSED = make(small, BLACK, -1, 1);
        ONLINE_INDICATOR_PRESSED = make(small, BLACK, -1, 1);
        PROFILE_HEADER = make(medium, BLACK, -1, 2);
        PROFILE_NAME = make(mediumBold, BLACK, -1, 2);
        PROFILE_DETAILS = make(small, GREY, -1, 2);
        PROFILE_TEXT = make(medium, BLACK, -1, 2);
        LABEL = make(small, GREY, -1, 2);
        POSITIVE = make(smallBold, GREEN, -1, 2);
        NEGATIVE = make(smallBold, RED, -1, 2);
        PREFIX_LABEL_NORMAL = make(medium, BLACK, -1, 2);
        PREFIX_LABEL_FOCUSED = make(medium, BLACK, -1, 2);
        PREFIX_LABEL_SELECTED = make(medium, BLACK, -1, 2);
        // The phone field's digits turn white once a prefix is picked (WelcomeScreen.applyHighlight).
        PHONE_INPUT_NORMAL = painted(make(medium, BLACK, WHITE, 3), new Icon(19, DARK_GREEN));
        PHONE_INPUT_FOCUSED = painted(make(medium, BLACK, WHITE, 3), new Icon(13, DARK_GREEN));
        PHONE_INPUT_SELECTED = painted(make(medium, BLACK, WHITE, 3), new Icon(13, DARK_GREEN));
        // The disabled phone input has grey text and no painter, unlike its three other states.
        PHONE_INPUT_DISABLED = make(medium, GREY, WHITE, 3);
        SECTION_HEADER = make(smallBold, WHITE, GREEN, 2);
        SLIDER_ARROW = make(mediumBold, DARK_GREEN, -1, 1);
        LINE_ITEM_NORMAL = make(medium, BLACK, -1, 3);
        LINE_ITEM_FOCUSED = painted(make(medium, BLACK, -1, 3), new Icon(20));
        LINE_ITEM_PRESSED = painted(make(medium, BLACK, -1, 3), new Icon(18));

        // These fonts are the same objects as the ones set inside the styles above.
        HINT_FONT = small;
        LABEL_FONT = small;
        LABEL_FOCUS_FONT = smallBold;
        PAGE_TITLE_FONT = mediumBold;
        PROFILE_TEXT_FONT = medium;
        // An Icon kept as a painter on its own, not set as the border of any style.
        PAGE_TITLE_BACKGROUND = new Icon(22);
        // Colour ints in the same 0xRRGGBB form as the constants above.
        NAME_DEFAULT = DARK_GREEN;
        NAME_MUTED = GREY;
        NAME_MUTED_FEMALE = GREY;
        LABEL_COLOR = GREY;
        PAGE_TITLE_COLOR = WHITE;
        HIGHLIGHT_COLOR = ORANGE;
        // Boxed because the fields are Integer; each build creates new Integer objects.
        gradientStart = new Integer(GREEN);
        gradientEnd = new Integer(DARK_GREEN);
    }

    /**
     * Turns underline on in place and returns the same style, in the same way as painted.
     */
    private static Style underlined(Style s) {
        s.setUnderline(true);
        return s;
    }
}
