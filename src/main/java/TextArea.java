/*
 * Multi-line text field that wraps its text into lines for the look and feel to paint and size,
 * and opens the platform text editor for input. setText stores the text and drops the cached
 * lines; getWrappedLines rebuilds them through wrapText whenever the cache is empty or the inner
 * width has changed, and row counts, line access and layout all go through it. While focused, keys
 * scroll by whole lines. The editor opens with the current limits on a tap, on a plain key, or on
 * release of a key pressed with game action 8. textEdited stores the result and tells the
 * listener.
 */
import java.util.Vector;

public class TextArea extends Component
{
    private ResultListener2 listener;
    private int mode;
    /**
     * Shared lower bound for maxLength in the one-argument constructor; a longer initial text
     * raises the limit for that instance.
     */
    private static int defaultMaxLength = 124;
    private int scrollStep;
    /**
     * Chars in this set become spaces in the working copy during wrapping, so they act as break
     * points.
     */
    private String wrapChars;
    private int constraints;
    private String text;
    private String tag;
    private boolean enabled;
    private int maxLength;
    private int minLength;
    private int minRows;
    private int padding;
    /**
     * Cache of wrapped lines; null means the next getWrappedLines must rebuild it. It is written
     * under this object's lock in setText and wrapText.
     */
    private Vector lines;
    /**
     * Inner width (width minus horizontal padding) the cache was built for; -1 forces the first
     * wrap.
     */
    private int cachedWidth;
    /**
     * Added to the font height for each line in the scroll arithmetic.
     */
    private int gap;
    /**
     * Set by keyPressed when the game action is 8 and consumed by keyReleased.
     */
    private boolean escPending;
    private boolean autoGrow;
    /**
     * Wide reference char used to estimate how many chars fit on a line.
     */
    private static char measureChar = 'W';
    /**
     * While set, wrapping is skipped and the whole text becomes a single line.
     */
    private boolean suspended;
    private int lineWidth;
    
    public TextArea(final String text) {
        // The limit is at least defaultMaxLength, or the text length when that is larger; for
        // example, 10-char text gives 124 and 200-char text gives 200.
        this(text, Math.max(TextArea.defaultMaxLength, text.length()));
    }
    
    public TextArea() {
        this("");
    }
    
    private TextArea(final String text, final int maxLength) {
        super();
        this.mode = 0;
        this.scrollStep = 1;
        this.wrapChars = "\t\r";
        this.constraints = 0;
        this.text = "";
        this.tag = "";
        this.enabled = true;
        this.maxLength = TextArea.defaultMaxLength;
        this.minLength = 0;
        this.minRows = 1;
        this.padding = 3;
        this.cachedWidth = -1;
        this.gap = 2;
        this.autoGrow = true;
        this.setStyleName("TextArea");
        // minLength, the shortest text the editor accepts, starts at 0 (no minimum) until setMinLength,
        // which clamps negative values to 0.
        this.minLength = 0;
        this.maxLength = maxLength;
        // setText runs after maxLength is set, so its raise check compares against the final
        // limit.
        this.setText(text);
        this.constraints = 0;
        this.minRows = 1;
        this.padding = 3;
        this.setAppearance(AppCore.getInstance().getLookAndFeel().isScrollEnabled());
        this.applyStyles();
    }
    
    public final void setConstraints(final int constraints) {
        this.constraints = constraints;
    }
    
    public final int getConstraints() {
        return this.constraints;
    }
    
    public final void setAvailableWidth(final int width) {
        super.setAvailableWidth(width);
        this.getWrappedLines();
    }
    
    public final void setText(final String text) {
        this.text = ((text != null) ? text : "");
        this.setSizeDirty(true);
        // A text longer than the limit raises the limit to its length plus one; for example, 130
        // chars against 124 gives 131.
        if (this.maxLength < this.text.length()) {
            this.maxLength = this.text.length() + 1;
        }
        // Cleared under the same lock wrapText holds, so the next getWrappedLines rebuilds for the
        // new text.
        synchronized (this) {
            this.lines = null;
        }
        this.refresh();
    }
    
    public final String getText() {
        return this.text;
    }
    
    public final void setTag(final String tag) {
        this.tag = tag;
    }
    
    public final boolean isEnabled() {
        return this.enabled;
    }
    
    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    public final void setMaxLength(final int maxLength) {
        this.maxLength = maxLength;
    }
    
