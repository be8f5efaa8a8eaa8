/**
 * Layout of a tabbed pane's content: every child gets the whole area, and only the child of the
 * selected tab is shown.
 */
public final class MenuLayout extends Layout {
    private final TabbedPane tabs;

    public MenuLayout(TabbedPane tabs) {
        this.tabs = tabs;
    }

    public final void layoutContainer(Panel panel) {
        Style s = panel.getStyle();
        // Sides 2 and 3 are read through the panel's right-to-left flag; each child fills the area
        // inside the padding, e.g. width 100 with side paddings 4 and 6 gives x 4 and w 90.
        int x = s.getPaddingOriented(panel.isRightToLeft(), 2);
        int y = s.getPadding(0);
        int w = panel.getWidth() - x - s.getPaddingOriented(panel.isRightToLeft(), 3);
        int h = panel.getHeight() - y - s.getPadding(1);
        // A selected index of -1 matches no child, so every child is hidden.
        int selected = tabs.getSelectedIndex();
        for (int i = 0; i < panel.getComponentCount(); i++) {
            Component c = panel.getComponent(i);
            c.setVisible(i == selected);
            c.setX(x);
            c.setY(y);
            c.setWidth(w);
            c.setHeight(h);
        }
    }

    /**
     * Children share one area, so the preferred size is the widest and tallest child plus the
     * padding.
     */
    public final Size preferredLayoutSize(Panel panel) {
        int w = 0;
        int h = 0;
        for (int i = 0; i < panel.getComponentCount(); i++) {
            Component c = panel.getComponent(i);
            w = Math.max(w, c.getPreferredWidth());
            h = Math.max(h, c.getPreferredHeight());
        }
        Style s = panel.getStyle();
        return new Size(w + s.getPadding(2) + s.getPadding(3), h + s.getPadding(0) + s.getPadding(1));
    }
}
