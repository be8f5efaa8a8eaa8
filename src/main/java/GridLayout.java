/**
 * Arranges components in a configurable grid of rows and columns.
 * Supports uniform fixed-size cells with automatic dimension calculation.
 */
public final class GridLayout extends Layout {
	private int rows;
	private int columns;
	private boolean fixedSize;

	public GridLayout(int rows, int columns) {
		this.rows = rows;
		this.columns = columns;
		// A column count below 1 would make width / columns in layoutContainer divide by zero.
		if (rows < 1 || columns < 1) {
			throw new IllegalArgumentException("rows and columns must be greater then zero");
		}
	}

	/**
	 * Works only in fixed-size mode, where it overwrites rows and columns. Columns are as many
	 * cells of the widest child's preferred width as fit in width, at least 1, and rows round up.
	 * Example: 7 children, widest 40, width 130 gives 3 columns and 3 rows, since 7 / 3 = 2 and 2
	 * * 3 < 7.
	 */
	private void computeGridSize(Panel container, int width) {
		if (fixedSize) {
			int componentCount = container.getComponentCount();
			int maxWidth = 0;

			int index;
			for (index = 0; index < componentCount; ++index) {
				int childWidth = container.getComponent(index).getPreferredWidth();
				if (childWidth > maxWidth) {
					maxWidth = childWidth;
				}
			}

			// A width narrower than the widest child is replaced by the screen width, so the
			// column count follows the screen instead.
			if (width < maxWidth) {
				width = Platform.getInstance().getScreenWidth();
			}
			if (maxWidth <= 0) {
				columns = 1;
			} else {
				columns = Math.max(width / maxWidth, 1);
			}

			rows = componentCount / columns;
			if (rows * columns < componentCount) {
				++rows;
			}
			// With no children the row count would be 0; it is kept at 1.
			if (rows == 0) {
				rows = 1;
			}
		}
	}

    /**
     * Places children row by row in cells of equal width, width / columns, and equal height, the
     * tallest child's preferred height. computeGridSize must run before cellWidth is taken, since
     * it may change columns.
     */
    public final void layoutContainer(Panel container) {
        int width = container.getWidth() - container.getScrollbarWidth() - container.getStyle().getPaddingOriented(false, 3) - container.getStyle().getPaddingOriented(false, 2);
        int height = container.getHeight() - container.getScrollbarHeight() - container.getStyle().getPaddingOriented(false, 1) - container.getStyle().getPaddingOriented(false, 0);
        int componentCount = container.getComponentCount();
        computeGridSize(container, width);
        int xOffset = container.getStyle().getPaddingOriented(container.isRightToLeft(), 2);
        int yOffset = container.getStyle().getPaddingOriented(false, 0);

        boolean reverseDirection;
        if (reverseDirection = container.isRightToLeft()) {
            xOffset += container.getScrollbarWidth();
        }

        int colCount = columns;
        int cellWidth = width / columns;
        int maxHeight = 0;

        // First pass: compute max height of children
        for (int i = 0; i < componentCount; ++i) {
            int h = container.getComponent(i).getPreferredHeight();
            maxHeight = Math.max(maxHeight, h);
        }

        // Adjust height if not fixed-size
        if (!fixedSize) {
            // Rows needed: with more children than rows * columns, the count divided by columns
            // rounded up, else the configured rows. For example, 5 children in a 2 by 2 grid need
            // 3 rows, so a height of 300 makes each row at least 100.
            int estimatedRows = (componentCount > rows * columns) ?
                    (componentCount / columns + (componentCount % columns == 0 ? 0 : 1)) :
                    rows;
            maxHeight = Math.max(maxHeight, height / estimatedRows);
        }

        int currentRow = 0;

        for (int i = 0; i < componentCount; ++i) {
            Component child = container.getComponent(i);
            Style style = child.getStyle();

            int marginLeft = style.getMarginOriented(container.isRightToLeft(), 2);
            int marginTop = style.getMarginOriented(false, 0);

            // Right to left, the column index is mirrored, so the first child lands in the
            // rightmost cell.
            int x;
            if (reverseDirection) {
                x = xOffset + (colCount - 1 - (i % colCount)) * cellWidth + marginLeft;
            } else {
                x = xOffset + (i % colCount) * cellWidth + marginLeft;
            }

            child.setX(x);
            int marginRight = style.getMarginOriented(container.isRightToLeft(), 3);
            int cellInnerWidth = cellWidth - marginLeft - marginRight;

            // Special case for the rightmost column (the first one right-to-left)
            if (reverseDirection ? i % columns == 0 : i % columns == columns - 1) {
                // Integer division leaves spare width; the rightmost column takes it: width 100
                // in 3 columns gives 33, 33, 34.
                cellInnerWidth += xOffset + width - (x + cellInnerWidth + marginRight);
            }

            child.setWidth(cellInnerWidth);
            // A child's height is the row height less its top and bottom margins, while y steps by
            // the full row height.
            child.setHeight(maxHeight - marginTop - style.getMarginOriented(false, 1));
            child.setY(yOffset + currentRow * maxHeight + marginTop);

            // Moves to the next row after each run of columns children.
            if ((i + 1) % columns == 0) {
                ++currentRow;
            }
        }
    }

    /**
     * Preferred size is the largest child with margins, times the columns and the needed rows,
     * plus the container's padding. computeGridSize runs first with the container's current width,
     * so fixed-size mode uses its recomputed counts.
     */
    public final Size preferredLayoutSize(Panel container) {
        int maxWidth = 0;
        int maxHeight = 0;
        int componentCount = container.getComponentCount();

        for (int i = 0; i < componentCount; ++i) {
            Component child = container.getComponent(i);
            maxWidth = Math.max(maxWidth, child.getPreferredWidth() + child.getStyle().getMarginOriented(false, 2) + child.getStyle().getMarginOriented(false, 3));
            maxHeight = Math.max(maxHeight, child.getPreferredHeight() + child.getStyle().getMarginOriented(false, 0) + child.getStyle().getMarginOriented(false, 1));
        }

        computeGridSize(container, container.getWidth());

        if (columns > 1) {
            maxWidth *= columns;
        }

        // A single configured row still grows when children overflow it: 3 children in a 1 by 2
        // grid give twice the tallest height.
        if (rows > 1 || componentCount > columns) {
            maxHeight *= componentCount > rows * columns
                    ? componentCount / columns + (componentCount % columns == 0 ? 0 : 1)
                    : rows;
        }

        maxWidth += container.getStyle().getPaddingOriented(false, 2) + container.getStyle().getPaddingOriented(false, 3);
        maxHeight += container.getStyle().getPaddingOriented(false, 0) + container.getStyle().getPaddingOriented(false, 1);

        return new Size(maxWidth, maxHeight);
    }

	public final String toString() {
		return "GridLayout";
	}

	/**
	 * Because computeGridSize rewrites rows and columns in fixed-size mode, two layouts that were
	 * equal can differ after a layout pass.
	 */
	public final boolean equals(Object other) {
		return super.equals(other) && ((GridLayout) other).rows == rows && ((GridLayout) other).columns == columns && ((GridLayout) other).fixedSize == fixedSize;
	}

	/**
	 * Nothing turns this off again; from here on, every layout and size pass recomputes rows and
	 * columns from the children.
	 */
	public final void enableFixedSize() {
		fixedSize = true;
	}
}
