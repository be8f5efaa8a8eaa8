import javax.microedition.lcdui.Canvas;

/**
 * Screen drawn on an LCDUI canvas; repaint requests are passed to that canvas.
 */
public final class CanvasScreen extends GameCanvas2 {
	/**
	 * getContent casts the canvas to ScreenCanvas, so the two must match.
	 */
	protected final Canvas createCanvas() {
		return new ScreenCanvas(this);
	}

	public final void repaint(int x, int y, int width, int height) {
		getCanvas().repaint(x, y, width, height);
	}

	public final void repaint() {
		getCanvas().repaint();
	}

	public final Object getContent() {
		return ((ScreenCanvas) getCanvas()).getBufferGraphics();
	}
}
