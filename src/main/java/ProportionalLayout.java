/**
 * Lays out a soft-key bar of a fixed number of slots: each child keeps its preferred size and
 * sits on the bottom edge. The first child is at the left edge and the second at the right edge;
 * any further child follows the first from left to right.
 */
public final class ProportionalLayout extends Layout {
    private final int columns;

    public ProportionalLayout(int columns) {
        this.columns = columns;
    }

    public final void layoutContainer(Panel panel) {
        Style s = panel.getStyle();
        int left = s.getPadding(2);
        int right = panel.getWidth() - s.getPadding(3);
        int bottom = panel.getHeight() - s.getPadding(1);
        int nextX = left;
        int count = Math.min(columns, panel.getComponentCount());
        for (int i = 0; i < count; i++) {
            Component c = panel.getComponent(i);
            Style cs = c.getStyle();
            int w = Math.min(c.getPreferredWidth(), Math.max(0, right - left));
            int h = c.getPreferredHeight();
            c.setWidth(w);
            c.setHeight(h);
            c.setY(bottom - h - cs.getMargin(1));
            if (i == 1) {
                c.setX(right - w - cs.getMargin(3));
            } else {
                c.setX(nextX + cs.getMargin(2));
                nextX += cs.getMargin(2) + w + cs.getMargin(3);
            }
        }
    }

    public final Size preferredLayoutSize(Panel panel) {
        int w = 0;
        int h = 0;
        int count = Math.min(columns, panel.getComponentCount());
        for (int i = 0; i < count; i++) {
            Component c = panel.getComponent(i);
            Style cs = c.getStyle();
            w += c.getPreferredWidth() + cs.getMargin(2) + cs.getMargin(3);
            h = Math.max(h, c.getPreferredHeight() + cs.getMargin(0) + cs.getMargin(1));
        }
        Style s = panel.getStyle();
        return new Size(w + s.getPadding(2) + s.getPadding(3), h + s.getPadding(0) + s.getPadding(1));
    }
}
