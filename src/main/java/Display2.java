import java.util.Hashtable;
import java.util.Vector;

/**
 * Top-level form: a title bar (North), a content pane (Center) and the soft-key bar, which is
 * attached South once it gets its first entry. One form at a time is current (on the canvas);
 * the platform paints it, feeds it key and pointer events and calls animate() on every tick.
 * setLayout, addComponent and setScrollable act on the content pane.
 */
public class Display2 extends Panel {
    private static Display2 current;

    private final ScrollingLabel titleBar;
    /** The content pane. */
    public final Panel container;
    /** The soft-key bar; created from the look and feel's bar class. */
    public final MenuPanel commandBar;

    private Component focused;
    private final Vector animations = new Vector();
    /** Game action (Integer) to Vector of EventHandler. */
    private final Hashtable keyHandlers = new Hashtable();
    private final Vector eventHandlers = new Vector();
    private final Vector updaters = new Vector();
    private final Vector focusHandlers = new Vector();
    private final Vector focusLostHandlers = new Vector();
    /** The form showOnce returns to. */
    private Display2 parentForm;

    public Display2() {
        super(new BorderLayout());
        setUIID("Form");
        titleBar = new ScrollingLabel("", "Title");
        // Nothing sets a title, so the bar stays hidden until someone shows it.
        titleBar.setVisible(false);
        container = new Panel(new FlowLayout());
        container.setUIID("ContentPane");
        super.addComponent("North", titleBar);
        super.addComponent("Center", container);
        commandBar = createMenuBar();
    }

    /**
     * Builds the soft-key bar from the look and feel's bar class (MenuPanel unless the
     * application set another).
     */
    private MenuPanel createMenuBar() {
        MenuPanel bar;
        try {
            bar = (MenuPanel) AppCore.getInstance().getLookAndFeel().getOwnerClass().newInstance();
        } catch (Exception e) {
            bar = new MenuPanel();
        }
        bar.initialize(this);
        return bar;
    }

    /**
     * The form on the canvas, or null before the first one is attached.
     */
    public static Display2 getCurrent() {
        return current;
    }

    // === Structure ==========================================================

    public final Component getTitleBar() {
        return titleBar;
    }

    public final MenuPanel getMenuBar() {
        return commandBar;
    }

    public void setLayout(Layout layout) {
        if (container == null) {
            super.setLayout(layout);
        } else {
            container.setLayout(layout);
        }
    }

    public void addComponent(Component c) {
        container.addComponent(c);
    }

    public void addComponent(Object constraint, Component c) {
        container.addComponent(constraint, c);
    }

    public void addComponent(int index, Component c) {
        container.addComponent(index, c);
    }

    public void setScrollable(boolean scrollable) {
        container.setScrollable(scrollable);
    }

    /**
     * Adds a component to the form itself, outside the content pane (the soft-key bar goes South
     * this way).
     */
    public final void attach(String constraint, Component c) {
        super.addComponent(constraint, c);
        if (getWidth() > 0) {
            layoutContainer();
        }
    }

    // === Showing ============================================================

    /**
     * Makes this form the one on the canvas: the previous form is detached, this one is sized to
     * the screen, laid out and painted.
     */
    public void onAttach() {
        Display2 previous = current;
        if (previous != this) {
            if (previous != null) {
                detachTree(previous);
                previous.onDetach();
                if (previous.parentForm == this) {
                    previous.parentForm = null;
                    previous.onFinished(0, 0);
                }
            }
            current = this;
            Platform platform = Platform.getInstance();
            setBounds(0, 0, platform.getScreenWidth(), platform.getScreenHeight());
            layoutContainer();
            attachTree(this);
            notifyUpdaters();
        }
        repaint();
    }

    /**
     * Hook run when another form replaces this one on the canvas; stops the animations.
     */
    public void onDetach() {
        animations.removeAllElements();
    }

