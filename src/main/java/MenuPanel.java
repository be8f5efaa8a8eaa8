/**
 * Menu bar of three hidden button slots, each paired by index with an optional MenuEntry. Pressing
 * a slot's button lets that entry handle the action first, and the entry is opened in the owning
 * display if it leaves the action unhandled. Setting the first entry attaches the panel to the
 * owner according to the platform layout style. Pointer events are forwarded to the first visible
 * child under the point. initialize must run before the other methods, since it creates the slot
 * and panel arrays.
 */
public class MenuPanel extends Panel implements EventHandler {

    private MenuEntry currentPanel;

    public static int keyUp;
    public static int keyDown;
    public static int keyLeft;
    public static int keyRight;
    public static int keyFire;

    static {
        if ((Platform.getInstance() == null) || (Platform.getInstance().getDisplay() == null)) {
            // Fallback key codes, used only when no platform instance or display exists when the
            // class loads; otherwise the fields keep their default of 0.
            keyUp = -6;
            keyDown = -7;
            keyLeft = -7;
            keyRight = -11;
            keyFire = -8;
        }
    }

    protected Button[] slots;
    protected MenuEntry[] panels;
    private Display2 owner;

    protected void initialize(Display2 owner) {
        this.owner = owner;
        this.slots = new Button[3];
        for (int i = 0; i < slots.length; ++i) {
            slots[i] = createSlot(null);
            addComponent(slots[i]);
        }
        // Parallel to slots: panels[i] is the entry opened by slots[i].
        this.panels = new MenuEntry[3];
    }

    public final void setCurrentPanel(MenuEntry currentPanel) {
        this.currentPanel = currentPanel;
    }

    public final MenuEntry getCurrentPanel() {
        return currentPanel;
    }

    public final void handleAction(SelectionItem e) {
        if (e.isHandled()) return;
        Button button = (Button) e.getValue();

        for (int i = 0; i < slots.length; ++i) {
            // An identity comparison finds the slot index; a button outside slots, or a slot with
            // no entry, does nothing.
            if (button == slots[i]) {
                if (this.panels[i] != null) {
                    SelectionItem newEvent = new SelectionItem(this.panels[i]);
                    this.panels[i].handleAction(newEvent);
                    if (!newEvent.isHandled()) owner.open(this.panels[i]);
                }
                return;
            }
        }
    }

    protected Button createSlot(String label) {
        Button slot = new Button();
        slot.setText((String) null);
        slot.addListener(this);
        slot.setVisible(false);
        slot.pack();
        return slot;
    }

    public final int getSlotCount() {
        return slots.length;
    }

    /**
     * Clears a slot's text, icon and fixed size before it shows another entry.
     */
    protected void resetSlot(Button slot) {
        slot.setText("");
        slot.setIcon(null);
        slot.setPreferredSize(null);
    }

    public final int countPanels() {
        int count = 0;
        for (int i = 0; i < this.panels.length; ++i) {
            if (this.panels[i] != null) {
                ++count;
            }
        }
        return count;
    }

    protected void setPanel(MenuEntry panel, int index) {
        // attach the menu to the owner when the first panel is set
        if ((countPanels() == 0) && (this.owner != null)) {
            MenuPanel screen = this;
            if (screen.getParent() == null) {
                Display2 form = screen.owner;
                int style = Platform.getInstance().getLayoutStyle();
                // Layout style 6 adds the panel to the container's east side, styles 4 and 5
                // attach it to the south, and any other style leaves it unattached.
                if (style == 6) form.container.add("East", screen);
                else if ((style == 4) || (style == 5)) {
                    form.attach("South", screen);
                }
            }
        }
        if (this.panels[index] == panel) return;
        this.panels[index] = panel;
    }

    protected final void clearPanels() {
        for (int i = 0; i < this.panels.length; ++i) this.panels[i] = null;
        updateLayout();
    }

    public boolean isControlKey(int keyCode) {
        // Only keyUp, keyDown and keyLeft count as control keys.
        if (keyCode != keyUp && keyCode != keyDown && keyCode != keyLeft) return false;
        return true;
    }

    public void pointerPressed(int x, int y) {
        int panelsCount = countPanels();
        if ((panelsCount > 0) && containsPoint(x, y)) {
            // Only the first countPanels children are checked, and the first visible one that
            // contains the point receives the press.
            for (int i = 0; i < panelsCount; ++i) {
                Component component = getItem(i);
                if ((component != null) && component.isVisible()) {
                    if (component.containsPoint(x, y)) {
                        component.pointerPressed(x, y);
                        break;
                    }
                }
            }
        }
    }

    public void pointerReleased(int x, int y) {
        int panelsCount = countPanels();
        if ((panelsCount > 0) && containsPoint(x, y)) {
            for (int i = 0; i < panelsCount; ++i) {
                Component component = getItem(i);
                if ((component != null) && component.isVisible()) {
                    if (component.containsPoint(x, y)) {
                        component.pointerReleased(x, y);
                        break;
                    }
                }
            }
        }
    }

}