    /**
     * True when the text is not empty and has at least the minimum length (minLength).
     */
    public final boolean isFilled() {
        return this.text.length() > 0 && this.text.length() >= this.minLength;
    }

    /**
     * Shows at least three rows, so the field looks like a text box even while short.
     */
    public final void setMultiline() {
        this.setMinRows(3);
    }

    public final void setMinLength(final int minLength) {
        this.minLength = ((minLength < 0) ? 0 : minLength);
    }
    
    /**
     * Game action 6 scrolls down by scrollStep lines while content remains below the view, and
     * action 1 scrolls up while the view is scrolled. Each leaves scroll mode once it hits its
     * end, and actions 5 and 2 always leave it.
     */
    public final void keyPressed(final int keyCode) {
        super.keyPressed(keyCode);
        final int action = Platform.getInstance().getGameAction(keyCode);
        this.escPending = (action == 8);
        final Bounds bounds = new Bounds(this.getScrollX(), this.getScrollY(), this.getWidth(), this.getHeight());
        final TextMetrics font = this.getCurrentStyle().getFont();
        if (action == 6) {
            // Content height here is (gap + font height) times the line count; for example, 5
            // lines of a 14-high font with gap 2 give 80, so scrolling continues while scrollY +
            // height is under 80.
            if (this.getScrollY() + this.getHeight() < (this.gap + this.getCurrentStyle().getFont().getHeight()) * this.getWrappedLines().size()) {
                bounds.setTop(bounds.getTop() + (font.getHeight() + this.gap) * this.scrollStep);
                this.scrollRectToVisible(bounds, this);
            }
            else {
                this.setScrollMode(false);
            }
        }
        else if (action == 1) {
            if (this.getScrollY() > 0) {
                // The new top is clamped at 0, so scrolling up never goes above the first line.
                bounds.setTop(Math.max(0, bounds.getTop() - (font.getHeight() + this.gap) * this.scrollStep));
                this.scrollRectToVisible(bounds, this);
            }
            else {
                this.setScrollMode(false);
            }
        }
        if (action == 5 || action == 2) {
            this.setScrollMode(false);
        }
    }
    
    public final void performAction() {
        this.notifyListener();
    }
    
    public final void keyReleased(final int keyCode) {
        final int action = Platform.getInstance().getGameAction(keyCode);
        if (this.enabled) {
            // Only a release after a press with game action 8 counts, and key code 10 also
            // qualifies once escPending is set.
            if (this.escPending && (action == 8 || keyCode == 10)) {
                this.escPending = false;
                this.notifyListener();
            }
            else if (action == 0 && keyCode > 0) {
                Platform.getInstance().openTextEditorOnKey(this, this.minLength, this.maxLength, this.constraints, this.text, this.tag);
            }
        }
    }
    
    public final boolean canScrollDown() {
        return this.isVerticalScrollEnabled() && this.getContentSize().getHeight() > this.getHeight();
    }
    
    /**
     * Does nothing when disabled. The editor receives the current minLength, maxLength, constraints, text
     * and tag.
     */
    protected void notifyListener() {
        if (this.enabled) {
            Platform.getInstance().openTextEditor(this, this.minLength, this.maxLength, this.constraints, this.text, this.tag);
        }
    }
    
    public final void onSelectionStart(final int[] start, final int[] end) {
        this.repaint();
    }
    
    public final void onSelectionEnd(final int[] start, final int[] end) {
        this.repaint();
    }
    
    public final void pointerReleased(final int x, final int y) {
        super.pointerReleased(x, y);
        // A tap opens the editor only when the field is enabled, focused and not ending a drag.
        if (this.enabled && this.hasFocus() && !this.isDragging()) {
            this.notifyListener();
        }
    }
    
    final void focusGained() {
        super.focusGained();
        // Enters scroll mode only when the content is taller than the field; focusLost always
        // leaves it.
        this.setScrollMode(this.canScrollDown());
    }
    
    final void focusLost() {
        super.focusLost();
        this.setScrollMode(false);
    }
    
    public final int getPadding() {
        return this.padding;
    }
    
    public final int getRowCount() {
        // With autoGrow the field grows to its wrapped line count but never drops below minRows;
        // for example, minRows 3 and 5 lines give 5. disableAutoGrow pins the count at minRows.
        if (this.autoGrow) {
            return Math.max(this.minRows, this.getWrappedLines().size());
        }
        return this.minRows;
    }
    
