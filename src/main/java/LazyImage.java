import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Image kept as its encoded (PNG) bytes and decoded into an lcdui Image on first use.
 */
public final class LazyImage extends Image2 {
    private byte[] data;
    private Image image;

    private LazyImage(byte[] data) {
        this.data = data;
    }

    public static LazyImage fromBytes(byte[] data) {
        return new LazyImage(data);
    }

    /**
     * Reads a class-path resource, e.g. "/splash.png"; a missing resource throws IOException.
     */
    public static LazyImage loadResource(String path) throws IOException {
        InputStream in = LazyImage.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path + " not found");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new LazyImage(out.toByteArray());
        } finally {
            in.close();
        }
    }

    /**
     * Decodes the bytes if that has not happened yet; the bytes are then dropped.
     */
    public final LazyImage resolve() {
        if (image == null) {
            image = Image.createImage(data, 0, data.length);
            data = null;
        }
        return this;
    }

    /**
     * The decoded lcdui Image.
     */
    public final Image getImage() {
        return resolve().image;
    }

    public final void ensureLoaded() {
        resolve();
    }

    public final int getWidth() {
        return getImage().getWidth();
    }

    public final int getHeight() {
        return getImage().getHeight();
    }

    public final void getRGB(int[] dst, int offset, int x, int y, int w, int h) {
        getImage().getRGB(dst, offset, w, x, y, w, h);
    }

    public final void paint(GraphicsContext ctx, Object target, int x, int y) {
        ctx.drawImageAt(getImage(), x, y, 0);
    }
}
