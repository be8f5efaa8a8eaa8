/**
 * Places up to five children by the constraints "North", "South", "East", "West" and
 * "Center": North and South take their preferred height across the whole width, East and West
 * their preferred width, and Center gets what is left. Hidden children take no space.
 */
public final class BorderLayout extends Layout {
    /**
     * One reference per region; adding a second child under the same constraint overwrites this
     * slot, so only the newest child is placed.
     */
    private Component north;
    private Component south;
    private Component east;
    private Component west;
    private Component center;
    /** When set, East and West are as tall as the whole panel instead of the band between. */
    private boolean stretch;

    /**
     * Lets East and West run the full height of the panel, beside North and South.
     */
    public final void setStretch() {
        stretch = true;
    }

    /**
     * A null constraint means "Center". A child put where another one is replaces it in the
     * layout (the old child stays in the panel but is no longer placed).
     */
    public final void addLayoutComponent(Object constraints, Component what, Panel enclosing) {
        // The constraint is compared through toString and case-sensitively, so "north" falls
        // through to the exception.
        String where = constraints == null ? "Center" : constraints.toString();
        if ("North".equals(where)) {
            north = what;
        } else if ("South".equals(where)) {
            south = what;
        } else if ("East".equals(where)) {
            east = what;
        } else if ("West".equals(where)) {
            west = what;
        } else if ("Center".equals(where)) {
            center = what;
        } else {
            // An unknown constraint leaves every slot as it was.
            throw new IllegalArgumentException("cannot add to layout: unknown constraint " + where);
        }
    }

    public final void removeLayoutComponent(Component what) {
        // Matching is by identity, checked North, South, East, West, Center in turn; a child held
        // in two slots loses only the first, and an unplaced child is ignored.
        if (what == north) {
            north = null;
        } else if (what == south) {
            south = null;
        } else if (what == east) {
            east = null;
        } else if (what == west) {
            west = null;
        } else if (what == center) {
            center = null;
        }
    }

    public final Object getLayoutConstraints(Component comp) {
        if (comp == north) {
            return "North";
        } else if (comp == south) {
            return "South";
        } else if (comp == east) {
            return "East";
        } else if (comp == west) {
            return "West";
        } else if (comp == center) {
            return "Center";
        }
        // A child that is in no slot has no constraint.
        return null;
    }

    private static boolean shown(Component c) {
        // Null and invisible children are skipped both here and in the preferred size, so they
        // take no space.
        return c != null && c.isVisible();
    }

    private static int marginsX(Component c) {
        Style s = c.getStyle();
        // Horizontal margins are read oriented for the child's own direction, so left and right
        // follow right-to-left text.
        return s.getMarginOriented(c.isRightToLeft(), 2) + s.getMarginOriented(c.isRightToLeft(), 3);
    }

    private static int marginsY(Component c) {
        Style s = c.getStyle();
        return s.getMargin(0) + s.getMargin(1);
    }

    /**
     * Sets the child's bounds to the given cell less its margins.
     */
    private static void place(Component c, int x, int y, int w, int h) {
        Style s = c.getStyle();
        int left = s.getMarginOriented(c.isRightToLeft(), 2);
        int top = s.getMargin(0);
        c.setX(x + left);
        c.setY(y + top);
        // The size is clamped at zero, so margins wider than the cell give an empty child rather
        // than a negative one. For example, a 50-pixel cell with margins 3 and 4 puts the child at
        // x + 3, 43 pixels wide.
        c.setWidth(Math.max(0, w - marginsX(c)));
        c.setHeight(Math.max(0, h - marginsY(c)));
    }

