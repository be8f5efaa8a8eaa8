/**
 * Horizontal and vertical arranger.
 */
public final class BoxLayout
extends Layout {

	// === Orientation ========================================

	private int axis;

	// === Lifecycle ==========================================

	/**
	 * Creates a new layout.
	 * 
	 * @param axis
	 *            box orientation: 1 lines the components up horizontally, 2 vertically.
	 */
	public BoxLayout( final int axis ) {
		super();
		this.axis = axis;
	}

	// === Arrangement -------------------------------------------------------

	/**
	 * Positions components sequentially, lining them up either horizontally or vertically.
	 */
	public final void layoutContainer( final Panel panel ) {
		// The content area excludes the scrollbar and the padding on both sides.
		final int parentWidth = panel.getViewportWidth() - panel.getScrollbarWidth() - panel.getStyle().getPaddingOriented(
				false, 3 ) - panel.getStyle().getPaddingOriented( false, 2 );
		final int parentHeight = panel.getViewportHeight() - panel.getScrollbarHeight() - panel.getStyle().getPaddingOriented(
				false, 1 ) - panel.getStyle().getPaddingOriented( false, 0 );
		int offsetX = panel.getStyle().getPaddingOriented( panel.isRightToLeft(), 2 );
		int offsetY = panel.getStyle().getPaddingOriented( false, 0 );
		// mirrored layouts start after the scrollbar
		boolean lineStart = panel.isRightToLeft();
		if ( lineStart ) {
			offsetX += panel.getScrollbarWidth();
		}
		final int lineStartX = offsetX;

		for ( int next = 0, last = panel.getComponentCount(); next < last; ++next ) {
			final Component item = panel.getComponent( next );
			final Style scheme = item.getStyle();

			if ( axis == 2 ) {
				// calculate offset, on the y line
				int height = item.getPreferredHeight();
				offsetY += scheme.getMarginOriented( false, 0 );

				// check outside
				if ( offsetY >= parentHeight ) {
					height = 0;
				}
				else if ( offsetY + height
						- panel.getStyle().getPaddingOriented( false, 0 ) > parentHeight ) {
					height = parentHeight - offsetY - scheme.getMarginOriented( false, 1 );
				}

				item.setWidth( parentWidth - (scheme.getMarginOriented( lineStart, 2 )) - (scheme.getMarginOriented(
						lineStart, 3 )) );

				item.setHeight( height );
				item.setX( offsetX + scheme.getMarginOriented( lineStart, 2 ) );
				item.setY( offsetY );

				// Advances by the height actually set, so cut or hidden children take no extra
				// space.
				offsetY += (item.getHeight() + scheme.getMarginOriented( false, 1 ));

			}
			else {
				// calculate offset, on the x line
				int width = item.getPreferredWidth();
				offsetX += scheme.getMarginOriented( false, 2 );

				// check outside
				if ( offsetX >= parentWidth ) {
					width = 0;
				}
				else if ( offsetX + width
						- panel.getStyle().getPaddingOriented( false, 2 ) > parentWidth ) {
					width = parentWidth - offsetX - scheme.getMarginOriented( false, 3 );
				}

				item.setWidth( width );
				item.setHeight( parentHeight - scheme.getMarginOriented( false, 0 )
						- scheme.getMarginOriented( false, 1 ) );

				if ( lineStart ) {
					// Mirrors the position: parentWidth 200, lineStartX 10, offsetX 30 and width
					// 50 give x 140.
					item.setX( parentWidth + lineStartX - (offsetX - lineStartX) - width );
				}
				else {
					item.setX( offsetX );
				}

				item.setY( offsetY + scheme.getMarginOriented( false, 0 ) );

				offsetX += (item.getWidth() + scheme.getMarginOriented( false, 3 ));
			}

		}
	}

	/**
	 * Calculates the minimal size of the panel to fit all its components: the sum along
	 * the box axis and the maximum across it.
	 */
	public final Size preferredLayoutSize( final Panel target ) {
		int requiredWidth = 0;
		int requiredHeight = 0;

		for ( int next = 0, last = target.getComponentCount(); next < last; ++next ) {
			final Component item = target.getComponent( next );
			final Style c = item.getStyle();

			if ( axis != 2 ) {
				requiredWidth += (item.getPreferredWidth() + c.getMarginOriented( false, 2 ) + c
						.getMarginOriented( false, 3 ));
				requiredHeight = Math.max( requiredHeight, item.getPreferredHeight()
						+ c.getMarginOriented( false, 0 ) + c.getMarginOriented(
						false, 1 ) );
			}
			else {
				requiredHeight += (item.getPreferredHeight() + c.getMarginOriented( false, 0 ) + c
						.getMarginOriented( false, 1 ));
				requiredWidth = Math.max( requiredWidth, item.getPreferredWidth() +
						c.getMarginOriented( false, 2 ) + c.getMarginOriented(
						false, 3 ) );
			}
		}

		return new Size( requiredWidth
				+ target.getStyle().getPaddingOriented( false, 2 ) + target
				.getStyle().getPaddingOriented( false, 3 ), requiredHeight
				+ target.getStyle().getPaddingOriented( false, 0 ) + target.getStyle()
				.getPaddingOriented( false, 1 ) );
	}

	public final String toString() {
		if ( axis == 1 ) {
			return "BoxLayout X";
		}
		return "BoxLayout Y";
	}

	/**
	 * Two objects are considered equal if they align children in the same direction.
	 */
	public final boolean equals( Object to ) {
		// The superclass check guarantees the same class, so the cast cannot fail.
		if ( super.equals( to ) && axis == (( (BoxLayout) to ).axis) ) {
			return true;
		}
		return false;
	}

}