    /**
     * Shows this form afresh: no focus, nothing scrolled, then attached.
     */
    public final void reset() {
        if (focused != null) {
            focused.setFocus(false);
            focused = null;
        }
        container.setScrollY(0);
        onAttach();
    }

    /**
     * Shows this form over the parent form; when the parent is attached again onFinished runs.
     */
    public void showOnce(Display2 parent) {
        parentForm = parent;
        onAttach();
    }

    /**
     * Hook run when the parent form given to showOnce is shown again.
     */
    protected void onFinished(int resultCode, int requestId) {
    }

    /**
     * Brings the soft-key bar into view (attached South) and repaints it.
     */
    public final void showMenu() {
        commandBar.setVisible(true);
        if (commandBar.getParent() == null) {
            attach("South", commandBar);
        }
        commandBar.repaint();
    }

    /**
     * A new size lays the form out again (onLayout) and tells the updaters.
     */
    public void setSize(Size size) {
        super.setSize(size);
        onLayout(size.getWidth(), size.getHeight());
        notifyUpdaters();
    }

    // === Commands ===========================================================

    public final void removeAllCommands() {
        commandBar.clearPanels();
        for (int i = 0; i < commandBar.slots.length; i++) {
            commandBar.resetSlot(commandBar.slots[i]);
            commandBar.slots[i].setVisible(false);
        }
    }

    /**
     * Puts the command on the soft-key bar in the given slot (0 left, 1 right, 2 third).
     */
    public final void addCommand(ActionItem command, int slot) {
        commandBar.setPanel(command, slot);
        commandBar.slots[slot].setVisible(true);
        commandBar.layoutContainer();
    }

    /**
     * Called for a bar entry whose own handler left the press unhandled. The form has no default
     * action of its own, so it only brings the bar back to its released look.
     */
    public void open(MenuEntry entry) {
        commandBar.repaint();
    }

    // === Handlers ===========================================================

    /**
     * Registers a handler told of key releases of one game action, with a SelectionItem whose
     * value is this form and whose index is the action.
     */
    public final void addKeyHandler(int gameAction, EventHandler handler) {
        Integer key = new Integer(gameAction);
        Vector list = (Vector) keyHandlers.get(key);
        if (list == null) {
            list = new Vector();
            keyHandlers.put(key, list);
        }
        if (!list.contains(handler)) {
            list.addElement(handler);
        }
    }

    public final void removeKeyHandler(int gameAction, EventHandler handler) {
        Vector list = (Vector) keyHandlers.get(new Integer(gameAction));
        if (list != null) {
            list.removeElement(handler);
        }
    }

    /**
     * Registers a handler told of pointer releases, with a SelectionItem whose value is this form
     * and whose row and column are the x and y of the release.
     */
    public final void addEventHandler(EventHandler handler) {
        addOnce(eventHandlers, handler);
    }

    public final void removeEventHandler(EventHandler handler) {
        eventHandlers.removeElement(handler);
    }

    /**
     * Registers a handler told whenever the form is attached again or resized, with a
     * SelectionItem whose value is this form.
     */
    public final void addUpdater(EventHandler handler) {
        addOnce(updaters, handler);
    }

    public final void removeUpdater(EventHandler handler) {
        updaters.removeElement(handler);
    }

    /**
     * Handlers told when a component gains focus, with a SelectionItem holding it.
     */
    public final void addFocusHandler(EventHandler handler) {
        addOnce(focusHandlers, handler);
    }

    public final void removeFocusHandler(EventHandler handler) {
        focusHandlers.removeElement(handler);
    }

    public final void addFocusLostHandler(EventHandler handler) {
        addOnce(focusLostHandlers, handler);
    }

    public final void removeFocusLostHandler(EventHandler handler) {
        focusLostHandlers.removeElement(handler);
    }

    private static void addOnce(Vector list, Object o) {
        if (o != null && !list.contains(o)) {
            list.addElement(o);
        }
    }

