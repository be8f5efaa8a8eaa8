/**
 * Arranges components by lining up all components sequentially into rows. Contrary to
 * its name, it doesn't support flowing components around other ones.
 */
public final class FlowLayout
extends Layout {

	/**
	 * Whether to stretch the components of a row to consume the available width.
	 */
	private boolean stretch;

	/**
	 * Horizontal alignment of the rows.
	 */
	private int mainAlign = 2;
	/**
	 * Vertical alignment of the components within a row.
	 */
	private int crossAlign = 0;

	// === Lifecycle ==================================
	public FlowLayout( byte dummy ) {
		super();
	}

	/**
	 * Creates a new Flow layout with centered rows.
	 */
	public FlowLayout() {
		mainAlign = 4;
	}

	/**
	 * Calculates the location of each component and collates into lines.
	 */
	public final void layoutContainer( final Panel target ) {
		int panelOffsetX = target.getStyle().getPaddingOriented( target.isRightToLeft(), 2 );
		final int parentWidth = target.getViewportWidth() - target.getScrollbarWidth() - target.getStyle().getPaddingOriented(
				target.isRightToLeft(), 3 ) - panelOffsetX;

		// line direction
		boolean lineStart = target.isRightToLeft();

		// orientate to direction
		if ( lineStart ) {
			panelOffsetX += target.getScrollbarWidth();
		}
		final int lineStartX = panelOffsetX;

		int offsetY = target.getStyle().getPaddingOriented( false, 0 );
		int lineMaxHeight = 0;
		int lowOffsetLine = offsetY;
		int lineOffsetIndex = 0; // index of the first component in the row
		for ( int next = 0, last = target.getComponentCount(); next < last; ++next ) {
			final Component item = target.getComponent( next );
			final Style scheme = item.getStyle();

			// A child is never wider than the content area minus its margins.
			// Not below 0: a panel not yet sized has no room left after its paddings.
			final int width = Math.max( 0, Math.min( parentWidth - ((scheme.getMarginOriented(
					false, 2 )) + (scheme.getMarginOriented( false,
					3 ))), item.getPreferredWidth() ) );
			item.setWidth( width );
			item.setHeight( item.getPreferredHeight() );

			// Wraps only when the row already holds a child and this one would pass the right
			// edge. The first child of a row never wraps, even when too wide.
			if ( panelOffsetX != target.getStyle().getPaddingOriented( lineStart, 2 )
					&& panelOffsetX + item.getPreferredWidth() > parentWidth ) {
				// => rowStart
				alignRow( target, target.getStyle().getPaddingOriented( lineStart, 2 ),
						lowOffsetLine, parentWidth - panelOffsetX, lineMaxHeight, lineOffsetIndex,
						next );
				// Check if stretch the row
				distributeExtra( target, parentWidth, lineOffsetIndex, next );

				panelOffsetX = lineStartX + item.getStyle().getMarginOriented( false,
						2 );

				// layout
				lowOffsetLine = lowOffsetLine + lineMaxHeight;

				offsetY = lowOffsetLine
						+ (item.getStyle().getMarginOriented( false, 0 ));

				if ( lineStart ) {
					item.setX( Math.max( parentWidth + lineStartX - (panelOffsetX - lineStartX)
							- item.getPreferredWidth(), scheme.getMarginOriented( false, 2 ) ) );
				}
				else {
					item.setX( panelOffsetX );
				}
				item.setY( offsetY );

				lineMaxHeight = item.getPreferredHeight() + (item.getStyle().getMarginOriented( false,
						0 ))
						+ (item.getStyle().getMarginOriented( false, 1 ));
				// next
				panelOffsetX = panelOffsetX + (item.getPreferredWidth() + item.getStyle().getMarginOriented( false,
						3 ));
				// The child that wrapped starts the next row.
				lineOffsetIndex = next;
			}
			else {
				// next layout
				final int end = panelOffsetX + (item.getStyle().getMarginOriented( false, 2 ));

				if ( lineStart ) {
					item.setX( Math.max( parentWidth + lineStartX - (end - lineStartX) - item.getPreferredWidth(),
							scheme.getMarginOriented( false, 2 ) ) );
				}
				else {
					item.setX( end );
				}
				item.setY( lowOffsetLine + item.getStyle().getMarginOriented( item.isRightToLeft(), 0 ) );

				// next
				panelOffsetX = end + (item.getPreferredWidth() + item.getStyle().getMarginOriented( false,
						3 ));
				lineMaxHeight = Math.max( lineMaxHeight, item.getPreferredHeight()
						+ (item.getStyle().getMarginOriented( false, 0 )) + (item
						.getStyle().getMarginOriented( false, 1 )) );
			}
		}

		// The final row is aligned and stretched after the loop, since no wrap closes it.
		alignRow( target, target.getStyle().getPaddingOriented( lineStart, 2 ),
				lowOffsetLine, parentWidth - panelOffsetX, lineMaxHeight, lineOffsetIndex,
				target.getComponentCount() );
		// Check if stretch the row
		distributeExtra( target, parentWidth, lineOffsetIndex, target.getComponentCount() );
	}

	/**
	 * Distributes the remaining space of a row equally to each component contained in the
	 * row.
	 * 
	 * @param target
	 *            the target panel
	 * @param availableWidth
	 *            the available width
	 * @param lineBegin
	 *            the line begin index
	 * @param lineEnd
	 *            the line end index
	 */
	private void distributeExtra( final Panel target, final int availableWidth, final int lineBegin,
			final int lineEnd ) {
		if ( stretch ) {
			// Only child widths are taken from the available width, not their margins.
			int add = availableWidth;
			// count only the elements needed for this row
			for ( int i = lineBegin; i < lineEnd; i++ ) {
				add -= (target.getComponent( i ).getWidth());
			}
			if ( add > 0 && lineEnd - lineBegin > 0 ) {
				Component c;
				final int howmuch = add / (lineEnd - lineBegin);
				// Every child gets the quotient and the last also gets the remainder. Adding 10
				// across 3 children gives 3, 3 and 4. Each child is shifted by the growth of those
				// before it, leftward in right-to-left rows.
				final int remainer = howmuch + add % (lineEnd - lineBegin);
				if ( howmuch > 0 ) {
					int xinc = 0;
					final boolean lineStart = target.isRightToLeft();
					for ( int k = lineBegin; k < lineEnd - 1; k++ ) {
						c = target.getComponent( k );
						c.setWidth( c.getWidth() + howmuch );
						if ( lineStart ) {
							xinc += howmuch;
							c.setX( c.getX() - xinc );
						}
						else {
							c.setX( c.getX() + xinc );
							xinc += howmuch;
						}
					}
					c = target.getComponent( lineEnd - 1 );
					if ( lineStart ) {
						c.setX( c.getX() - (xinc + remainer) );
					}
					else {
						c.setX( c.getX() + xinc );
					}
					c.setWidth( c.getWidth() + remainer );
				}
				else {
					// small, put in last one
					c = target.getComponent( lineEnd - 1 );
					c.setWidth( c.getWidth() + remainer );
				}
			}
		}
	}

	/**
	 * Update positions of row components (all components between <code>lowIndex</code>
	 * and <code>highIndex</code>).
	 * 
	 * @param target
	 *            the target panel
	 * @param basePositionX
	 *            base offset
	 * @param basePositionY
	 *            the vertical offset
	 * @param remainingX
	 *            the horizontal remaining
	 * @param lineHeight
	 *            the row max height
	 * @param lowIndex
	 *            the low index in the row, inclusive
	 * @param highIndex
	 *            the high index in the row, exclusive
	 */
	private void alignRow( final Panel target, int basePositionX, final int basePositionY,
			final int remainingX, final int lineHeight, final int lowIndex, final int highIndex ) {
		// Alignment 3 shifts the row by all of the free width and 4 by half, leftward in
		// right-to-left panels. Other values do not move it.
		switch ( mainAlign ) {
			case 3: {
				basePositionX += remainingX;
				break;
			}
			case 4: {
				if ( target.isRightToLeft() ) {
					basePositionX -= remainingX / 2;
					break;
				}
				basePositionX += remainingX / 2;
				break;
			}
		}
		final Style p = target.getStyle();

		final int paddingX = p.getPadding( 2 ) + p.getPadding( 3 );
		for ( int k = lowIndex; k < highIndex; k++ ) {
			final Component d = target.getComponent( k );
			final Style c = d.getStyle();
			final int dx = c.getMarginOriented( false, 2 )
					+ c.getMarginOriented( false, 3 );
			// shift only components narrower than the content area
			if ( d.getWidth() + dx < target.getWidth() - paddingX ) {
				d.setX( d.getX() + basePositionX );
			}
			int lineAlign = d.getStyle().getMarginOriented( false, 0 );
			// Cross alignment 1 and 4 place children against the panel height, not the row height,
			// and never above their top margin.
			switch ( crossAlign ) {
				case 1: {
					d.setY( basePositionY + Math.max( lineAlign, target.getHeight() - d.getHeight() ) );
					break;
				}
				case 4: {
					d.setY( basePositionY + Math.max( lineAlign, (target.getHeight() - d.getHeight()) / 2 ) );
					break;
				}
				default: {
					d.setY( basePositionY + lineAlign );
				}
			}
		}
	}

	/**
	 * Estimates the minimum size, unless it is stretched.
	 */
	public final Size preferredLayoutSize( Panel target ) {
		int containerWidth = target.getWidth();
		// A panel not yet sized is validated first, but the width read before is still used.
		if ( containerWidth == 0 ) {
			target.validate();
		}
		int maxInLineWidth = 0;
		int maxInLineHeight = 0;

		int xRow = 0;
		Style p = target.getStyle();
		int paddingX = p.getPadding( 2 ) + p.getPadding( 3 );
		for ( int i = 0, c = target.getComponentCount(); i < c; i++ ) {
			Component d = target.getComponent( i );
			maxInLineHeight = Math.max( maxInLineHeight, d.getPreferredHeight()
					+ (d.getStyle().getMarginOriented( false, 0 )) + (d
					.getStyle().getMarginOriented( false, 1 )) );
			int size = d.getPreferredWidth() + (d.getStyle().getMarginOriented( false, 3 ))
					+ (d.getStyle().getMarginOriented( false, 2 ));
			xRow += size;
			// Rows are estimated only when the panel is wider than its padding. Each row after the
			// first adds the height of the child that started it.
			if ( containerWidth > paddingX && xRow >= containerWidth && i > 0 ) {
				maxInLineHeight += (d.getPreferredHeight() + (d.getStyle().getMarginOriented( false, 0 )) + (d
						.getStyle().getMarginOriented( false, 1 )));
				maxInLineWidth = Math.max( xRow, maxInLineWidth );
				xRow = size;
			}
		}
		maxInLineWidth = Math.max( xRow, maxInLineWidth );

		return new Size( maxInLineWidth
				+ (target.getStyle().getPaddingOriented( false, 2 )) + (target
						.getStyle().getPaddingOriented( false, 3 )),
				maxInLineHeight + (target.getStyle().getPaddingOriented( false, 0 ))
						+ (target.getStyle().getPaddingOriented( false, 1 )) );
	}

	public final String toString() {
		return "FlowLayout";
	}

	/**
	 * Stretch or not the components of a row in case their widths do not fill the
	 * available width.
	 * 
	 * @param stretch
	 *            the stretch to set
	 */
	public final void setStretch( boolean stretch ) {
		this.stretch = stretch;
	}


	/**
	 * Align all the elements in the center of the cross axis.
	 */
	public final void setCrossAlignCenter() {
		this.crossAlign = 4;
	}

	/**
	 * Align all the elements in the center of the main axis.
	 */
	public final void setMainAlignCenter() {
		this.mainAlign = 4;
	}

	/**
	 * Two FlowLayouts are equal when they align children the same way.
	 * 
	 * @param to
	 *            the compare object.
	 * @return <strong>true</strong> when this layout is similar to the other one.
	 */
	public final boolean equals( Object to ) {
		// The superclass check makes the cast safe. Layouts that differ only in stretch are not
		// equal.
		if ( super.equals( to ) && ( (FlowLayout) to ).mainAlign == mainAlign
				&& ( (FlowLayout) to ).crossAlign == crossAlign
				&& ( (FlowLayout) to ).stretch == stretch ) {
			return true;
		}
		return false;
	}

}
