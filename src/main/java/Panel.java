import java.util.Vector;

/**
 * Component holding other components, placed by a Layout. Children are positioned relative to
 * the panel's origin and painted in order, so later children are drawn above earlier ones.
 */
public class Panel extends Component {
    private final Vector children = new Vector();
    private Layout layout;
    /** The child that focus goes to when the panel is entered. */
    private Component focusTarget;
    private boolean cyclic;
    /** The child that received the last pointer press; drags and the release follow it. */
    private Component pressedChild;
    private boolean validating;

    public Panel() {
        this(new FlowLayout());
    }

    public Panel(Layout layout) {
        this.layout = layout;
        setFocusable(false);
        setUIID("Container");
    }

    // === Children ===========================================================

    /**
     * Inserts a child at the index with a layout constraint (null for none). A component that
     * already has a parent is moved.
     */
    void insert(int index, Object constraint, Component c) {
        if (c.parent != null) {
            c.parent.removeComponent(c);
        }
        index = Math.max(0, Math.min(index, children.size()));
        children.insertElementAt(c, index);
        c.parent = this;
        if (layout != null) {
            layout.addLayoutComponent(constraint, c, this);
        }
        setSizeDirty(true);
        if (isShown()) {
            attachTree(c);
        }
    }

    public void addComponent(Component c) {
        insert(children.size(), null, c);
    }

    public void addComponent(Object constraint, Component c) {
        insert(children.size(), constraint, c);
    }

    public void addComponent(int index, Component c) {
        insert(index, null, c);
    }

    public final void add(Component c) {
        addComponent(c);
    }

    public final void add(Object constraint, Component c) {
        addComponent(constraint, c);
    }

    public final void add(int index, Component c) {
        addComponent(index, c);
    }

    public final void addWithConstraint(Object constraint, Component c) {
        addComponent(constraint, c);
    }

    public final void addChild(Component c) {
        addComponent(c);
    }

    public final void append(Component c) {
        addComponent(c);
    }

    public final void place(String constraint, Component c) {
        addComponent(constraint, c);
    }

    public final void insertComponent(int index, Component c) {
        addComponent(index, c);
    }

    public void removeComponent(Component c) {
        if (!children.removeElement(c)) {
            return;
        }
        if (layout != null) {
            layout.removeLayoutComponent(c);
        }
        Display2 form = getComponentForm();
        if (form != null) {
            form.componentRemoved(c);
        }
        if (isShown()) {
            detachTree(c);
        }
        c.parent = null;
        if (pressedChild == c) {
            pressedChild = null;
        }
        if (focusTarget == c) {
            focusTarget = null;
        }
        setSizeDirty(true);
    }

    public final void remove(Component c) {
        removeComponent(c);
    }

    public final void removeAll() {
        while (!children.isEmpty()) {
            removeComponent((Component) children.lastElement());
        }
    }

    /**
     * Puts neu where old was, with old's layout constraint.
     */
    public final void replace(Component old, Component neu) {
        int index = children.indexOf(old);
        if (index < 0) {
            return;
        }
        Object constraint = layout != null ? layout.getLayoutConstraints(old) : null;
        removeComponent(old);
        insert(index, constraint, neu);
    }

    /**
     * True when c is this panel or lies anywhere inside it.
     */
    public final boolean contains(Component c) {
        for (Component p = c; p != null; p = p.parent) {
            if (p == this) {
                return true;
            }
        }
        return false;
    }

    public final int getComponentCount() {
        return children.size();
    }

    public final int getChildCount() {
        return children.size();
    }

    public int getItemCount() {
        return children.size();
    }

    public final Component getComponent(int index) {
        return (Component) children.elementAt(index);
    }

    public final Component getComponentAt(int index) {
        return getComponent(index);
    }

    public final Component getChild(int index) {
        return getComponent(index);
    }

    /**
     * The child at the index, or null when the index is out of range.
     */
    public final Component getItem(int index) {
        return index >= 0 && index < children.size() ? getComponent(index) : null;
    }

    public final int getComponentIndex(Component c) {
        return children.indexOf(c);
    }

    public final int indexOf(Component c) {
        return children.indexOf(c);
    }

