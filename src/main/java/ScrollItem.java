/**
 * Wrapper component to be put inside scroll list.
 */
final class ScrollItem extends Component {

    ScrollItem(ContainerList list, Object item) {
        this.parentList = list;
        // While the list is suspended no item takes focus. Otherwise a Component keeps its own
        // focusability and any other value is focusable.
        if (ContainerList.isEntriesUnfocusable(list)) {
            setFocusable(false);
        } else {
            if (item instanceof Component) {
                setFocusable(((Component) item).isFocusable());
            } else {
                setFocusable(true);
            }
        }
        this.value = item;
    }

    public final boolean isFocusable() {
        // On pointer devices items take focus only while keypad navigation is on.
        return super.isFocusable() && (!Platform.getInstance().hasPointer() || Platform.isKeypadNavigation());
    }

    final void onFocusGained() {
        selectInModel();
    }

    public final void paintBackground(GraphicsContext g) {
        // do nothing
    }

    public final void paintBorder(GraphicsContext g) {
        // do nothing
    }

    /**
     * Paints the view created for the item inside this component's bounds.
     */
    public final void paint(GraphicsContext g) {
        // A new view is built on every paint with the current index and focus. The bounds are
        // restored afterwards so later painting is not clipped to this item.
        Component child = createTarget();
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        child.setX(x);
        child.setY(y);
        child.setWidth(w);
        child.setHeight(h);
        int[] cache = g.getClip();
        g.clipRect(x, y, w, h);
        child.paintBackground(g);
        child.paint(g);
        g.setClip(cache);
    }

    public final Size computePreferredSize() {
        // The preferred size is measured once and cached in cachedSize; later changes to the view's
        // size are not seen.
        return cachedSize == null ? (cachedSize = createTarget().getPreferredSize()) : cachedSize;
    }

    private Component createTarget() {
        return ContainerList.getRenderer(parentList).createView(value, parentList.indexOf(this), hasFocus());
    }

    public final void pointerPressed(int tx, int ty) {
        super.pointerPressed(tx, ty);
        selectInModel();
    }

    private void selectInModel() {
        // Both focus arriving and pointer presses select this item's index in the model.
        ContainerList.getModel(parentList).setSelectedIndex(parentList.indexOf(this));
    }

    static Object getValue(ScrollItem entry) {
        return entry.value;
    }

    /**
     * Shows another value in the entry; its size is measured again.
     */
    static void setValue(ScrollItem entry, Object item) {
        entry.value = item;
        entry.cachedSize = null;
        entry.setSizeDirty(true);
        entry.repaint();
    }

    private Size cachedSize;

    private Object value;

    private final ContainerList parentList;

}
