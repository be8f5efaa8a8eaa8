/**
 * Procedural painter of one of the toolkit's stock frames and fills, chosen by kind: 2 list focus
 * frame, 6 avatar frame, 7 pressed header, 8 and 9 thin and thick message separators, 13 dialog
 * background, 18 focused menu row, 19 row or button, 20 selected row or button, 21 subtitle, 22
 * and 23 home-page buttons. The colour argument replaces the kind's main colour. The static
 * helpers draw small shapes in the current colour.
 */
public final class Icon implements ResultListener {
    private static final int GREEN = 0x37945F;
    private static final int DARK_GREEN = 0x2F7447;
    private static final int PALE_GREEN = 0xD7E9C6;
    private static final int LIGHT_GREEN = 0xF1FFD9;
    private static final int YELLOW = 0xF7C944;
    private static final int ORANGE = 0xFEAE31;
    private static final int WHITE = 0xFFFFFF;

    private final int kind;
    private final int color;
    /** Separator insets {top, bottom, left, right}, as Style orders its sides. */
    private int[] pattern = {0, 0, 0, 0};

    public Icon(int kind) {
        this(kind, defaultColor(kind));
    }

    public Icon(int kind, int color) {
        this.kind = kind;
        this.color = color;
    }

    private static int defaultColor(int kind) {
        switch (kind) {
            case 2:
            case 22:
                return GREEN;
            case 6:
            case 7:
            case 8:
                return PALE_GREEN;
            case 9:
                return GREEN;
            case 13:
            case 19:
                return WHITE;
            case 21:
                return LIGHT_GREEN;
            default:
                return YELLOW;
        }
    }

    /**
     * Sets the separator insets of kinds 8 and 9: top, bottom, left, right.
     */
    public final void setPattern(int[] pattern) {
        this.pattern = pattern;
    }

    /**
     * Width of the frame this painter draws around an area.
     */
    public final int getFrameWidth() {
        switch (kind) {
            case 2:
            case 6:
            case 13:
            case 19:
                return 1;
            default:
                return 0;
        }
    }

    public final void onResult(GraphicsContext g, Bounds area) {
        int x = area.getLeft();
        int y = area.getTop();
        int w = area.getSize().getWidth();
        int h = area.getSize().getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        int saved = g.getColor();
        switch (kind) {
            case 2:
            case 6:
                g.setColor(color);
                drawFrame(g, x, y, w, h);
                break;
            case 8:
            case 9: {
                int thickness = kind == 9 ? 2 : 1;
                g.setColor(color);
                g.fillRect(x + pattern[2], y + pattern[0], w - pattern[2] - pattern[3], thickness);
                break;
            }
            case 7:
            case 21:
                g.setColor(color);
                g.fillRect(x, y, w, h);
                break;
            case 13:
            case 19:
                g.setColor(color);
                g.fillRect(x + 1, y + 1, w - 2, h - 2);
                g.setColor(kind == 13 ? GREEN : PALE_GREEN);
                drawFrame(g, x, y, w, h);
                break;
            case 22:
                g.fillGradient(color, DARK_GREEN, x, y, w, h, false);
                break;
            default:
                g.fillGradient(color, ORANGE, x, y, w, h, false);
                break;
        }
        g.setColor(saved);
    }

    public final void draw(GraphicsContext g, Bounds area) {
        onResult(g, area);
    }

    /**
     * A one-pixel frame whose corner pixels are left out, so it looks rounded.
     */
    public static void drawFrame(GraphicsContext g, int x, int y, int w, int h) {
        g.fillRect(x + 1, y, w - 2, 1);
        g.fillRect(x + 1, y + h - 1, w - 2, 1);
        g.fillRect(x, y + 1, 1, h - 2);
        g.fillRect(x + w - 1, y + 1, 1, h - 2);
    }

    /**
     * A one-pixel rectangle outline.
     */
    public static void drawRect(GraphicsContext g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, 1);
        g.fillRect(x, y + h - 1, w, 1);
        g.fillRect(x, y + 1, 1, h - 2);
        g.fillRect(x + w - 1, y + 1, 1, h - 2);
    }

    /**
     * One pixel.
     */
    public static void drawPoint(GraphicsContext g, int x, int y) {
        g.fillRect(x, y, 1, 1);
    }

    /**
     * One pixel that rounds off an image corner.
     */
    public static void drawMarker(GraphicsContext g, int x, int y) {
        g.fillRect(x, y, 1, 1);
    }

    /**
     * One pixel joining two frame edges at a corner.
     */
    public static void drawCorner(GraphicsContext g, int x, int y) {
        g.fillRect(x, y, 1, 1);
    }

    /**
     * Draws a pixel pattern: rows of RGB colours, -1 leaves a pixel untouched.
     */
    public static void drawPattern(GraphicsContext g, int x, int y, int[][] pattern) {
        int saved = g.getColor();
        for (int row = 0; row < pattern.length; row++) {
            for (int col = 0; col < pattern[row].length; col++) {
                if (pattern[row][col] != -1) {
                    g.setColor(pattern[row][col]);
                    g.fillRect(x + col, y + row, 1, 1);
                }
            }
        }
        g.setColor(saved);
    }
}