    public final void layoutContainer(Panel panel) {
        Style s = panel.getStyle();
        boolean rtl = panel.isRightToLeft();
        int left = s.getPaddingOriented(rtl, 2);
        // The usable width leaves out the scrollbar as well as the right padding.
        int right = panel.getViewportWidth() - panel.getScrollbarWidth() - s.getPaddingOriented(rtl, 3);
        int top = s.getPadding(0);
        int bottom = panel.getViewportHeight() - s.getPadding(1);
        // The full band is kept for the stretch case, before North and South shrink it.
        int outerTop = top;
        int outerBottom = bottom;
        // In right-to-left panels the East child goes on the left and the West child on the right.
        Component westSide = rtl ? east : west;
        Component eastSide = rtl ? west : east;

        if (shown(north)) {
            // The cell includes the margins, and top moves past it. A preferred height of 20 with
            // margins 2 and 2 takes 24 pixels, and the child gets height 20.
            int h = north.getPreferredHeight() + marginsY(north);
            place(north, left, top, right - left, h);
            top += h;
        }
        if (shown(south)) {
            int h = south.getPreferredHeight() + marginsY(south);
            place(south, left, bottom - h, right - left, h);
            bottom -= h;
        }
        // Without stretch, the sides fill only the band left between North and South.
        int sideTop = stretch ? outerTop : top;
        int sideBottom = stretch ? outerBottom : bottom;
        if (shown(westSide)) {
            int w = westSide.getPreferredWidth() + marginsX(westSide);
            place(westSide, left, sideTop, w, sideBottom - sideTop);
            left += w;
        }
        if (shown(eastSide)) {
            int w = eastSide.getPreferredWidth() + marginsX(eastSide);
            place(eastSide, right - w, sideTop, w, sideBottom - sideTop);
            right -= w;
        }
        // With stretch, North and South are placed again between the sides, which have already
        // narrowed left and right. They keep the heights set above, so top and bottom stay valid
        // for Center.
        if (stretch) {
            if (shown(north)) {
                place(north, left, outerTop, right - left, north.getHeight() + marginsY(north));
            }
            if (shown(south)) {
                place(south, left, outerBottom - south.getHeight() - marginsY(south), right - left, south.getHeight() + marginsY(south));
            }
        }
        if (shown(center)) {
            // Center takes whatever rectangle remains; it can shrink to zero when the sides need
            // more than the panel has.
            place(center, left, top, right - left, bottom - top);
        }
    }

    public final Size preferredLayoutSize(Panel panel) {
        // The middle row puts West, Center and East side by side: their widths add up and the
        // tallest sets the height. For example, 30 + 100 + 30 gives 160, and a 200-wide North then
        // makes the width 200.
        int middleW = 0;
        int middleH = 0;
        if (shown(west)) {
            middleW += west.getPreferredWidth() + marginsX(west);
            middleH = Math.max(middleH, west.getPreferredHeight() + marginsY(west));
        }
        if (shown(east)) {
            middleW += east.getPreferredWidth() + marginsX(east);
            middleH = Math.max(middleH, east.getPreferredHeight() + marginsY(east));
        }
        if (shown(center)) {
            middleW += center.getPreferredWidth() + marginsX(center);
            middleH = Math.max(middleH, center.getPreferredHeight() + marginsY(center));
        }
        int w = middleW;
        int h = middleH;
        if (shown(north)) {
            w = Math.max(w, north.getPreferredWidth() + marginsX(north));
            h += north.getPreferredHeight() + marginsY(north);
        }
        if (shown(south)) {
            w = Math.max(w, south.getPreferredWidth() + marginsX(south));
            h += south.getPreferredHeight() + marginsY(south);
        }
        Style s = panel.getStyle();
        // Padding is added on all four sides; the scrollbar width is not counted here.
        return new Size(w + s.getPadding(2) + s.getPadding(3), h + s.getPadding(0) + s.getPadding(1));
    }

    public final boolean equals(Object to) {
        // Two border layouts are equal only when their stretch settings match as well.
        return super.equals(to) && stretch == ((BorderLayout) to).stretch;
    }

    public final int hashCode() {
        // The inherited hash is kept, so layouts that are equal still hash alike whatever stretch
        // holds.
        return super.hashCode();
    }
}
