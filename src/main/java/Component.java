import java.util.Hashtable;

/**
 * Base of every widget. The position is relative to the parent panel; painting happens with the
 * graphics translated to the parent's origin (and its scroll), so paint draws at getX(), getY().
 * Pointer coordinates are absolute screen coordinates. Key hooks receive raw key codes.
 */
public abstract class Component implements Animation {
    private int x;
    private int y;
    private int width;
    private int height;
    /** Set by Panel when the component is added, cleared when it is removed. */
    Panel parent;

    private Style style;
    private Style selectedStyle;
    private Style pressedStyle;
    private Style disabledStyle;
    private String styleName;
    private String name;

    private boolean focusable = true;
    private boolean visible = true;
    private boolean enabled = true;
    private boolean focused;
    private boolean selected;
    private boolean rightToLeft;
    private boolean scrollMode;
    private boolean smoothScrolling = true;
    private boolean stretched;

    /** Fixed preferred size set by the owner; null means computed. */
    private Size preferredSize;
    private Size cachedSize;
    private boolean sizeDirty = true;

    private int scrollX;
    private int scrollY;
    private boolean scrollableX;
    private boolean scrollableY;
    private boolean scrollVisible = true;

    private int lastDragX;
    private int lastDragY;
    private boolean dragging;
    private boolean pointerDown;

    private Hashtable clientProperties;
    private boolean initialized;

    private Component upNeighbor;
    private Component downNeighbor;
    private Component leftNeighbor;
    private Component rightNeighbor;

    protected Component() {
    }

    // === Geometry ===========================================================

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public final int getBottom() {
        return getY() + getHeight();
    }

    public void setSize(Size size) {
        setWidth(size.getWidth());
        setHeight(size.getHeight());
    }

    public final void setBounds(int x, int y, int width, int height) {
        setX(x);
        setY(y);
        setWidth(width);
        setHeight(height);
    }

    /**
     * X on the screen: the own x plus every ancestor's x, less the ancestors' scroll.
     */
    public final int getAbsoluteX() {
        int ax = getX();
        for (Panel p = parent; p != null; p = p.parent) {
            ax += p.getX() - p.getScrollX();
        }
        return ax;
    }

    public final int getAbsoluteY() {
        int ay = getY();
        for (Panel p = parent; p != null; p = p.parent) {
            ay += p.getY() - p.getScrollY();
        }
        return ay;
    }

    /**
     * The component's own rectangle in its parent's coordinates.
     */
    public final Bounds getFocusBounds() {
        return new Bounds(getX(), getY(), getWidth(), getHeight());
    }

    /**
     * True when the absolute point lies inside the component.
     */
    public boolean contains(int px, int py) {
        int ax = getAbsoluteX();
        int ay = getAbsoluteY();
        return px >= ax && px < ax + getWidth() && py >= ay && py < ay + getHeight();
    }

    public final boolean containsPoint(int px, int py) {
        return contains(px, py);
    }

    /**
     * The deepest visible component at the absolute point: this component for a leaf that
     * contains it, null when the point is outside.
     */
    public Component componentAt(int px, int py) {
        if (isVisible() && contains(px, py)) {
            return this;
        }
        return null;
    }

    // === Preferred size =====================================================

    /**
     * The size the component asks for. A size set with setPreferredSize wins; otherwise
     * computePreferredSize runs again only after the size was marked dirty.
     */
    public Size getPreferredSize() {
        if (preferredSize != null) {
            return preferredSize;
        }
        if (cachedSize == null || sizeDirty) {
            sizeDirty = false;
            Size computed = computePreferredSize();
            if (stretched) {
                computed = new Size(Math.max(computed.getWidth(), Platform.getInstance().getScreenWidth()), computed.getHeight());
            }
            cachedSize = computed;
        }
        return cachedSize;
    }

    /**
     * A stretched component asks for the whole screen width; layouts then give it all the width
     * its row has.
     */
    public void setStretched(boolean stretched) {
        this.stretched = stretched;
        setSizeDirty(true);
    }