    private static void fire(Vector list, SelectionItem event) {
        EventHandler[] copy = new EventHandler[list.size()];
        list.copyInto(copy);
        for (int i = 0; i < copy.length; i++) {
            copy[i].handleAction(event);
        }
    }

    private void notifyUpdaters() {
        if (!updaters.isEmpty()) {
            fire(updaters, new SelectionItem(this));
        }
    }

    // === Focus ==============================================================

    public final Component getFocused() {
        return focused;
    }

    /**
     * Moves the focus to c; a panel that cannot take focus passes it to its focus target. With
     * notify the focus handlers are told.
     */
    public final void focusComponent(Component c, boolean notify) {
        if (c instanceof Panel && !c.isFocusable()) {
            c = ((Panel) c).getContainer();
        }
        if (c == null || c == focused) {
            return;
        }
        Component old = focused;
        focused = c;
        if (old != null) {
            old.setFocus(false);
        }
        c.setFocus(true);
        if (notify) {
            if (old != null && !focusLostHandlers.isEmpty()) {
                fire(focusLostHandlers, new SelectionItem(old));
            }
            if (!focusHandlers.isEmpty()) {
                fire(focusHandlers, new SelectionItem(c));
            }
        }
    }

    /**
     * Scrolls the scrollable panels around c so that c is visible.
     */
    public final void scrollToComponent(Component c) {
        if (c instanceof Panel && !c.isFocusable()) {
            Component inner = ((Panel) c).getContainer();
            if (inner != null) {
                c = inner;
            }
        }
        if (c != null && c.parent != null) {
            c.parent.scrollRectToVisible(c.getFocusBounds(), c);
        }
    }

    /**
     * A component leaving the form gives up the focus and its animation.
     */
    final void componentRemoved(Component c) {
        if (focused != null && (focused == c || (c instanceof Panel && ((Panel) c).contains(focused)))) {
            focused.setFocus(false);
            focused = null;
        }
    }

    /**
     * Every visible focusable component inside root, in paint order.
     */
    private static void collectFocusable(Component root, Vector out) {
        if (!root.isVisible()) {
            return;
        }
        if (root.isFocusable()) {
            out.addElement(root);
        }
        if (root instanceof Panel) {
            Panel p = (Panel) root;
            for (int i = 0; i < p.getComponentCount(); i++) {
                collectFocusable(p.getComponent(i), out);
            }
        }
    }

    /**
     * Moves the focus for a game action: an explicit neighbour first, else the next (down, right)
     * or previous (up, left) focusable component, wrapping inside a cyclic panel. When nothing is
     * left in that direction, the scrollable panel around the focus scrolls instead.
     */
    private void moveFocus(int action) {
        Component next = focused != null ? focused.getNeighbor(action) : null;
        if (next == null) {
            Vector list = new Vector();
            collectFocusable(container, list);
            int index = focused != null ? list.indexOf(focused) : -1;
            boolean forward = action == 6 || action == 5;
            if (index < 0) {
                if (!list.isEmpty()) {
                    next = (Component) (forward ? list.firstElement() : list.lastElement());
                }
            } else {
                int target = forward ? index + 1 : index - 1;
                if (target >= 0 && target < list.size()) {
                    next = (Component) list.elementAt(target);
                } else {
                    Panel ring = cyclicAncestor(focused);
                    if (ring != null) {
                        Vector inner = new Vector();
                        collectFocusable(ring, inner);
                        if (!inner.isEmpty()) {
                            next = (Component) (forward ? inner.firstElement() : inner.lastElement());
                        }
                    }
                }
            }
        }
        Panel scroller = scrollableAncestor(focused != null ? focused : container);
        if (scroller != null && (action == 1 || action == 6) && (next == null || !isInView(next, scroller))) {
            int before = scroller.getScrollY();
            int step = Math.max(1, scroller.getHeight() / 3);
            scroller.scrollBy(0, action == 6 ? step : -step);
            if (scroller.getScrollY() != before && (next == null || !isInView(next, scroller))) {
                return;
            }
        }
        if (next != null) {
            focusComponent(next, true);
            scrollToComponent(next);
        }
    }