    /**
     * The live list of children.
     */
    public final Vector getChildren() {
        return children;
    }

    // === Layout =============================================================

    public void setLayout(Layout layout) {
        this.layout = layout;
        setSizeDirty(true);
    }

    public final Layout getLayout() {
        return layout;
    }

    /**
     * Places the children with the layout, then lays out every child in turn.
     */
    public void layoutContainer() {
        if (layout != null) {
            layout.layoutContainer(this);
        }
        for (int i = 0; i < children.size(); i++) {
            Component c = getComponent(i);
            if (c instanceof Panel) {
                ((Panel) c).layoutContainer();
            } else {
                c.doLayout();
            }
        }
    }

    /**
     * Lays the panel out now; a call made while a layout is already running is ignored.
     */
    public final void validate() {
        if (!validating) {
            validating = true;
            try {
                layoutContainer();
            } finally {
                validating = false;
            }
        }
    }

    protected Size computePreferredSize() {
        if (layout == null) {
            return super.computePreferredSize();
        }
        return layout.preferredLayoutSize(this);
    }

    /**
     * Width the layout may use: the content width when scrolling sideways, else the own width.
     */
    public final int getViewportWidth() {
        if (isScrollableX()) {
            return Math.max(getWidth(), getPreferredWidth());
        }
        return getWidth();
    }

    public final int getViewportHeight() {
        if (isVerticalScrollEnabled()) {
            return Math.max(getHeight(), getPreferredHeight());
        }
        return getHeight();
    }

    /**
     * Visible width, less a shown vertical scroll bar.
     */
    public final int getViewWidth() {
        return getWidth() - getScrollbarWidth();
    }

    public final int getViewHeight() {
        return getHeight() - getScrollbarHeight();
    }

    /**
     * Thickness of the vertical scroll bar while the content is taller than the panel, else 0.
     */
    public final int getScrollbarWidth() {
        if (isVerticalScrollEnabled() && isScrollVisible() && getHeight() > 0 && getPreferredHeight() > getHeight()) {
            return AppCore.getInstance().getLookAndFeel().getPreferredHeight();
        }
        return 0;
    }

    public final int getScrollbarHeight() {
        if (isScrollableX() && isScrollVisible() && getWidth() > 0 && getPreferredWidth() > getWidth()) {
            return AppCore.getInstance().getLookAndFeel().getPreferredHeight();
        }
        return 0;
    }

    /**
     * Screen y where the content starts: below the top padding, moved by the scroll.
     */
    public final int getContentTop() {
        return getAbsoluteY() + getStyle().getPadding(0) - getScrollY();
    }

    /**
     * Horizontal panels (scrolling sideways) mirror their left and right padding.
     */
    public final boolean isHorizontal() {
        return isScrollableX();
    }

    /**
     * A stretched panel with a flow layout widens the components of each row to fill it.
     */
    public void setStretched(boolean stretched) {
        super.setStretched(stretched);
        if (layout instanceof FlowLayout) {
            ((FlowLayout) layout).setStretch(stretched);
        }
    }

    // === Focus ==============================================================

    public final void setFocusedChild(Component c) {
        focusTarget = c;
    }

    public final void setInitialFocus(Component c) {
        focusTarget = c;
    }

