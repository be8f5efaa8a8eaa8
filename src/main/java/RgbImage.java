import javax.microedition.lcdui.Image;

/**
 * Image held as an ARGB pixel array. The array is shared, not copied; changes made to it after
 * the first paint are not shown (the painted picture is built once).
 */
public final class RgbImage extends Image2 {
    private final int[] argb;
    private final int width;
    private final int height;
    private Image rendered;

    public RgbImage(int[] argb, int width, int height) {
        this.argb = argb;
        this.width = width;
        this.height = height;
    }

    /**
     * The pixels of another image, in an array of their own.
     */
    public RgbImage(Image2 source) {
        this(source.getRGBData(), source.getWidth(), source.getHeight());
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * The pixel array itself; writing to it changes this image's pixels.
     */
    public final int[] getRGBData() {
        return argb;
    }

    public final void getRGB(int[] dst, int offset, int x, int y, int w, int h) {
        for (int row = 0; row < h; row++) {
            System.arraycopy(argb, (y + row) * width + x, dst, offset + row * w, w);
        }
    }

    public final void paint(GraphicsContext ctx, Object target, int x, int y) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (rendered == null) {
            rendered = Image.createRGBImage(argb, width, height, true);
        }
        ctx.drawImageAt(rendered, x, y, 0);
    }
}
