/**
 * A button with a box at its right side that is ticked or not. A click flips the tick before the
 * listeners hear of the click, so they read the new state. The box is framed like CloseBox's and
 * holds the check mark while ticked.
 */
public final class CheckBox extends Button {

	private boolean checked;

	public CheckBox(String text) {
		super(text);
		setUIID("CheckBox");
	}

	public final boolean isChecked() {
		return checked;
	}

	public final void setChecked(boolean checked) {
		this.checked = checked;
		repaint();
	}

	/**
	 * The toggle state of the button is the tick.
	 */
	public final boolean isToggleState() {
		return checked;
	}

	public final void click(int x, int y) {
		checked = !checked;
		super.click(x, y);
	}

	/**
	 * The box adds 5 pixels on each side of the check mark: a 12-pixel mark gives a 22-pixel box.
	 */
	private static int boxSize() {
		return 10 + Icons.getIcon(Icons.CHECKMARK).getWidth();
	}

	/**
	 * The text keeps clear of the box.
	 */
	int getAvailableWidth() {
		return super.getAvailableWidth() - boxSize();
	}

	protected final Size computePreferredSize() {
		final Size size = super.computePreferredSize();
		final int box = boxSize();
		return new Size(size.getWidth() + box, Math.max(size.getHeight(), box));
	}

	public final void paint(GraphicsContext g) {
		super.paint(g);
		final Image2 mark = Icons.getIcon(Icons.CHECKMARK);
		final int box = boxSize();
		final int bx = getX() + getWidth() - getStyle().getPadding(3) - box;
		final int by = getY() + (getHeight() - box) / 2;
		// The fill is inset by one pixel so it lies inside the border.
		g.setColor(0xffffff);
		g.fillRect(bx + 1, by + 1, box - 2, box - 2);
		g.setColor(0x2f7447);
		Icon.drawRect(g, bx, by, box, box);
		if (checked) {
			g.drawImage(mark, bx + (box - mark.getWidth()) / 2, by + (box - mark.getHeight()) / 2);
		}
	}
}