    /**
     * Default for components without content of their own: just the padding.
     */
    protected Size computePreferredSize() {
        Style s = getStyle();
        return new Size(s.getPadding(isRightToLeft(), 2) + s.getPadding(isRightToLeft(), 3), s.getPadding(0) + s.getPadding(1));
    }

    public void setPreferredSize(Size size) {
        preferredSize = size;
        sizeDirty = true;
    }

    public final void setPreferredWidth(int w) {
        setPreferredSize(new Size(w, getPreferredHeight()));
    }

    public final void setPreferredHeight(int h) {
        setPreferredSize(new Size(getPreferredWidth(), h));
    }

    public int getPreferredWidth() {
        return getPreferredSize().getWidth();
    }

    public int getPreferredHeight() {
        return getPreferredSize().getHeight();
    }

    /**
     * With auto size off the current preferred size is frozen; turning it on again lets it follow
     * the content.
     */
    public final void setAutoSize(boolean auto) {
        if (auto) {
            preferredSize = null;
        } else {
            preferredSize = getPreferredSize();
        }
        sizeDirty = true;
    }

    /**
     * Sizes the component to its preferred size.
     */
    public final void pack() {
        setSize(getPreferredSize());
    }

    /**
     * The size of everything the component shows, which can exceed its bounds when it scrolls.
     */
    public final Size getContentSize() {
        return computeScrollSize();
    }

    /**
     * Size of the scrolled content; the preferred size unless a component shows more than it
     * asks room for.
     */
    protected Size computeScrollSize() {
        return getPreferredSize();
    }

    public final int getTotalHeight() {
        Style s = getStyle();
        return getHeight() + s.getMargin(0) + s.getMargin(1);
    }

    /**
     * Space the style keeps around the content: padding plus margin, as {top, bottom, left, right}.
     */
    public final int[] getInsets() {
        Style s = getStyle();
        int[] insets = new int[4];
        for (int i = 0; i < 4; i++) {
            insets[i] = s.getPadding(i) + s.getMargin(i);
        }
        return insets;
    }

    // === Invalidation =======================================================

    /**
     * Marks the preferred size to be measured again; the panels around the component are marked
     * too, as their size follows their children's.
     */
    public final void setSizeDirty(boolean dirty) {
        sizeDirty = dirty;
        if (dirty && parent != null) {
            parent.setSizeDirty(true);
        }
    }

    /**
     * Asks the platform to paint the form again; only components of the form on screen ask.
     */
    public void repaint() {
        Display2 current = Display2.getCurrent();
        if (isVisible() && current != null && getComponentForm() == current) {
            Platform.getInstance().requestRepaint(this);
        }
    }

    public void repaint(int x, int y, int w, int h) {
        repaint();
    }

    public final void repaintAll() {
        Display2 form = getComponentForm();
        if (form != null) {
            form.repaint();
        } else {
            repaint();
        }
    }

    /**
     * Repaints; when the preferred size has changed the enclosing form is laid out again first.
     */
    public void refresh() {
        if (sizeDirty && preferredSize == null && cachedSize != null && parent != null) {
            Size old = cachedSize;
            if (!old.equals(getPreferredSize())) {
                revalidate();
                return;
            }
        }
        repaint();
    }

    /**
     * Lays the enclosing form (or the topmost panel) out again and repaints it.
     */
    public void revalidate() {
        setSizeDirty(true);
        Component root = this;
        for (Panel p = parent; p != null; p = p.parent) {
            root = p;
        }
        if (root instanceof Panel) {
            ((Panel) root).layoutContainer();
        }
        root.repaint();
    }

    public final void relayout() {
        revalidate();
    }

    public final void updateLayout() {
        setSizeDirty(true);
        if (parent != null) {
            revalidate();
        }
    }

    public final void updateLayout(boolean size, boolean paint) {
        if (size) {
            setSizeDirty(true);
            if (parent != null) {
                revalidate();
            }
        }
        if (paint) {
            repaint();
        }
    }

    /**
     * Hook: lays out what the component holds inside its bounds.
     */
    void doLayout() {
    }

    // === Style ==============================================================

