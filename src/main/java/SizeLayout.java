/*
 * Places the children of a panel in its padded area. A child whose width or height is 0 is moved
 * to the area's top-left and sized to fill the area, while a child with both sizes set keeps its
 * bounds. The preferred size is the largest child preferred width and height plus padding.
 * Children of 80x20 and 60x30 with padding 2 on each side give 84x34.
 */
import java.util.Enumeration;

public final class SizeLayout extends Layout
{
	// stretches every child without an explicit size over the padded area
	public final void layoutContainer(final Panel panel) {
		final Style style = panel.getStyle();
		final int left = style.getPaddingOriented(panel.isHorizontal(), 2);
		final int top = style.getPaddingOriented(false, 0);
		final int width = panel.getWidth() - left - style.getPaddingOriented(panel.isHorizontal(), 3);
		final int height = panel.getHeight() - top - style.getPaddingOriented(false, 1);
		final Enumeration enumeration = panel.getChildren().elements();
		while (enumeration.hasMoreElements()) {
			final Component component = (Component)enumeration.nextElement();
			if (component.getWidth() != 0 && component.getHeight() != 0) {
				continue;
			}
			component.setX(left);
			component.setY(top);
			component.setWidth(width);
			component.setHeight(height);
		}
	}
	
	public final Size preferredLayoutSize(final Panel panel) {
		int width = 0;
		int height = 0;
		for (int childCount = panel.getChildCount(), i = 0; i < childCount; ++i) {
			final Component child = panel.getChild(i);
			height = Math.max(height, child.getPreferredHeight());
			width = Math.max(width, child.getPreferredWidth());
		}
		final Style style = panel.getStyle();
		return new Size(width + style.getPaddingOriented(false, 2) + style.getPaddingOriented(false, 3), height + style.getPaddingOriented(false, 0) + style.getPaddingOriented(false, 1));
	}
	
	public final boolean isCollapsible() {
		return true;
	}
}
