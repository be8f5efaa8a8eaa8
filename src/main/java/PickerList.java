/*
 * Popup that lists regions from RegionCatalog, with its owner button drawn beneath the rows as the
 * popup's title. Keys, pointer events and commands move the focus through lastChoice, and each
 * move asks the PreviewMenu to show the matching tab. lastChoice is static, so the last choice is
 * remembered across popups. Opening the focused region closes the popup and shows a broadcast
 * screen for it, or a settings screen when there are no regions. The check mark follows a separate
 * selectedIndex that DeviceRegistry changes for listener IDs 8, 9 and 10 update, so the
 * constructor's registration is undone in close.
 */
import java.util.Vector;

public final class PickerList extends BaseScreen implements KeyHandler,
        Cancellable {
    private static final TextMetrics fontItem = FontRegistry.getFont(1);
    private static final Icon focusFrame = new Icon(19);
    private static final Icon selectedFrame = new Icon(20);
    private static final Image2 checkIcon;
    static {
        checkIcon = Icons.getIcon(2);
    }

    private final Button owner;
    private final PreviewMenu navigator;
    /**
     * One label per region, chosen by the region's class: 8 uses string 107, 9 the region's
     * localized name, 10 the field's own text; any other class leaves the entry null.
     */
    private String[] labels;
    private final Vector items;
    /**
     * Static, so the focused index carries over to the next popup; it is -1 only until the first
     * popup picks a default.
     */
    private static int lastChoice = -1;
    private int focusIndex = -1;
    /**
     * Row with the check mark, driven by registry changes, while focusIndex is the highlighted row
     * the user moves.
     */
    private int selectedIndex;
    private ActionItem okCommand;
    private ActionItem backCommand;

    public PickerList(Button owner, PreviewMenu navigator) {
        this.owner = owner;
        this.navigator = navigator;
        AppCore app = AppCore.getInstance();
        items = RegionCatalog.getInstance().getRegions();

        labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            PhoneField field = (PhoneField) items.elementAt(i);

            switch (RegionCatalog.classifyRegion(field.name)) {
            case 8:
                labels[i] = app.getString(107);
                break;
            case 9:
                labels[i] = app.getRegionName(field.name);
                break;
            case 10:
                labels[i] = field.toString();
                break;
            }
        }

        // The default is the position in items of the first visible region.
        if (lastChoice == -1) {
            Object v = RegionCatalog.getInstance().getVisibleRegions()
                    .elementAt(0);
            lastChoice = items.indexOf(v);
        }
        selectedIndex = lastChoice;
        focusIndex = lastChoice;

        setSize(computeSize());
        setFocusable(false);

        // Each listener ID is later compared against region classes in onIndexedChange; close
        // removes the same three.
        DeviceRegistry dr = DeviceRegistry.getInstance();
        dr.addListener(8, this);
        dr.addListener(9, this);
        dr.addListener(10, this);
    }

    /**
     * A row is the font height plus 6, raised on touch screens to at least the preferred height.
     */
    private int itemHeight() {
        int height = fontItem.getHeight() + 6;
        if (Platform.getDisplay().isTouchSupported()) {
            height = Math.max(height, getPreferredHeight());
        }
        return height;
    }

    /**
     * Padding of 6, plus the rows, plus a 1-pixel gap between neighbours: three rows of height 20
     * give 6 + 60 + 2 = 68.
     */
    protected final Size computeSize() {
        int height = 6 + labels.length * itemHeight() + 1
                * (labels.length - 1);
        return new Size(Platform.getDisplay().getDisplayWidth(), height);
    }

    /**
     * Painted height of the rows, each row plus its gap, plus 3: three rows of 20 give 66,
     * slightly less than the laid-out height.
     */
    public final int totalHeight() {
        return labels.length * (itemHeight() + 1) + 3;
    }

    /**
     * Height from the popup's top to the bottom of the tab drawn around the owner button below
     * the rows: the button is the picker's title.
     */
    private int getTitleHeight() {
        return totalHeight() + owner.getHeight() + 2;
    }

    public final void paint(GraphicsContext g) {
        int[] prevClip = g.getClip();
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = totalHeight();

        // The clip runs to the parent's bottom rather than this component's, since the tab and the
        // owner button are drawn below the rows.
        g.setClip(prevClip[0], prevClip[1], prevClip[2], getParent()
                .getHeight() - y);

        // popup background and the tab that joins it to the owner button
        int ly = y + h;
        g.setColor(0xffffff);
        g.fillRect(x, y + 1, w, h - 1);
        g.fillRect(x, ly, w, 1);
        // The tab fill starts 3 pixels left of the owner button.
        int tabX = owner.getX() - 3;
        g.fillRect(tabX, ly + 1, w - tabX, owner.getHeight() + 3 - 2);

        g.setColor(0xcf7015);
        int left = x + 1;
        g.drawLine(left, y, x + getWidth() - 2, y);
        Icon.drawCorner(g, x, y + 1);
        Icon.drawCorner(g, x + getWidth() - 1, y + 1);
        Icon.drawCorner(g, x, ly);
        ly++;
        // The outline follows the tab: across to just before it, down its left side, round a
        // corner and along its bottom.
        int lineEnd = owner.getX() - 3 - 1;
        g.drawLine(left, ly, lineEnd, ly);
        int edge = lineEnd + 1;
        int tabBottom = ly + owner.getHeight() + 1;
        g.drawLine(edge, ly + 1, edge, tabBottom - 2);
        Icon.drawCorner(g, edge + 1, tabBottom - 1);
        g.drawLine(edge + 2, tabBottom, x + w, tabBottom);

        // Rows begin 3 pixels below the top and step by row height plus the 1-pixel gap, matching
        // totalHeight.
        y += 3;
        for (int i = 0; i < labels.length; i++) {
            paintItem(g, x, y, labels[i], i == selectedIndex,
                    i == focusIndex);
            y += itemHeight() + 1;
        }

        // The owner is moved under the last row only while it is painted and is then put back, so
        // its layout position stays unchanged.
        int saveY = owner.getY();
        owner.setY(y);
        owner.getStyle()
                .getBorder()
                .onResult(g,
                        new Bounds(owner.getX(), owner.getY(),
                                owner.getWidth(), owner.getHeight()));
        owner.paint(g);
        owner.setY(saveY);

        g.setClip(prevClip);
    }

    private void paintItem(GraphicsContext g, int x, int y, String label,
            boolean selected, boolean focused) {
        int h = itemHeight();
        // The focused row gets the selectedFrame icon and font 3; other rows get focusFrame and
        // the item font.
        Icon bg = focused ? selectedFrame : focusFrame;
        bg.draw(g, new Bounds(x + 1, y, getWidth() - 2, h));

        g.setFont(focused ? FontRegistry.getFont(3) : fontItem);
        g.setColor(0x000000);
        x += 8;

        if (selected) {
            int cy = (h - checkIcon.getHeight()) / 2;
            g.drawImage(checkIcon, x, y + cy);
        }
        // The label is indented by the check icon's width whether or not the mark is drawn, so
        // labels line up.
        x += checkIcon.getWidth() + 5;

        g.drawString(label, x, y + (h - g.getFont().getHeight()) / 2);
    }

    protected final ActionItem[] buildCommands() {
        okCommand = new ActionItem(4, 0, this);
        backCommand = new ActionItem(7, 1, this);
        return new ActionItem[] { okCommand, backCommand };
    }

    public final void onCommand(SelectionItem selection, ActionItem command) {
        if (command == okCommand)
            openSelected();
        if (command == backCommand)
            close();
    }

    public final void onPointerPressed(int x, int y) {
        onPointerDragged(x, y);
    }

    public final void onPointerDragged(int x, int y) {
        if (contains(x, y)) {
            // Maps the pointer's offset to a row in proportion to the height: with 3 rows, a
            // height of 68 and an offset of 40, the row is 120 / 68 = 1.
            int idx = (y - getAbsoluteY()) * labels.length / getHeight();
            if (idx != focusIndex) {
                focusIndex = idx;
                Platform.getDisplay().refresh(this);
            }
        }
    }

    public final void onPointerReleased(int x, int y) {
        // A release outside the rows anywhere above the bottom of the owner button opens the
        // current choice; a lower release closes the popup.
        if (!contains(x, y)) {
            if (y < getAbsoluteY() + getTitleHeight())
                openSelected();
            else
                close();
            return;
        }

        // Inside the rows, the first tap on a row only moves the choice and updates the preview;
        // tapping the already chosen row opens it.
        if (lastChoice == focusIndex)
            openSelected();
        else {
            lastChoice = focusIndex;
            notifyIndex();
        }
    }

    protected final void openSelected() {
        // The popup is closed and unregistered before the next screen is shown.
        close();
        BaseComponent child;
        // With no regions lastChoice is not used, and settings open instead.
        if (items.isEmpty()) {
            child = new SettingsScreen(true);
        } else {
            PhoneField field = (PhoneField) items.elementAt(lastChoice);
            child = new BroadcastMessageScreen(field, BroadcastMessageScreen
                    .topicFor(field));
        }
        AppCore.getInstance().callback.showScreen(child, false);
    }

    public final boolean isHandled(int action) {
        switch (action) {
        case 1:
            // Stepping back from 0 gives -1, which wraps to labels.length - 1, the last row.
            lastChoice--;
            if (lastChoice < 0)
                lastChoice = labels.length + lastChoice;
            focusIndex = lastChoice;
            notifyIndex();
            Platform.getDisplay().refresh(this);
            break;

        case 6:
            // Moving forward wraps from the last row to 0; with 3 rows, index 2 goes to 0.
            lastChoice = (lastChoice + 1) % (labels.length);
            focusIndex = lastChoice;
            notifyIndex();
            Platform.getDisplay().refresh(this);
            break;

        case 8:
            openSelected();
            break;
        }
        // Every action counts as handled, including ones this picker ignores.
        return true;
    }

    private void notifyIndex() {
        int region = RegionCatalog.classifyRegion(((PhoneField) items
                .elementAt(lastChoice)).name);
        // Tab is the region class minus 1: class 8 selects tab 7, class 10 tab 9. Display class 0
        // has no preview.
        if (navigator != null) {
            navigator.showTab(region + 7 - 8);
        }
    }

    public final void close() {
        // The position and size are read while the popup is still attached; the parent then gets
        // the area from the popup's top to its own bottom.
        int x = getAbsoluteX();
        int y = getAbsoluteY();
        int w = getWidth();
        Panel parent = getParent();
        int h = parent.getHeight() - getY();
        parent.remove(this);
        parent.setBounds(x, y, w, h);
        AppCore.getInstance().callback.hideOverlay(this);

        DeviceRegistry dr = DeviceRegistry.getInstance();
        dr.removeListener(8, this);
        dr.removeListener(9, this);
        dr.removeListener(10, this);
    }

    public final void onIndexedChange(int listener, int changeType, int index,
            Object value) {
        // Only changes of type 1 at index 0 move the check mark.
        if (changeType != 1 || index != 0)
            return;

        int prev = selectedIndex;
        // The first region whose class equals the notifying listener ID becomes selected; if none
        // matches, the mark stays, and a refresh happens only on an actual change.
        for (int i = 0; i < items.size(); i++) {
            int region = RegionCatalog
                    .classifyRegion(((PhoneField) items.elementAt(i)).name);
            if (region == listener) {
                selectedIndex = i;
                break;
            }
        }

        if (prev != selectedIndex)
            Platform.getDisplay().refresh(this);
    }

    public final void onDataChanged(int id, Object value) {
    }
}