    /**
     * The normal (unselected) style; created from the style id on first use.
     */
    public Style getStyle() {
        if (style == null) {
            initStyles();
        }
        return style;
    }

    private void initStyles() {
        if (style == null) {
            style = new Style(Strings.getComponentStyle(styleName));
        }
        if (selectedStyle == null) {
            selectedStyle = new Style(Strings.getComponentSelectedStyle(styleName));
        }
    }

    public void setStyle(Style s) {
        style = s;
        setSizeDirty(true);
    }

    public final void setUnselectedStyle(Style s) {
        setStyle(s);
    }

    public final void setNormalStyle(Style s) {
        setStyle(s);
    }

    public final Style getSelectedStyle() {
        if (selectedStyle == null) {
            initStyles();
        }
        return selectedStyle;
    }

    public final void setSelectedStyle(Style s) {
        selectedStyle = s;
        setSizeDirty(true);
    }

    public final Style getFocusedStyle() {
        return getSelectedStyle();
    }

    public final void setFocusedStyle(Style s) {
        setSelectedStyle(s);
    }

    /**
     * The style shown while pressed; falls back to the selected style.
     */
    public final Style getHighlightStyle() {
        if (pressedStyle == null) {
            pressedStyle = new Style(getSelectedStyle());
        }
        return pressedStyle;
    }

    public final void setPressedStyle(Style s) {
        pressedStyle = s;
    }

    public final Style getDisabledStyle() {
        if (disabledStyle == null) {
            disabledStyle = new Style(getStyle());
        }
        return disabledStyle;
    }

    public final void setDisabledStyle(Style s) {
        disabledStyle = s;
    }

    /**
     * The style for the current state: disabled, pressed, focused, or normal.
     */
    public Style getCurrentStyle() {
        if (!isEnabled() && disabledStyle != null) {
            return disabledStyle;
        }
        if (pointerDown && pressedStyle != null) {
            return pressedStyle;
        }
        if (hasFocus()) {
            return getSelectedStyle();
        }
        return getStyle();
    }

    /**
     * Replaces the normal and selected styles with fresh copies of the named styles.
     */
    public void setUIID(String id) {
        styleName = id;
        style = new Style(Strings.getComponentStyle(id));
        selectedStyle = new Style(Strings.getComponentSelectedStyle(id));
        setSizeDirty(true);
    }

    public final void setStyleClass(String id) {
        setUIID(id);
    }

    public final void setStyleName(String id) {
        setUIID(id);
    }

    public final String getStyleName() {
        return styleName == null ? "" : styleName;
    }

    /**
     * Copies the given style into the normal and selected slots.
     */
    public final void applyStyle(Style s) {
        setStyle(new Style(s));
        setSelectedStyle(new Style(s));
    }

    /**
     * Takes the named styles again, dropping any changes made to them.
     */
    public final void applyStyles() {
        if (styleName != null) {
            setUIID(styleName);
        }
    }

    /**
     * Keeps an extra style in step with the component's font changes.
     */
    public final void registerStyle(Style s) {
        if (s != null && s.getFont() == null) {
            s.setFont(getStyle().getFont());
        }
    }

    public final void setName(String name) {
        this.name = name;
        if (styleName == null) {
            styleName = name;
        }
    }

    public final String getName() {
        return name;
    }

    public final void setId(String id) {
        name = id;
    }

    public void setFont(TextMetrics font) {
        getStyle().setFont(font);
        setSizeDirty(true);
    }

    public final void setFocusedFont(TextMetrics font) {
        getSelectedStyle().setFont(font);
        setSizeDirty(true);
    }

    /**
     * Font by size index (see Style.setTextSize) for the normal and selected styles.
     */
    public void setTextSize(int index) {
        getStyle().setTextSize(index);
        getSelectedStyle().setTextSize(index);
        setSizeDirty(true);
    }

    public final void setColor(int color) {
        getStyle().setFgColor(color);
    }

    public final void setAlignment(int alignment) {
        getStyle().setAlignment(alignment);
        getSelectedStyle().setAlignment(alignment);
    }

    // === State ==============================================================

