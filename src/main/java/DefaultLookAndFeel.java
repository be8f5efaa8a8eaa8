import javax.microedition.lcdui.TextField;

/**
 * The look and feel the application runs with: paints and measures labels, buttons, check boxes,
 * radio buttons and text areas from their current style. Text positions: 0 above the icon, 1
 * below, 2 left of it, 3 right of it. Alignment: 2 left, 3 right, 4 centre.
 */
public final class DefaultLookAndFeel extends ScrollStyle {
    /** Side of the check box and radio circle. */
    private static final int MARK = 10;

    /**
     * Radio buttons are drawn by this look and feel itself, so there are no state images.
     */
    public final Image2[] getRadioButtonImages() {
        return null;
    }

    /**
     * A focused label whose text does not fit starts scrolling it.
     */
    public final void onAttach(Component c) {
        if (c instanceof ScrollingLabel) {
            ScrollingLabel label = (ScrollingLabel) c;
            if (label.hasFocus() && isScrollEnabled() && !label.isScrolling() && label.needsScroll()) {
                label.startScroll(getScrollDelay(), true);
            }
        }
    }

    // === Labels and buttons =================================================

    private static Image2 iconOf(ScrollingLabel label) {
        return label instanceof Button ? ((Button) label).getCurrentIcon() : label.getIcon();
    }

    /**
     * Width and height of text and icon together, without padding.
     */
    private static Size contentSize(ScrollingLabel label, Style style) {
        TextMetrics font = style.getFont();
        String text = label.getText();
        int tw = font.stringWidth(text);
        int th = text == null || text.length() == 0 ? 0 : font.getHeight();
        Image2 icon = iconOf(label);
        if (icon == null) {
            return new Size(tw, Math.max(th, font.getHeight()));
        }
        int iw = icon.getWidth();
        int ih = icon.getHeight();
        int gap = tw > 0 ? label.getGap() : 0;
        if (label.getTextPosition() == 0 || label.getTextPosition() == 1) {
            return new Size(Math.max(tw, iw), th + gap + ih);
        }
        return new Size(tw + gap + iw, Math.max(th, ih));
    }

    private static Size paddedSize(Component c, Style style, Size content, int extraWidth) {
        boolean rtl = c.isRightToLeft();
        return new Size(content.getWidth() + extraWidth + style.getPadding(rtl, 2) + style.getPadding(rtl, 3), content.getHeight() + style.getPadding(0) + style.getPadding(1));
    }

    /**
     * Draws icon and text inside the component's padded area, starting at x offset lead (room
     * left for a check box or radio circle).
     */
    private static void paintLabelContent(GraphicsContext g, ScrollingLabel label, Style style, int lead) {
        boolean rtl = label.isRightToLeft();
        int left = label.getX() + style.getPadding(rtl, 2) + lead;
        int top = label.getY() + style.getPadding(0);
        int width = label.getWidth() - style.getPadding(rtl, 2) - style.getPadding(rtl, 3) - lead;
        int height = label.getHeight() - style.getPadding(0) - style.getPadding(1);
        Size content = contentSize(label, style);
        int x = left;
        int align = style.getAlignment();
        if (align == 4) {
            x = left + Math.max(0, (width - content.getWidth()) / 2);
        } else if (align == 3) {
            x = left + Math.max(0, width - content.getWidth());
        }
        int y = top + (height - content.getHeight()) / 2;

        TextMetrics font = style.getFont();
        String text = label.getText();
        Image2 icon = iconOf(label);
        int textX = x;
        int textY = y;
        if (icon != null) {
            int iw = icon.getWidth();
            int ih = icon.getHeight();
            boolean hasText = text != null && text.length() > 0;
            int gap = hasText ? label.getGap() : 0;
            switch (label.getTextPosition()) {
                case 0:
                    g.drawImage(icon, x + (content.getWidth() - iw) / 2, y + content.getHeight() - ih);
                    textY = y;
                    textX = x + (content.getWidth() - font.stringWidth(text)) / 2;
                    break;
                case 1:
                    g.drawImage(icon, x + (content.getWidth() - iw) / 2, y);
                    textY = y + ih + gap;
                    textX = x + (content.getWidth() - font.stringWidth(text)) / 2;
                    break;
                case 2:
                    g.drawImage(icon, x + content.getWidth() - iw, y + (content.getHeight() - ih) / 2);
                    textY = y + (content.getHeight() - font.getHeight()) / 2;
                    break;
                default:
                    g.drawImage(icon, x, y + (content.getHeight() - ih) / 2);
                    textX = x + iw + gap;
                    textY = y + (content.getHeight() - font.getHeight()) / 2;
                    break;
            }
        }
        if (text == null || text.length() == 0) {
            return;
        }
        g.setFont(font);
        g.setColor(style.getFgColor());
        int room = label.getAvailableWidth() - lead;
        if (label.isScrolling()) {
            int textWidth = font.stringWidth(text);
            int offset = label.getScrollOffset();
            // Once the text has left on one side it comes back in from the other.
            if (offset < -textWidth) {
                offset = room;
                label.setScrollOffset(offset);
            } else if (offset > room) {
                offset = -textWidth;
                label.setScrollOffset(offset);
            }
            int[] clip = g.getClip();
            g.clipRect(textX, textY, Math.max(0, room), font.getHeight());
            g.drawString(text, textX + offset, textY, style.isUnderline());
            g.setClip(clip);
        } else {
            if (label.isWrapEnabled() && room > 0 && font.stringWidth(text) > room) {
                text = shorten(text, font, room);
            }
            g.drawString(text, textX, textY, style.isUnderline());
        }
    }

