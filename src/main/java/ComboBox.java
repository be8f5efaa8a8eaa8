/*
 * Draws a one-line field with the selected item's text, or a placeholder when nothing is selected,
 * and a dropdown icon on the right. Activating it by focus, by game action 8 or by a pointer press
 * replaces the canvas with a native implicit List of the items. commandAction writes the
 * highlighted row back into the MixedList unless the command was cancel, then restores the canvas
 * and drops the List. The MixedList owns both the selected index and the change listeners, so the
 * box itself holds no selection state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * ComboBox.
 */
public final class ComboBox extends Component implements CommandListener {

    /**
     * Loaded once for all boxes; when it is null, paint and computePreferredSize leave the icon
     * out.
     */
    private static final Image2 comboImage = AppCore.getInstance().getImage("comboImage");

    private final String label;

    private MixedList items;

    private Command selectCommand;

    private Command cancelCommand;

    /**
     * Shown whenever the selected index is below 0.
     */
    private String placeholder = AppCore.getInstance().getString(31);

    /**
     * Non-null only while the native list is on screen, from showList until commandAction clears
     * it.
     */
    private List list;

    /**
     * Constructor.
     */
    public ComboBox(String caption, String okText, Vector items) {
        // The Vector's elements are copied in order into a new MixedList; the Vector itself is not
        // kept.
        this(caption, okText, toItemList(items));
    }

    /**
     * Constructor.
     */
    private ComboBox(String label, String okText, MixedList items) {
        this.label = label;
        this.items = items;
        setStyleName("ComboBox");
        selectCommand = new Command(okText, Command.OK, 1);
        // commandAction tells this command apart by identity, so every other command counts as a
        // choice.
        cancelCommand = new Command(AppCore.getInstance().getString(7), Command.BACK, 1);
        applyStyles();
    }

    private static MixedList toItemList(Vector items) {
        MixedList dropdown = new MixedList();
        for (int i = 0; i < items.size(); i++) {
            dropdown.add(items.elementAt(i));
        }
        return dropdown;
    }

    /**
     * Shows the choices as a native list screen.
     */
    private void showList() {
        // A fresh List each time; being IMPLICIT, picking a row fires commandAction with the
        // list's own select command, which is not cancelCommand and so also selects.
        list = new List(label, List.IMPLICIT);
        list.addCommand(selectCommand);
        list.addCommand(cancelCommand);
        for (int i = 0; i < items.size2(); i++) {
            list.append(items.get(i).toString(), null);
        }
        // The current choice is highlighted only when there are rows and a selection exists; with
        // index -1 the List keeps its own default.
        if (items.size2() > 0 && items.getSelectedIndex() >= 0) {
            list.setSelectedIndex(items.getSelectedIndex(), true);
        }
        list.setCommandListener(this);
        Platform.getInstance().showScreen(list);
    }

    public final void commandAction(Command command, Displayable d) {
        if (command != cancelCommand) {
            items.setSelectedIndex(list.getSelectedIndex());
            fireChange();
        }
        Platform.showCanvas(AppCore.getInstance().midlet);
        Platform.getInstance().restoreDisplay();
        // Emptying and dropping the List means the next showList rebuilds it from the current
        // items.
        list.deleteAll();
        list = null;
    }

    protected final void onActivate() {
        showList();
    }

    public final void keyPressed(int keyCode) {
        // Only game action 8 opens the list; other keys do nothing here.
        if (Platform.getInstance().getGameAction(keyCode) == 8) {
            showList();
        }
    }

    public final void pointerPressed(int tx, int ty) {
        showList();
    }

    /**
     * The listener is told of every change of the selected index, with the old and new index.
     */
    public final void setChangeListener(FormListener listener) {
        // The listener is added to the current MixedList; a list set later through setItems does
        // not carry it over.
        items.addSelectionListener(listener);
    }

    /**
     * The list has already told its listeners of the new selection; the box shows it.
     */
    private void fireChange() {
        repaint();
    }

    public final void setSelectedIndex(int index) {
        items.setSelectedIndex(index);
    }

    public final int getSelectedIndex() {
        return items.getSelectedIndex();
    }

    public final MixedList getItems() {
        return items;
    }

    public final Object getSelectedValue() {
        return items.get(items.getSelectedIndex());
    }

    public final void setItems(MixedList newList) {
        // Only the reference changes; nothing is repainted here.
        items = newList;
    }

    public final void paint(GraphicsContext g) {
        super.paint(g);

        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        Style style = getCurrentStyle();

        int left_padding = style.getPadding(2);
        int right_padding = style.getPadding(3);
        int vpadding = style.getPadding(0);

        g.setColor(style.getFgColor());
        TextMetrics font = style.getFont();

        g.setFont(font);
        // Only the top padding is taken off; e.g. h 30, top padding 4, font height 14 gives (30 -
        // 4 - 14) / 2 = 6.
        int mid_offset = (h - vpadding - font.getHeight()) / 2;
        String text = items.getSelectedIndex() < 0 ? placeholder : getSelectedValue().toString();
        g.drawString(text, x + left_padding, y + mid_offset);
        if (comboImage != null) {
            // Right-aligned inside the right padding and centred vertically with the same formula
            // as the text.
            g.drawImage(comboImage, x + w - right_padding - comboImage.getWidth(),
                    y + (h - vpadding - comboImage.getHeight()) / 2);
        }
    }

    protected final Size computePreferredSize() {
        Size sz = super.computePreferredSize();
        Style style = getCurrentStyle();
        int h = style.getFont().getHeight();
        if (comboImage != null) {
            h = Math.max(h, comboImage.getHeight());
        }
        // Taller of font and icon plus top and bottom padding; e.g. font 14, icon 16, padding 3
        // and 3 gives 22, never less than the base class height.
        h = h + (style.getPadding(0) + style.getPadding(1));
        return new Size(sz.getWidth(), Math.max(h, sz.getHeight()));
    }

}
