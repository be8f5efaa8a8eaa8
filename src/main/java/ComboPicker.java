import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * A field choosing one region of RegionCatalog's tree. It shows the chosen region; opening it
 * shows a native list of the regions one level down, starting below the root. Mode 0 chooses a
 * country for a phone prefix: a region with a pattern is chosen, one without is opened. Mode 1
 * chooses any region: a region with regions below it is opened, any other is chosen. Back returns
 * one level up, and from the top closes the list. A choice made in the list is told to the
 * listener.
 */
public final class ComboPicker extends Component implements CommandListener {

	/**
	 * Loaded once per class and may be null; paint and computePreferredSize skip the image then.
	 */
	private static final Image2 comboImage = AppCore.getInstance().getImage("comboImage");

	private final String title;

	private final byte mode;

	private PhoneField selected;

	private SelectionListener listener;

	/**
	 * The regions whose children are on show; the top is the level shown.
	 */
	private final Stack path = new Stack();

	private List list;

	private final Command selectCommand;

	private final Command backCommand;

	public ComboPicker(String title, byte mode) {
		this.title = title;
		this.mode = mode;
		setStyleName("ComboBox");
		setFocusable(true);
		selectCommand = new Command(AppCore.getInstance().getString(4), Command.OK, 1);
		backCommand = new Command(AppCore.getInstance().getString(7), Command.BACK, 1);
	}

	public final void setListener(SelectionListener listener) {
		this.listener = listener;
	}

	/**
	 * Chooses the region as the start value and tells the listener, which shows what follows from
	 * it. Null chooses none.
	 */
	public final void setInitialItem(PhoneField region) {
		choose(region);
	}

	/**
	 * Chooses the region and tells the listener, as setInitialItem (the login tab, filled after a
	 * registration, takes the prefix's length rules from it).
	 */
	public final void setSelected(PhoneField region) {
		choose(region);
	}

	public final PhoneField getCurrentItem() {
		return selected;
	}

	/**
	 * The text of the choice: in mode 0 the phone prefix, otherwise the region's name; empty when
	 * none is chosen.
	 */
	public final String getSelectedText() {
		if (selected == null) {
			return "";
		}
		if (mode == 0) {
			return selected.pattern == null ? "" : selected.pattern;
		}
		return labelOf(selected);
	}

	private static String labelOf(PhoneField region) {
		final String label = region.toString();
		return label == null ? region.name : label;
	}

	/**
	 * Opens the list at the top level.
	 */
	public final void show() {
		path.removeAllElements();
		path.push(RegionCatalog.rootRegion);
		showLevel();
	}

	private Vector levelItems() {
		final Vector items = ((PhoneField) path.peek()).items;
		return items == null ? new Vector() : items;
	}

	private void showLevel() {
		list = new List(title, List.IMPLICIT);
		list.addCommand(selectCommand);
		list.addCommand(backCommand);
		final Vector items = levelItems();
		for (int i = 0; i < items.size(); i++) {
			list.append(labelOf((PhoneField) items.elementAt(i)), null);
			if (selected != null && items.elementAt(i).equals(selected)) {
				list.setSelectedIndex(i, true);
			}
		}
		list.setCommandListener(this);
		Platform.getInstance().showScreen(list);
	}

	private boolean opens(PhoneField region) {
		final boolean hasChildren = region.items != null && !region.items.isEmpty();
		if (mode == 0) {
			return (region.pattern == null || region.pattern.length() == 0) && hasChildren;
		}
		return hasChildren;
	}

	public final void commandAction(Command command, Displayable d) {
		if (command == backCommand) {
			path.pop();
			if (path.isEmpty()) {
				close();
			} else {
				showLevel();
			}
			return;
		}
		// Any other command, List.SELECT_COMMAND included, takes the highlighted region.
		final int index = list.getSelectedIndex();
		if (index < 0) {
			return;
		}
		final PhoneField region = (PhoneField) levelItems().elementAt(index);
		if (opens(region)) {
			path.push(region);
			showLevel();
			return;
		}
		close();
		choose(region);
	}

	private void close() {
		path.removeAllElements();
		Platform.showCanvas(AppCore.getInstance().midlet);
		Platform.getInstance().restoreDisplay();
		list.deleteAll();
		list = null;
	}

	private void choose(PhoneField region) {
		selected = region;
		repaint();
		if (listener != null) {
			listener.onSelected(region);
		}
	}

	protected final void onActivate() {
		show();
	}

	public final void keyPressed(int keyCode) {
		// Game action 8 is Canvas.FIRE.
		if (Platform.getInstance().getGameAction(keyCode) == 8) {
			show();
		}
	}

	public final void pointerPressed(int x, int y) {
		show();
	}

	public final void paint(GraphicsContext g) {
		super.paint(g);
		final int x = getX();
		final int y = getY();
		final int w = getWidth();
		final int h = getHeight();
		final Style style = getCurrentStyle();
		final int vpadding = style.getPadding(0);
		g.setColor(style.getFgColor());
		final TextMetrics font = style.getFont();
		g.setFont(font);
		g.drawString(getSelectedText(), x + style.getPadding(2), y + (h - vpadding - font.getHeight()) / 2);
		if (comboImage != null) {
			g.drawImage(comboImage, x + w - style.getPadding(3) - comboImage.getWidth(),
					y + (h - vpadding - comboImage.getHeight()) / 2);
		}
	}

	protected final Size computePreferredSize() {
		final Size size = super.computePreferredSize();
		final Style style = getCurrentStyle();
		int h = style.getFont().getHeight();
		if (comboImage != null) {
			h = Math.max(h, comboImage.getHeight());
		}
		h += style.getPadding(0) + style.getPadding(1);
		return new Size(size.getWidth(), Math.max(h, size.getHeight()));
	}
}