    /**
     * The component focus goes to when the panel is entered: the chosen child if it can take
     * focus, else the first focusable component inside, else null.
     */
    public final Component getContainer() {
        if (focusTarget != null && contains(focusTarget)) {
            if (focusTarget.isFocusable()) {
                return focusTarget;
            }
            if (focusTarget instanceof Panel) {
                Component inner = ((Panel) focusTarget).getContainer();
                if (inner != null) {
                    return inner;
                }
            }
        }
        for (int i = 0; i < children.size(); i++) {
            Component c = getComponent(i);
            if (!c.isVisible()) {
                continue;
            }
            if (c.isFocusable()) {
                return c;
            }
            if (c instanceof Panel) {
                Component inner = ((Panel) c).getContainer();
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /**
     * The focused component when it lies inside this panel, else null.
     */
    public final Component getFocusedItem() {
        Display2 form = getComponentForm();
        Component f = form != null ? form.getFocused() : null;
        return f != null && contains(f) ? f : null;
    }

    /**
     * Whether moving the focus past the last (or first) component inside wraps around.
     */
    public final void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    final boolean isCyclic() {
        return cyclic;
    }

    /**
     * Lets the panel act on a game action: up (1) and down (6) scroll it by a third of its
     * height.
     */
    public final void dispatchKey(int action, Object source) {
        int step = Math.max(1, getHeight() / 3);
        if (action == 1) {
            scrollBy(0, -step);
        } else if (action == 6) {
            scrollBy(0, step);
        }
    }

    // === Overlays ===========================================================

    /**
     * Shows an overlay above the other children. An overlay that has a size but no position is
     * centred in the panel.
     */
    public final void showLayer(BaseScreen layer) {
        if (layer.parent != this) {
            addComponent(layer);
        } else if (children.lastElement() != layer) {
            children.removeElement(layer);
            children.addElement(layer);
        }
        layer.setVisible(true);
        if (!layer.isResizable() && (layer.getWidth() == 0 || layer.getHeight() == 0)) {
            layer.pack();
        }
        if (layer.getX() == 0 && layer.getY() == 0 && layer.getWidth() > 0 && layer.getWidth() < getWidth()) {
            layer.setX((getWidth() - layer.getWidth()) / 2);
            layer.setY(Math.max(0, (getHeight() - layer.getHeight()) / 2));
        }
    }

    // === Pointer ============================================================

    /**
     * The topmost visible child containing the absolute point, or null.
     */
    private Component childAt(int px, int py) {
        for (int i = children.size() - 1; i >= 0; i--) {
            Component c = getComponent(i);
            if (c.isVisible() && c.contains(px, py)) {
                return c;
            }
        }
        return null;
    }

    public Component componentAt(int px, int py) {
        if (!isVisible() || !contains(px, py)) {
            return null;
        }
        Component c = childAt(px, py);
        if (c != null) {
            Component hit = c.componentAt(px, py);
            if (hit != null) {
                return hit;
            }
        }
        return this;
    }

    /**
     * A press goes to the child under the point; the drags and the release that follow go to
     * the same child.
     */
    public void pointerPressed(int px, int py) {
        Component c = childAt(px, py);
        pressedChild = c;
        if (c != null) {
            c.startDrag(px, py);
            c.pointerPressed(px, py);
        } else {
            super.pointerPressed(px, py);
        }
    }

    public void pointerDragged(int px, int py) {
        Component c = pressedChild != null ? pressedChild : childAt(px, py);
        if (c != null) {
            c.pointerDragged(px, py);
        } else {
            super.pointerDragged(px, py);
        }
    }

    public void pointerReleased(int px, int py) {
        Component c = pressedChild != null ? pressedChild : childAt(px, py);
        pressedChild = null;
        if (c != null) {
            c.pointerReleased(px, py);
        } else {
            super.pointerReleased(px, py);
        }
    }

    // === Painting ===========================================================

    /**
     * Paints the children in order, translated to the panel's origin. A panel outside any form (a
     * list's cell view) is first laid out in the bounds it is painted in, with the panels inside it.
     */
    public void paint(GraphicsContext g) {
        if (isPaintOnly() && parent == null) {
            layoutContainer();
        }
        g.translate(getX(), getY());
        for (int i = 0; i < children.size(); i++) {
            getComponent(i).paintInternal(g);
        }
        g.translate(-getX(), -getY());
    }

    // === Attaching ==========================================================

    /**
     * True when the panel is part of the form on screen.
     */
    final boolean isShown() {
        Display2 current = Display2.getCurrent();
        return current != null && getComponentForm() == current;
    }

    static void attachTree(Component c) {
        c.attach();
        if (c instanceof Panel) {
            Vector kids = ((Panel) c).children;
            for (int i = 0; i < kids.size(); i++) {
                attachTree((Component) kids.elementAt(i));
            }
        }
    }

    static void detachTree(Component c) {
        if (c instanceof Panel) {
            Vector kids = ((Panel) c).children;
            for (int i = 0; i < kids.size(); i++) {
                detachTree((Component) kids.elementAt(i));
            }
        }
        c.detach();
    }
}