    public boolean isFocusable() {
        return focusable && visible && enabled;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setHidden(boolean hidden) {
        setVisible(!hidden);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isDisabled() {
        return !isEnabled();
    }

    public final void setActive(boolean active) {
        setEnabled(active);
        repaint();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelectable() {
        return focusable;
    }

    /**
     * True for a component that is only painted by another one (a list's cell view) and is not
     * part of a form itself; such components do not register animations.
     */
    public final boolean isPaintOnly() {
        return getComponentForm() == null;
    }

    public final boolean isRightToLeft() {
        return rightToLeft;
    }

    public final void setRightToLeft(boolean rtl) {
        rightToLeft = rtl;
    }

    public final boolean isInitialized() {
        return initialized;
    }

    public final Object getClientProperty(String key) {
        return clientProperties == null ? null : clientProperties.get(key);
    }

    public final void putClientProperty(String key, Object value) {
        if (clientProperties == null) {
            clientProperties = new Hashtable();
        }
        if (value == null) {
            clientProperties.remove(key);
        } else {
            clientProperties.put(key, value);
        }
    }

    // === Parent and form ====================================================

    public final Panel getParent() {
        return parent;
    }

    /**
     * The form this component is in, or null while it is not part of one.
     */
    public final Display2 getComponentForm() {
        Component c = this;
        while (c != null) {
            if (c instanceof Display2) {
                return (Display2) c;
            }
            c = c.parent;
        }
        return null;
    }

    public final Display2 getDisplay() {
        return getComponentForm();
    }

    /**
     * The form that keeps calling animate() on registered components.
     */
    public final Display2 getAnimator() {
        Display2 form = getComponentForm();
        return form != null ? form : Display2.getCurrent();
    }

    // === Focus ==============================================================

    public final boolean hasFocus() {
        return focused;
    }

    public final boolean isFocused() {
        return focused;
    }

    /**
     * Called by the form when focus arrives or leaves.
     */
    final void setFocus(boolean focus) {
        if (focused == focus) {
            return;
        }
        focused = focus;
        if (focus) {
            focusGained();
        } else {
            focusLost();
        }
        repaint();
    }

    public final void requestFocus() {
        Display2 form = getComponentForm();
        if (form != null) {
            form.focusComponent(this, true);
        }
    }

    void focusGained() {
        onFocusGained();
    }

    void focusLost() {
        onFocusLost();
    }

    void onFocusGained() {
        AppCore.getInstance().getLookAndFeel().onAttach(this);
    }

    void onFocusLost() {
    }

    public final void setUpNeighbor(Component c) {
        upNeighbor = c;
    }

    public final void setDownNeighbor(Component c) {
        downNeighbor = c;
    }

    public final void setLeftNeighbor(Component c) {
        leftNeighbor = c;
    }

    public final void setRightNeighbor(Component c) {
        rightNeighbor = c;
    }

    /**
     * The neighbour set for a game action (1 up, 6 down, 2 left, 5 right), or null.
     */
    final Component getNeighbor(int action) {
        switch (action) {
            case 1:
                return upNeighbor;
            case 6:
                return downNeighbor;
            case 2:
                return leftNeighbor;
            case 5:
                return rightNeighbor;
            default:
                return null;
        }
    }

    // === Keys and pointer ===================================================

    public void keyPressed(int keyCode) {
    }

    public void keyReleased(int keyCode) {
    }

    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
        keyReleased(keyCode);
    }

    /**
     * A whole key stroke: press then release.
     */
    public void handleKey(int keyCode) {
        keyPressed(keyCode);
        keyReleased(keyCode);
    }

    public void pointerPressed(int px, int py) {
        pointerDown = true;
        startDrag(px, py);
    }

    /**
     * Takes the point as the start of a drag; panels do it for the child they hand a press to,
     * as a child's own pointerPressed may not.
     */
    final void startDrag(int px, int py) {
        dragging = false;
        lastDragX = px;
        lastDragY = py;
    }

    /**
     * Drags scroll the nearest scrollable component (this one or an ancestor).
     */
    public void pointerDragged(int px, int py) {
        dragging = true;
        int dx = lastDragX - px;
        int dy = lastDragY - py;
        lastDragX = px;
        lastDragY = py;
        for (Component c = this; c != null; c = c.parent) {
            if (c.isScrollable()) {
                c.scrollBy(dx, dy);
                break;
            }
        }
    }

    public void pointerReleased(int px, int py) {
        pointerDown = false;
        if (!dragging && isFocusable() && !hasFocus()) {
            requestFocus();
        }
    }

    public void multiPointerPressed(int[] xs, int[] ys) {
        pointerPressed(xs[0], ys[0]);
    }

    public void multiPointerReleased(int[] xs, int[] ys) {
        pointerReleased(xs[0], ys[0]);
    }

    /**
     * Forgets a pressed pointer, so the coming release does not count as a tap.
     */
    public final void cancelPointer() {
        pointerDown = false;
        dragging = true;
    }

    public final boolean isDragging() {
        return dragging;
    }

    /**
     * Entry points used for overlays and the soft-key bar: the event goes to this component's own
     * pointer hooks.
     */
    public void onPointerPressed(int px, int py) {
        pointerPressed(px, py);
    }

    public void onPointerDragged(int px, int py) {
        pointerDragged(px, py);
    }

    public void onPointerReleased(int px, int py) {
        pointerReleased(px, py);
    }

    /**
     * A whole tap at the absolute point: press then release.
     */
    public void handlePointer(int px, int py) {
        onPointerPressed(px, py);
        onPointerReleased(px, py);
    }

    /**
     * Hook for a click, run by buttons before their listeners.
     */
    protected void onClick() {
        requestFocus();
    }

    // === Scrolling ==========================================================

    public boolean isScrollable() {
        return scrollableX || scrollableY;
    }

    public void setScrollable(boolean scrollable) {
        scrollableY = scrollable;
        if (!scrollable) {
            scrollX = 0;
            scrollY = 0;
        }
    }

    public final void setScrollableX(boolean scrollable) {
        scrollableX = scrollable;
    }

    public final void setScrollableY(boolean scrollable) {
        scrollableY = scrollable;
    }

    public final boolean isScrollableX() {
        return scrollableX;
    }

    public final boolean isVerticalScrollEnabled() {
        return scrollableY;
    }

    public final void setScrollVisible(boolean visible) {
        scrollVisible = visible;
    }

    public final boolean isScrollVisible() {
        return scrollVisible;
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }

    public void setScrollX(int sx) {
        scrollX = sx;
        repaint();
    }

    public void setScrollY(int sy) {
        scrollY = sy;
        repaint();
    }

    /**
     * Scrolls vertically to the given offset, kept inside the content.
     */
    public final void scrollTo(int sy) {
        setScrollY(clampScroll(sy, getContentSize().getHeight() - getHeight()));
    }

    final void scrollBy(int dx, int dy) {
        if (scrollableX && dx != 0) {
            setScrollX(clampScroll(scrollX + dx, getContentSize().getWidth() - getWidth()));
        }
        if (scrollableY && dy != 0) {
            setScrollY(clampScroll(scrollY + dy, getContentSize().getHeight() - getHeight()));
        }
    }

    private static int clampScroll(int value, int max) {
        return Math.max(0, Math.min(value, Math.max(0, max)));
    }

    /**
     * Scrolls this component so that the rectangle (in the coordinates of the content of this
     * component) is visible; the owner argument names the component the rectangle belongs to.
     */
    public final void scrollRectToVisible(Bounds rect, Component owner) {
        if (!isScrollable()) {
            if (parent != null) {
                parent.scrollRectToVisible(new Bounds(rect.getLeft() + getX(), rect.getTop() + getY(), rect.getSize().getWidth(), rect.getSize().getHeight()), owner);
            }
            return;
        }
        int top = rect.getTop();
        int bottom = top + rect.getSize().getHeight();
        int sy = scrollY;
        if (bottom > sy + getHeight()) {
            sy = bottom - getHeight();
        }
        if (top < sy) {
            sy = top;
        }
        if (sy != scrollY) {
            setScrollY(clampScroll(sy, getContentSize().getHeight() - getHeight()));
        }
    }

    /**
     * A component in scroll mode keeps the arrow keys for itself instead of letting the form
     * move the focus.
     */
    public final void setScrollMode(boolean on) {
        scrollMode = on;
    }

    public final boolean isScrollMode() {
        return scrollMode;
    }

    /**
     * Takes the look and feel's default for animated scrolling; this toolkit scrolls in one step
     * either way, so the value is only kept.
     */
    public final void setAppearance(boolean smooth) {
        smoothScrolling = smooth;
    }

    // === Lifecycle ==========================================================

    /**
     * Runs when the component becomes part of a shown form.
     */
    void attach() {
        if (!initialized) {
            initialized = true;
            initComponent();
        }
        installHooks();
    }

    /**
     * Runs when the component leaves a shown form.
     */
    void detach() {
        uninstallHooks();
    }

    /**
     * One-time set-up hook, run on the first attach.
     */
    void initComponent() {
    }

    protected void installHooks() {
    }

    protected void uninstallHooks() {
    }

    /**
     * Hook run when an icon changed; the label family re-registers animated icons here.
     */
    void updateIcon() {
        setSizeDirty(true);
    }

    /**
     * Hook: the space the layout gave the component across its main axis.
     */
    public void setAvailableWidth(int w) {
        setWidth(w);
    }

    /**
     * Hook for text coming back from the platform text editor.
     */
    void textEdited(String text) {
        repaint();
    }

    protected void onShow() {
    }

    protected void onHide() {
    }

    // === Animation ==========================================================

    /**
     * Called by the form on every animation tick while registered; true asks for a repaint.
     */
    public boolean animate() {
        return false;
    }

    // === Painting ===========================================================

    /**
     * Paints this component: clipped to its bounds, background, then content shifted by the
     * scroll. The graphics is translated to the parent's origin.
     */
    void paintInternal(GraphicsContext g) {
        if (!isVisible() || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        int[] clip = g.getClip();
        g.clipRect(getX(), getY(), getWidth(), getHeight());
        if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
            paintBackground(g);
            int sx = getScrollX();
            int sy = getScrollY();
            g.translate(-sx, -sy);
            paint(g);
            g.translate(sx, sy);
            if (scrollableY && scrollVisible && this instanceof Panel) {
                paintScrollbar(g);
            }
        }
        g.setClip(clip);
    }

    /**
     * Paints the whole component tree from the top: the entry the platform uses for the current
     * form.
     */
    public final void paintComponent(GraphicsContext g) {
        paintInternal(g);
    }

    /**
     * Draws the component's own content; nothing for a plain component.
     */
    public void paint(GraphicsContext g) {
    }

    /**
     * Paints the current style's background over the bounds.
     */
    public void paintBackground(GraphicsContext g) {
        paintStyleBackground(g, getCurrentStyle(), getX(), getY(), getWidth(), getHeight());
    }

    /**
     * Runs the style's painter over the rectangle; without one, fills it with the background
     * colour unless the style is transparent.
     */
    static void paintStyleBackground(GraphicsContext g, Style s, int x, int y, int w, int h) {
        ResultListener painter = s.getBorder();
        if (painter != null) {
            painter.onResult(g, new Bounds(x, y, w, h));
        } else if (s.getBgTransparency() != 0) {
            g.setColor(s.getBgColor());
            g.fillRect(x, y, w, h);
        }
    }

    /**
     * A thin thumb on the right edge while the content is taller than the bounds.
     */
    private void paintScrollbar(GraphicsContext g) {
        int content = getContentSize().getHeight();
        int h = getHeight();
        if (content <= h) {
            return;
        }
        ScrollStyle laf = AppCore.getInstance().getLookAndFeel();
        int w = Math.max(2, laf.getPreferredHeight());
        int thumbH = Math.max(4, h * h / content);
        int thumbY = getY() + (h - thumbH) * getScrollY() / Math.max(1, content - h);
        g.setColor(laf.getThumbColor());
        g.fillRect(getX() + getWidth() - w, thumbY, w, thumbH);
    }
}
