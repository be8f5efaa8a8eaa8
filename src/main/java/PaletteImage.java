/**
 * Image stored as one palette index per pixel with an ARGB palette (the theme's 0xF3 images).
 */
public final class PaletteImage extends Image2 {
    private final int width;
    private final int height;
    private final int[] palette;
    private final byte[] indices;
    private RgbImage expanded;

    public PaletteImage(short width, short height, int[] palette, byte[] indices) {
        this.width = width;
        this.height = height;
        this.palette = palette;
        this.indices = indices;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * The pixels looked up in the palette, built on first use.
     */
    private RgbImage expand() {
        if (expanded == null) {
            int[] argb = new int[width * height];
            for (int i = 0; i < argb.length; i++) {
                argb[i] = palette[indices[i] & 0xFF];
            }
            expanded = new RgbImage(argb, width, height);
        }
        return expanded;
    }

    public final void getRGB(int[] dst, int offset, int x, int y, int w, int h) {
        expand().getRGB(dst, offset, x, y, w, h);
    }

    public final void paint(GraphicsContext ctx, Object target, int x, int y) {
        expand().paint(ctx, target, x, y);
    }
}
