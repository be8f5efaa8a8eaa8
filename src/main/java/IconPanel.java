/**
 * The cell of the presents grid: the picture of a gift (an ActionTarget) centred in a square as
 * high as a grid row, framed while selected. One instance serves every item, so the returned view
 * shows the item of the latest call.
 */
final class IconPanel extends Component implements ViewFactory {
	private static final Icon focusFrame = new Icon(2);

	private ActionTarget target;

	public final Component createView(Object item, int index, boolean selected) {
		target = (ActionTarget) item;
		setSelected(selected);
		return this;
	}

	protected final Size computePreferredSize() {
		final int side = PresentsScreen.getRowHeight();
		return new Size(side, side);
	}

	public final void paint(GraphicsContext g) {
		if (Platform.isColor() && isSelected()) {
			focusFrame.draw(g, getFocusBounds());
		}
		// A picture not loaded yet, or one pixel wide or less, gives way to the built-in icon.
		Image2 image = DeviceRegistry.getInstance().getImage((byte) 0, target.key);
		if (image == null || image.getWidth() <= 1) {
			image = Icons.getIcon(Icons.GIFT);
		}
		g.drawImage(image, getX() + (getWidth() - image.getWidth()) / 2, getY() + (getHeight() - image.getHeight()) / 2);
	}
}
