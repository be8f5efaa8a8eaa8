import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The drawing backend behind GraphicsContext: every call takes the lcdui Graphics it draws on as
 * its first argument. The names follow GraphicsContext's and the lcdui Graphics calls they make;
 * fillGradient fills a gradient.
 * getMonitor() is the shared object the canvases wait on while a native text box is up.
 */
public abstract class Lock {
	private static final Object monitor = new Object();

	public static Object getMonitor() {
		return monitor;
	}

	public final int getClipX(final Object target) {
		return ((Graphics) target).getClipX();
	}

	public final int getClipY(final Object target) {
		return ((Graphics) target).getClipY();
	}

	public final int getClipWidth(final Object target) {
		return ((Graphics) target).getClipWidth();
	}

	public final int getClipHeight(final Object target) {
		return ((Graphics) target).getClipHeight();
	}

	/**
	 * Narrows the clip to its intersection with the rectangle.
	 */
	public final void clipRect(final Object target, final int x, final int y, final int w, final int h) {
		((Graphics) target).clipRect(x, y, w, h);
	}

	/**
	 * Sets the clip to the rectangle.
	 */
	public final void setClip(final Object target, final int x, final int y, final int w, final int h) {
		((Graphics) target).setClip(x, y, w, h);
	}

	public final void fillRect(final Object target, final int x, final int y, final int w, final int h) {
		((Graphics) target).fillRect(x, y, w, h);
	}

	public final void drawLine(final Object target, final int x1, final int y1, final int x2, final int y2) {
		((Graphics) target).drawLine(x1, y1, x2, y2);
	}

	public final void drawOval(final Object target, final int x, final int y, final int w, final int h) {
		((Graphics) target).drawArc(x, y, w, h, 0, 360);
	}

	/**
	 * A rectangle outline.
	 */
	public final void drawRect(final Object target, final int x, final int y, final int w, final int h) {
		((Graphics) target).drawRect(x, y, w, h);
	}

	/**
	 * A rounded rectangle outline.
	 */
	public final void drawRoundRect(final Object target, final int x, final int y, final int w, final int h,
			final int arcW, final int arcH) {
		((Graphics) target).drawRoundRect(x, y, w, h, arcW, arcH);
	}

	/**
	 * A filled rounded rectangle.
	 */
	public final void fillRoundRect(final Object target, final int x, final int y, final int w, final int h,
			final int arcW, final int arcH) {
		((Graphics) target).fillRoundRect(x, y, w, h, arcW, arcH);
	}

	public final void fillTriangle(final Object target, final int x1, final int y1, final int x2, final int y2,
			final int x3, final int y3) {
		((Graphics) target).fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public final void drawArc(final Object target, final int x, final int y, final int w, final int h,
			final int startAngle, final int arcAngle) {
		((Graphics) target).drawArc(x, y, w, h, startAngle, arcAngle);
	}

	/**
	 * A gradient from colour from to colour to over the rectangle, as the Graphics form.
	 */
	public final void fillGradient(final Object target, final int from, final int to, final int x, final int y,
			final int w, final int h, final boolean horizontal) {
		fillGradient((Graphics) target, from, to, x, y, w, h, horizontal);
	}

	/**
	 * Fills the rectangle with a gradient from colour from to colour to: top to bottom, or left to
	 * right when horizontal. The current colour is kept.
	 */
	public final void fillGradient(final Graphics g, final int from, final int to, final int x, final int y, final int w,
			final int h, final boolean horizontal) {
		final int steps = horizontal ? w : h;
		if (steps <= 0) {
			return;
		}
		final int saved = g.getColor();
		for (int i = 0; i < steps; i++) {
			g.setColor(blend(from, to, i, steps));
			if (horizontal) {
				g.drawLine(x + i, y, x + i, y + h - 1);
			} else {
				g.drawLine(x, y + i, x + w - 1, y + i);
			}
		}
		g.setColor(saved);
	}

	public final void drawString(final Object target, final String s, final int x, final int y) {
		((Graphics) target).drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawImage(final Object target, final Object image, final int x, final int y) {
		((Graphics) target).drawImage((Image) image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawImageAnchored(final Object target, final Object image, final int x, final int y,
			final int anchor) {
		((Graphics) target).drawImage((Image) image, x, y, anchor);
	}

	/**
	 * ARGB pixels, rows of w pixels from offset.
	 */
	public final void drawRGB(final Object target, final int[] rgb, final int offset, final int x, final int y,
			final int w, final int h, final boolean processAlpha) {
		((Graphics) target).drawRGB(rgb, offset, w, x, y, w, h, processAlpha);
	}

	public final void setColor(final Object target, final int rgb) {
		((Graphics) target).setColor(rgb);
	}

	/**
	 * handle is an lcdui Font (TextMetrics.getHandle()); null means the default font.
	 */
	public final void setFont(final Object target, final Object handle) {
		((Graphics) target).setFont(handle != null ? (Font) handle : Font.getDefaultFont());
	}

	private static int blend(final int from, final int to, final int step, final int steps) {
		if (steps <= 1) {
			return from & 0xFFFFFF;
		}
		final int r = channel(from >> 16, to >> 16, step, steps);
		final int g = channel(from >> 8, to >> 8, step, steps);
		final int b = channel(from, to, step, steps);
		return (r << 16) | (g << 8) | b;
	}

	private static int channel(final int from, final int to, final int step, final int steps) {
		final int a = from & 0xFF;
		final int b = to & 0xFF;
		return a + (b - a) * step / (steps - 1);
	}
}