    /**
     * The longest start of the text that fits with "..." after it.
     */
    private static String shorten(String text, TextMetrics font, int room) {
        String dots = "...";
        int end = text.length();
        while (end > 0 && font.stringWidth(text.substring(0, end)) + font.stringWidth(dots) > room) {
            end--;
        }
        return text.substring(0, end) + dots;
    }

    public final void paintScrollItem(GraphicsContext g, ScrollingLabel label) {
        paintLabelContent(g, label, label.getCurrentStyle(), 0);
    }

    public final Size itemWidth(ScrollingLabel label) {
        Style style = label.getCurrentStyle();
        return paddedSize(label, style, contentSize(label, style), 0);
    }

    /**
     * A pressed (highlighted) button gets its pressed style's background over the normal one.
     */
    private static Style buttonStyle(GraphicsContext g, Button button) {
        Style style = button.getCurrentStyle();
        if (button.isHighlighted()) {
            Style pressed = button.getHighlightStyle();
            if (pressed != style) {
                Component.paintStyleBackground(g, pressed, button.getX(), button.getY(), button.getWidth(), button.getHeight());
                style = pressed;
            }
        }
        return style;
    }

    public final void paintThumb(GraphicsContext g, Button button) {
        paintLabelContent(g, button, buttonStyle(g, button), 0);
    }

    public final Size thumbWidth(Button button) {
        Style style = button.getCurrentStyle();
        return paddedSize(button, style, contentSize(button, style), 0);
    }

    // === Check boxes and radio buttons ======================================

    private static int markY(Button button, Style style) {
        int top = button.getY() + style.getPadding(0);
        int height = button.getHeight() - style.getPadding(0) - style.getPadding(1);
        return top + (height - MARK) / 2;
    }

    /**
     * Check box: a framed square, ticked while the button is toggled on, then the text.
     */
    public final void paintTrack(GraphicsContext g, Button button) {
        Style style = buttonStyle(g, button);
        int x = button.getX() + style.getPadding(button.isRightToLeft(), 2);
        int y = markY(button, style);
        g.setColor(0xFFFFFF);
        g.fillRect(x + 1, y + 1, MARK - 2, MARK - 2);
        g.setColor(style.getFgColor());
        Icon.drawRect(g, x, y, MARK, MARK);
        if (button.isToggle() && button.isToggleState()) {
            g.drawLine(x + 2, y + 5, x + 4, y + 7);
            g.drawLine(x + 4, y + 7, x + 7, y + 2);
            g.drawLine(x + 2, y + 4, x + 4, y + 6);
            g.drawLine(x + 4, y + 6, x + 7, y + 1);
        }
        paintLabelContent(g, button, style, MARK + button.getGap());
    }

    public final Size thumbHeight(Button button) {
        Style style = button.getCurrentStyle();
        Size content = contentSize(button, style);
        return paddedSize(button, style, new Size(content.getWidth(), Math.max(content.getHeight(), MARK)), MARK + button.getGap());
    }

    /**
     * Radio button: a circle, filled in the middle while selected, then the text.
     */
    public final void paintThumbSelected(GraphicsContext g, Button button) {
        Style style = buttonStyle(g, button);
        int x = button.getX() + style.getPadding(button.isRightToLeft(), 2);
        int y = markY(button, style);
        g.setColor(style.getFgColor());
        g.drawOval(x, y, MARK - 1, MARK - 1);
        if (button.isSelected()) {
            g.fillRect(x + 3, y + 3, MARK - 6, MARK - 6);
        }
        paintLabelContent(g, button, style, MARK + button.getGap());
    }

    public final Size trackLength(Button button) {
        return thumbHeight(button);
    }

    // === Text areas =========================================================

    /**
     * The lines of the text area, one below the other; a password field shows stars.
     */
    public final void paintScrollField(GraphicsContext g, TextArea field) {
        Style style = field.getCurrentStyle();
        TextMetrics font = style.getFont();
        boolean rtl = field.isRightToLeft();
        int x = field.getX() + style.getPadding(rtl, 2);
        int y = field.getY() + style.getPadding(0);
        int lineHeight = font.getHeight() + field.getGap();
        boolean password = (field.getConstraints() & TextField.PASSWORD) != 0;
        g.setFont(font);
        g.setColor(style.getFgColor());
        int count = field.getLineCount();
        for (int i = 0; i < count; i++) {
            String line = field.getLine(i);
            if (password) {
                StringBuffer stars = new StringBuffer();
                for (int k = 0; k < line.length(); k++) {
                    stars.append('*');
                }
                line = stars.toString();
            }
            g.drawString(line, x, y + i * lineHeight, style.isUnderline());
        }
    }

    /**
     * With preferred true, the size the text area asks for: its row count of lines (at least one)
     * and the width of its widest line. Otherwise the size of all its lines, which it scrolls
     * through. Before the first layout the text is wrapped to the screen width.
     */
    public final Size fieldExtent(TextArea field, boolean preferred) {
        Style style = field.getCurrentStyle();
        TextMetrics font = style.getFont();
        boolean rtl = field.isRightToLeft();
        int paddingX = style.getPadding(rtl, 2) + style.getPadding(rtl, 3);
        int paddingY = style.getPadding(0) + style.getPadding(1);
        if (field.getWidth() <= 0) {
            field.setAvailableWidth(Platform.getInstance().getScreenWidth());
        }
        int count = field.getLineCount();
        int rows = preferred ? Math.max(1, field.getRowCount()) : Math.max(1, count);
        int widest = 4 * font.charWidth('W');
        for (int i = 0; i < count; i++) {
            widest = Math.max(widest, font.stringWidth(field.getLine(i)));
        }
        int width = widest + paddingX;
        if (preferred) {
            width = Math.min(width, Platform.getInstance().getScreenWidth());
        }
        return new Size(width, rows * (font.getHeight() + field.getGap()) + paddingY);
    }
}
