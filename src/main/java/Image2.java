/**
 * An image the toolkit can paint and read pixels from. LazyImage wraps an encoded (PNG) image,
 * RgbImage an ARGB pixel array, PaletteImage one palette index per pixel.
 */
public abstract class Image2 {
    /** Whether every pixel is fully opaque; 0 unknown, 1 yes, 2 no. */
    private byte opaque;

    public abstract int getWidth();

    public abstract int getHeight();

    /**
     * Draws the image with its top-left corner at (x, y) of the context (GraphicsContext.drawImage
     * calls this with the context's own target).
     */
    public abstract void paint(GraphicsContext ctx, Object target, int x, int y);

    /**
     * Copies the ARGB pixels of the region (x, y, w, h) into dst from offset on, w per row.
     */
    public abstract void getRGB(int[] dst, int offset, int x, int y, int w, int h);

    /**
     * All pixels as ARGB, row by row.
     */
    public int[] getRGBData() {
        int w = getWidth();
        int h = getHeight();
        int[] data = new int[w * h];
        getRGB(data, 0, 0, 0, w, h);
        return data;
    }

    /**
     * An ARGB image made from the pixel array, which it keeps (not a copy).
     */
    public static Image2 createImage(int[] argb, int width, int height) {
        return new RgbImage(argb, width, height);
    }

    /**
     * An image decoded from encoded (PNG) bytes.
     */
    public static Image2 createImage(byte[] data, int offset, int length) {
        byte[] copy = new byte[length];
        System.arraycopy(data, offset, copy, 0, length);
        return LazyImage.fromBytes(copy);
    }

    /**
     * Still images: none of the image kinds has frames.
     */
    public boolean isAnimated() {
        return false;
    }

    /**
     * Moves an animated image to its next frame; a still image stays as it is.
     */
    public void nextFrame() {
    }

    /**
     * Animation tick; true when the picture changed.
     */
    public boolean animate() {
        if (isAnimated()) {
            nextFrame();
            return true;
        }
        return false;
    }

    /**
     * Makes the pixels available before the first paint (decodes a lazy image).
     */
    public void ensureLoaded() {
    }

    /**
     * True when no pixel has any transparency; worked out once from the pixels.
     */
    public final boolean isOpaque() {
        if (opaque == 0) {
            int[] data = getRGBData();
            opaque = 1;
            for (int i = 0; i < data.length; i++) {
                if ((data[i] >>> 24) != 0xFF) {
                    opaque = 2;
                    break;
                }
            }
        }
        return opaque == 1;
    }

    /**
     * A copy turned clockwise by 90, 180 or 270 degrees; any other angle gives an unturned copy.
     */
    public final Image2 rotate(int degrees) {
        int w = getWidth();
        int h = getHeight();
        int[] src = getRGBData();
        int turns = ((degrees / 90) % 4 + 4) % 4;
        if (turns == 0 || degrees % 90 != 0) {
            int[] same = new int[src.length];
            System.arraycopy(src, 0, same, 0, src.length);
            return new RgbImage(same, w, h);
        }
        boolean swap = turns != 2;
        int nw = swap ? h : w;
        int nh = swap ? w : h;
        int[] dst = new int[src.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int nx;
                int ny;
                if (turns == 1) {
                    nx = h - 1 - y;
                    ny = x;
                } else if (turns == 2) {
                    nx = w - 1 - x;
                    ny = h - 1 - y;
                } else {
                    nx = y;
                    ny = w - 1 - x;
                }
                dst[ny * nw + nx] = src[y * w + x];
            }
        }
        return new RgbImage(dst, nw, nh);
    }

    /**
     * A copy resized to width by height (nearest pixel).
     */
    public final Image2 scale(int width, int height) {
        int w = getWidth();
        int h = getHeight();
        int[] src = getRGBData();
        int[] dst = new int[width * height];
        for (int y = 0; y < height; y++) {
            int sy = y * h / height;
            for (int x = 0; x < width; x++) {
                dst[y * width + x] = src[sy * w + x * w / width];
            }
        }
        return new RgbImage(dst, width, height);
    }
}