    private static Panel cyclicAncestor(Component c) {
        for (Panel p = c.parent; p != null; p = p.parent) {
            if (p.isCyclic()) {
                return p;
            }
        }
        return null;
    }

    private static Panel scrollableAncestor(Component c) {
        for (Component p = c; p != null; p = p.parent) {
            if (p instanceof Panel && p.isVerticalScrollEnabled()) {
                return (Panel) p;
            }
        }
        return null;
    }

    /**
     * True when some of c shows inside the visible part of the scrolling panel.
     */
    private static boolean isInView(Component c, Panel scroller) {
        if (!scroller.contains(c)) {
            return true;
        }
        int top = c.getAbsoluteY();
        int viewTop = scroller.getAbsoluteY();
        return top + c.getHeight() > viewTop && top < viewTop + scroller.getHeight();
    }

    // === Input ==============================================================

    private static boolean isNavigation(int action) {
        return action == 1 || action == 2 || action == 5 || action == 6;
    }

    /**
     * The focused component sees the key first; the arrows then move the focus unless the
     * component was holding them (scroll mode).
     */
    public void onKeyPressed(int keyCode) {
        int action = Platform.getInstance().getGameAction(keyCode);
        Component f = focused;
        boolean grabbed = f != null && f.isScrollMode();
        if (f != null && f.isEnabled()) {
            f.keyPressed(keyCode);
        }
        if (!grabbed && isNavigation(action)) {
            moveFocus(action);
        }
    }

    /**
     * The focused component sees the release, then the handlers of its game action run.
     */
    public void onKeyReleased(int keyCode) {
        int action = Platform.getInstance().getGameAction(keyCode);
        if (focused != null && focused.isEnabled()) {
            focused.keyReleased(keyCode);
        }
        Vector list = (Vector) keyHandlers.get(new Integer(action));
        if (list != null && !list.isEmpty()) {
            fire(list, new SelectionItem(this, action));
        }
    }

    public void onKeyRepeated(int keyCode) {
        int action = Platform.getInstance().getGameAction(keyCode);
        Component f = focused;
        boolean grabbed = f != null && f.isScrollMode();
        if (f != null && f.isEnabled()) {
            f.keyRepeated(keyCode);
        }
        if (!grabbed && isNavigation(action)) {
            moveFocus(action);
        }
    }

    public void onPointerPressed(int px, int py) {
        pointerPressed(px, py);
    }

    public void onPointerDragged(int px, int py) {
        pointerDragged(px, py);
    }

    /**
     * The release goes to the component that got the press, then the pointer handlers run.
     */
    public void onPointerReleased(int px, int py) {
        pointerReleased(px, py);
        if (!eventHandlers.isEmpty()) {
            fire(eventHandlers, new SelectionItem(this, px, py));
        }
    }

    /**
     * Lays the form out for a new size of w by h.
     */
    protected void onLayout(int w, int h) {
        layoutContainer();
    }

    // === Animation ==========================================================

    /**
     * Keeps calling animate() on the component on every tick while it stays in this form.
     */
    public final void registerAnimated(Animation a) {
        addOnce(animations, a);
    }

    public final void removeAnimated(Animation a) {
        animations.removeElement(a);
    }

    /**
     * One animation tick: every registered animation advances, and the components that changed
     * are repainted. Components no longer in this form are dropped. Returns true when something
     * changed.
     */
    public boolean animate() {
        boolean changed = false;
        Animation[] copy = new Animation[animations.size()];
        animations.copyInto(copy);
        for (int i = 0; i < copy.length; i++) {
            Animation a = copy[i];
            if (a instanceof Component && ((Component) a).getComponentForm() != this) {
                animations.removeElement(a);
                continue;
            }
            if (a.animate()) {
                changed = true;
                if (a instanceof Component) {
                    ((Component) a).repaint();
                }
            }
        }
        return changed;
    }
}