    public final int getMinRows() {
        return this.minRows;
    }
    
    public final void setMinRows(final int minRows) {
        this.setSizeDirty(true);
        this.minRows = minRows;
    }
    
    final void doLayout() {
        this.getWrappedLines();
        super.doLayout();
    }
    
    private Vector getWrappedLines() {
        // re-wrap when nothing is cached or the inner width changed
        if (this.lines == null || this.cachedWidth != this.getWidth() - this.getStyle().getPaddingOriented(false, 3) - this.getStyle().getPaddingOriented(false, 2)) {
            this.wrapText();
            // The size is marked dirty after each rewrap, because a new line count can change the
            // preferred height.
            this.setSizeDirty(true);
        }
        return this.lines;
    }
    
    public final int getLineCount() {
        return this.getWrappedLines().size();
    }
    
    /**
     * Any index past the end returns the last line, and an empty cache returns an empty string.
     */
    public final String getLine(final int index) {
        final Vector wrappedLines = this.getWrappedLines();
        final int size = wrappedLines.size();
        if (size == 0) {
            return "";
        }
        if (index >= size) {
            return (String)wrappedLines.elementAt(size - 1);
        }
        return (String)wrappedLines.elementAt(index);
    }
    
    /**
     * Returns the first '\n' found at or after start and within length chars of it, or -1 when
     * there is none.
     */
    private static int findNewline(final char[] chars, final char c, final int start, final int length) {
        for (int i = start; i < chars.length; ++i) {
            if (i < start + length && chars[i] == '\n') {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Rebuilds lines for the current inner width. Suspended or zero-width fields keep the whole
     * text as one line, and empty text gives no lines. Otherwise it builds one line at a time from
     * lineStart, breaking at the last space or newline before the width runs out, scanning
     * backwards for whitespace when needed, or cutting hard when there is none. Only the char copy
     * is altered, so text itself never changes.
     */
    private synchronized void wrapText() {
        final Style style = this.getStyle();
        this.lines = new Vector();
        this.cachedWidth = this.getWidth() - style.getPaddingOriented(false, 3) - style.getPaddingOriented(false, 2);
        // cachedWidth is stored before the early returns, so the cache counts as fresh for this
        // width even when wrapping is skipped.
        if (this.suspended || this.cachedWidth <= 0) {
            this.lines.addElement(this.text);
            return;
        }
        if (this.text == null || this.text.equals("")) {
            return;
        }
        final char[] chars = this.text.toCharArray();
        int minRows = this.minRows;
        if (this.autoGrow) {
            minRows = Math.max(minRows, this.getWrappedLines().size());
        }
        // measure with the wider of the normal and focused fonts
        TextMetrics textMetrics = style.getFont();
        int charWidth = textMetrics.charWidth(TextArea.measureChar);
        final Style focusedStyle;
        if ((focusedStyle = this.getFocusedStyle()).getFont() != style.getFont()) {
            final int focusedCharWidth;
            if ((focusedCharWidth = focusedStyle.getFont().charWidth(TextArea.measureChar)) > charWidth) {
                charWidth = focusedCharWidth;
                textMetrics = focusedStyle.getFont();
            }
        }
        final Style currentStyle;
        final int horizontalPadding = (currentStyle = this.getCurrentStyle()).getPaddingOriented(false, 3) + currentStyle.getPaddingOriented(false, 2);
        int availableWidth = this.getWidth() - horizontalPadding;
        // Chars per line is estimated from the reference char width and is at least 1; for
        // example, an inner width of 120 and a char width of 8 give 15.
        final int charsPerLine = Math.max(1, availableWidth / charWidth);
        // The scrollbar reduction applies when the estimated row count beats max(2, minRows); for
        // example, 100 chars at 15 per line give 6, which beats 3.
        if (chars.length / charsPerLine > Math.max(2, minRows)) {
            // leave room for the scrollbar
            availableWidth = availableWidth - AppCore.getInstance().getLookAndFeel().getPreferredHeight() - charWidth / 2;
        }
        int lineStart = 0;
        // Measuring jumps ahead by the estimate, clamped to the last char, and the skipped span is
        // measured in one charsWidth call.
        int position = Math.max(Math.min(chars.length - 1, charsPerLine), 0);
        while (position < chars.length) {
            if (position > chars.length) {
                position = chars.length;
            }
            int breakAt = -1;
            String line = "";
            int lineEnd = position;
            this.lineWidth = 0;
            if (position != lineStart) {
                this.lineWidth = textMetrics.charsWidth(chars, lineStart, position - lineStart);
            }
            int index;
            // Adds char widths until the line would reach availableWidth or a newline ends it,
            // remembering the last space or newline in breakAt; lineEnd advances for each char
            // that fit.
            for (index = position; index < chars.length; ++index) {
                char c = chars[index];
                this.lineWidth += textMetrics.charWidth(c);
                if (this.lineWidth >= availableWidth) {
                    break;
                }
                if (this.wrapChars.indexOf(c) > -1) {
                    chars[index] = (c = ' ');
                }
                if (c == ' ' || c == '\n') {
                    breakAt = index;
                    if (c == '\n') {
                        break;
                    }
                }
                ++lineEnd;
            }
            // Stopping at the end of the text or on whitespace makes that stop the break point.
            if (index == chars.length || chars[index] == ' ' || chars[index] == '\n') {
                breakAt = index;
            }
            if (breakAt != -1) {
                final int newline;
                // An earlier newline inside the line wins over a later space, so hard breaks in
                // the text are kept.
                if ((newline = findNewline(chars, '\n', lineStart, breakAt - lineStart)) > -1 && newline < breakAt) {
                    breakAt = newline;
                }
                line = new String(chars, lineStart, breakAt - lineStart);
                // The break char itself is dropped, because the next line starts just after it.
                lineStart = breakAt + 1;
            }
            else {
                // search backwards for the last whitespace on this line
                for (int back = position; breakAt == -1 && back >= lineStart; --back) {
                    final char c;
                    if ((c = chars[back]) == ' ' || c == '\n' || c == '\t') {
                        breakAt = back;
                        final int newline;
                        if ((newline = findNewline(chars, '\n', lineStart, back - lineStart)) > -1 && newline < back) {
                            breakAt = newline;
                        }
                        line = new String(chars, lineStart, breakAt - lineStart);
                        lineStart = breakAt + 1;
                    }
                }
                if (breakAt == -1) {
                    // With no whitespace at all, the line is cut hard at lineEnd. lineEnd is
                    // raised past lineStart so every line takes at least one char, even one
                    // wider than the area.
                    if (lineEnd <= lineStart) {
                        lineEnd = lineStart + 1;
                    }
                    line = new String(chars, lineStart, lineEnd - lineStart);
                    lineStart = lineEnd;
                }
            }
            this.lines.addElement(line);
            position = lineStart;
        }
        // A text ending in '\n' gets an extra empty line for the empty row after that newline.
        if (chars[chars.length - 1] == '\n') {
            this.lines.addElement("");
        }
    }
    
    public final int getGap() {
        return this.gap;
    }
    
    public final void paint(final GraphicsContext graphicsContext) {
        AppCore.getInstance().getLookAndFeel().paintScrollField(graphicsContext, this);
    }
    
    /**
     * Preferred size and scroll size both come from the look and feel, differing only in the flag
     * passed.
     */
    protected final Size computePreferredSize() {
        return AppCore.getInstance().getLookAndFeel().fieldExtent(this, true);
    }
    
    protected final Size computeScrollSize() {
        return AppCore.getInstance().getLookAndFeel().fieldExtent(this, false);
    }
    
    final void setTextAndRefresh(final String text) {
        this.setText(text);
        this.refresh();
    }
    
    /**
     * Receives the editor's result: stores it, which also clears the wrap cache, then notifies the
     * listener when one is set.
     */
    final void textEdited(final String text) {
        super.textEdited(text);
        this.setText(text);
        if (this.listener != null) {
            this.listener.onResult(this);
        }
    }
    
    public final void disableAutoGrow() {
        this.autoGrow = false;
    }
    
    public static char getMeasureChar() {
        return TextArea.measureChar;
    }
    
    /**
     * Takes effect on the next wrap; it does not clear the cache itself.
     */
    public final void setSuspended(final boolean suspended) {
        this.suspended = suspended;
    }
    
    public final void setPendingMode() {
        // mode starts at 0, and this is the only place that changes it, to 4.
        this.mode = 4;
    }
    
    public final int getPendingMode() {
        return this.mode;
    }
    
    public final void setListener(final ResultListener2 listener) {
        this.listener = listener;
    }
}
