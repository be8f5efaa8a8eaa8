/*
 * Lays out and draws multi-line text built from appended segments, each a token list paired with
 * its Options. Appending tokenizes text into words, single spaces and newlines, and emoticon
 * images; in emoticon modes 2 and 3 it first splits out <f:...> sections that carry their own
 * style. layoutLines fits the tokens into the width minus padding, breaking lines and truncating
 * with an ellipsis at maxLines or in non-wrapping segments. drawLines stores the result as the
 * cache and paints it when it has a graphics context. Only clear() drops the cache, so sizing and
 * painting reuse the first layout until then.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Multi-line text component with inline styled sections and emoticon images.
 */
public final class WrappedText extends Component {
    /**
     * Minimum line height, 15 below device class 30 and 22 otherwise; layoutLines uses the larger
     * of this and the root font height.
     */
    private static final int lineHeight = Platform.getInstance().getDeviceClass() < 30 ? 15 : 22;
    /**
     * Parallel to WHITESPACE_STRINGS: tokenize emits the string at the same index as the matched
     * character.
     */
    private static final char[] WHITESPACE_CHARS = { ' ', '\n' };
    private static final String[] WHITESPACE_STRINGS = { " ", "\n" };

    /**
     * Maps emoticon codes to icon numbers; its keys also build the direct trie.
     */
    private static final Hashtable EMOTICON_CODES = new Hashtable();

    static {
        EMOTICON_CODES.put("*coin*", new Integer(20));
        EMOTICON_CODES.put("*gift*", new Integer(12));
        EMOTICON_CODES.put("*sticker*", new Integer(55));
        EMOTICON_CODES.put("*thup*", new Integer(17));
        EMOTICON_CODES.put("*thdown*", new Integer(16));
        EMOTICON_CODES.put("*near*", new Integer(4));
        EMOTICON_CODES.put("*meet*", new Integer(26));
        EMOTICON_CODES.put("*add*", new Integer(10));
    }

    /**
     * Trie of registry smile names, keyed by first character. It is built once at class load and
     * never rebuilt here.
     */
    private static Hashtable lookupTable = buildTrie(false);
    /**
     * First characters of the trie roots, scanned linearly by matchEmoticon before any table
     * lookup.
     */
    private static char[] lookupChars = toCharArray(lookupTable);

    private static final Hashtable lookupTableAlt = buildTrie(true);
    private static final char[] lookupCharsAlt = toCharArray(lookupTableAlt);

    /**
     * Zero means no line limit.
     */
    private int maxLines = 0;
    private int width;
    /**
     * Each element is an Object[] of {token Vector, Options}, kept in append order.
     */
    private Vector segments;
    /**
     * Lines from the last layout, reused by later layouts; only clear() resets it.
     */
    private Vector cachedLines;

    public WrappedText() {
        this("TextComponent", new Style(Strings.baseStyle), new Style(Strings.baseStyle), new Style(Strings.baseStyle));
    }

    public WrappedText(String name, Style regular, Style selected, Style disabled) {
        setName(name);
        setStyle(regular);
        setSelectedStyle(selected);
        setDisabledStyle(disabled);
        segments = new Vector(1);
        width = Platform.getInstance().getDisplayWidth();
    }

    public final void setWidth(int width) {
        if (width < 0) {
            throw new IllegalArgumentException();
        }

        this.width = width;
        super.setWidth(width);
    }

    public final void setMaxLines(int maxLines) {
        if (maxLines < 0) {
            throw new IllegalArgumentException();
        }

        this.maxLines = maxLines;
    }

    public final void clear() {
        segments.removeAllElements();
        cachedLines = null;
    }

    public final void appendText(String text) {
        appendStyled(text, (byte) 0);
    }

    public final void appendStyled(String text, byte emotikons) {
        appendSegment(text, Options.forEmoticonMode(emotikons));
    }

    public final void appendStyled(String text, Style style) {
        final Options options = new Options();
        options.styles[0] = style;
        appendSegment(text, options);
    }

    public final void appendSegment(String text, Options options) {
        // Only emoticon modes 2 and 3 look for <f:...> formatting sections.
        appendSegmentSplit(text, options, options.emoticonMode == 2 || options.emoticonMode == 3);
    }

    private void appendSegmentSplit(String text, Options options, boolean checkFormatting) {
        boolean rightToLeft;

        while (true) {
            // Evaluated at the top of each pass. Once any piece has been appended, segments is
            // non-empty, so only text that starts the component can set right-to-left.
            rightToLeft = TextUtils.isRtlText(text) && segments.size() == 0;

            if (checkFormatting) {
                int pos = 0;
                int nextSection;
                // Sections look like <f:fontName#rrggbb>text</f>
                while ((nextSection = text.indexOf("<f:", pos)) >= 0) {
                    // Plain text before the section is appended without a formatting check.
                    appendSegmentSplit(text.substring(pos, nextSection), options, false);

                    // The section style is a new Style built from the segment's regular style, or
                    // a default Style when there is none.
                    Style myStyle = options.styles[0] != null ? new Style(options.styles[0]) : new Style();
                    int sectionStart = nextSection + "<f:".length();
                    // The formatting string runs to the first '>' after "<f:"; without a '>' the
                    // indexOf gives -1 and substring throws.
                    String formattingLine = text.substring(sectionStart, text.indexOf('>', sectionStart));

                    // Example: "<f:bold#ff0000>hi</f>" gives the font name "bold" and fgColor
                    // 0xFF0000 (16711680). "#ff0000" alone keeps the inherited font.
                    int sep = formattingLine.indexOf('#');
                    // Without '#', the whole formatting string is the font name.
                    if (sep < 0) {
                        myStyle.setFont(FontRegistry.getFontByName(formattingLine));
                    } else {
                        if (sep > 0) {
                            myStyle.setFont(FontRegistry.getFontByName(formattingLine.substring(0, sep)));
                        }
                        // The hex value is stored as the fgColor, which drawLines later passes to
                        // setColor. Non-hex digits throw NumberFormatException.
                        myStyle.setFgColor(Integer.valueOf(formattingLine.substring(sep + 1), 16).intValue());
                    }

                    Options myOptions = options.copy();
                    myOptions.styles[0] = myStyle;

                    // The content ends at the first "</f>". Example: "<f:bold>hi</f> x" gives
                    // sectionStart 3, formattingLine "bold", content "hi" from 8 to 10, then pos
                    // 14, leaving " x" for the next pass.
                    int contentEnd = text.indexOf("</f>", sectionStart);
                    appendSegment(text.substring(sectionStart + formattingLine.length() + 1, contentEnd), myOptions);

                    pos = contentEnd + "</f>".length();
                    // A section that ends the text returns here, so no empty trailing segment is
                    // added.
                    if (pos >= text.length()) {
                        return;
                    }
                }

                // pos of 0 means no section was found, and the whole text becomes one segment
                // below.
                if (pos != 0) {
                    text = text.substring(pos);
                    checkFormatting = false;
                    continue;
                }
            }

            break;
        }

        // Tokenizing happens here, so emoticon images are resolved at append time, not at paint
        // time.
        segments.addElement(new Object[] { tokenize(text, options.emoticonMode), options });

        if (rightToLeft) {
            setRightToLeft(true);
        }
    }

    protected final Size computePreferredSize() {
        // With a null context, drawLines only stores the lines, which fills the cache for paint.
        return layoutLines(null, 0, 0, getCurrentStyle());
    }

    public final void paint(GraphicsContext g) {
        layoutLines(g, getX(), getY(), getCurrentStyle());
    }

    private Size layoutLines(GraphicsContext g, int x, int y, Style rootStyle) {
        final int lineHeight = Math.max(rootStyle.getFont().getHeight(), WrappedText.lineHeight);

        final int paddingTop = rootStyle.getPadding(0);
        final int paddingBottom = rootStyle.getPadding(1);
        final int paddingLeft = rootStyle.getPadding(2);
        final int paddingRight = rootStyle.getPadding(3);

        // Example: x 0, width 240, left padding 4, right padding 6 gives rightBoundary 234,
        // lineWidth 230 and xStart 4.
        final int rightBoundary = x + width - paddingRight;
        final int lineWidth = width - paddingRight - paddingLeft;
        final int xStart = x + paddingLeft;

        int xPos = xStart;
        int yPos = y + paddingTop;

        // Each line holds styles, images and string/width pairs, and ends with its free space.
        final Vector lines;
        if (cachedLines == null) {
            lines = new Vector(1);
            lines.addElement(new Vector());

            for (int i = 0; i < segments.size(); i++) {
                final Object[] segment = (Object[]) segments.elementAt(i);
                final Vector tokens = (Vector) segment[0];
                final Options options = (Options) segment[1];
                Style lineStyle = options.styles[0];
                // When focused, a segment's styles[1] replaces its regular style; cached lines
                // keep whichever style was chosen at build time.
                if (isFocused() && options.styles[1] != null) {
                    lineStyle = options.styles[1];
                }

                final TextMetrics font;
                if (lineStyle != null) {
                    ((Vector) lines.lastElement()).addElement(lineStyle);
                    font = lineStyle.getFont();
                } else {
                    ((Vector) lines.lastElement()).addElement(rootStyle);
                    font = rootStyle.getFont();
                }

                final int dotsWidth = font.stringWidth("\u2026");

                for (int j = 0; j < tokens.size(); j++) {
                    final Object token = tokens.elementAt(j);
                    if (token instanceof Image2) {
                        final Image2 image = (Image2) token;
                        final int imageWidth = image.getWidth();

                        // An image that reaches the boundary starts a new line, or ends the layout
                        // with an ellipsis once the limit is hit.
                        if (xPos + imageWidth >= rightBoundary) {
                            // lines.size() below maxLines means there is room for another line.
                            if (maxLines == 0 || lines.size() < maxLines) {
                                ((Vector) lines.lastElement()).addElement(new Integer(rightBoundary - xPos));
                                xPos = xStart;
                                lines.addElement(new Vector(1));
                            } else {
                                final Vector lastLine = (Vector) lines.lastElement();
                                lastLine.addElement("\u2026");
                                lastLine.addElement(new Integer(dotsWidth));
                                lastLine.addElement(new Integer(rightBoundary - xPos - dotsWidth));
                                drawLines(g, xStart, yPos, lines, lineHeight);
                                return new Size(width, paddingTop + lines.size() * lineHeight + paddingBottom);
                            }
                        }

                        ((Vector) lines.lastElement()).addElement(image);
                        xPos += imageWidth;
                    } else {
                        String text = (String) token;
                        final int textWidth = font.stringWidth(text);

                        boolean forceBreak = false;
                        boolean whitespace = false;

                        // Only one-character tokens can be a newline or a space; a space never
                        // causes a break and is added even past the boundary.
                        if (text.length() == 1) {
                            switch (text.charAt(0)) {
                                case '\n':
                                    forceBreak = true;
                                    break;
                                case ' ':
                                    whitespace = true;
                                    break;
                            }
                        }

                        final Vector strings = new Vector(1);

                        // With wrapping, a word wider than the whole line is cut into pieces that
                        // each fit lineWidth, and each piece is then placed like a word.
                        if (textWidth > lineWidth && options.wrap) {
                            String substring;
                            do {
                                substring = fitPrefix(text, font, lineWidth);
                                strings.addElement(substring);
                            } while ((text = text.substring(substring.length())).length() > 0);
                        } else {
                            strings.addElement(text);
                        }

                        for (int k = 0; k < strings.size(); k++) {
                            text = (String) strings.elementAt(k);
                            final int stringWidth = font.stringWidth(text);
                            final int numLines = lines.size();

                            // The line count has already reached the limit, so no new line may be
                            // opened.
                            final boolean emergencyBreak = maxLines != 0 && numLines >= maxLines;
                            final boolean _justBroke = xPos + stringWidth >= rightBoundary;
                            if (!whitespace && (_justBroke || forceBreak)) {
                                // Truncates the piece to what fits before an ellipsis; a forced
                                // newline adds only the ellipsis.
                                if (emergencyBreak || !options.wrap) {
                                    final Vector target = (Vector) lines.lastElement();
                                    final String substring = fitPrefix(text, font, rightBoundary - xPos - dotsWidth);

                                    int substringWidth = 0;
                                    if (!forceBreak) {
                                        substringWidth = font.stringWidth(substring);
                                        target.addElement(substring);
                                        target.addElement(new Integer(substringWidth));
                                    }

                                    target.addElement("\u2026");
                                    target.addElement(new Integer(dotsWidth));

                                    xPos += substringWidth + dotsWidth;

                                    // At the line limit, layout ends here with the lines built so
                                    // far, the last one closed with its free space.
                                    if (emergencyBreak) {
                                        target.addElement(new Integer(rightBoundary - xPos));
                                        drawLines(g, xStart, yPos, lines, lineHeight);
                                        return new Size(width, paddingTop + lines.size() * lineHeight + paddingBottom);
                                    }
                                }

                                // Closes the current line with its free space and opens a new one.
                                if (options.wrap) {
                                    ((Vector) lines.lastElement()).addElement(new Integer(rightBoundary - xPos));
                                    xPos = xStart;
                                    lines.addElement(new Vector(1));
                                }

                                // Once a non-wrapping segment is truncated, the rest of its pieces
                                // and words are dropped.
                                if (_justBroke && !options.wrap) {
                                    j = tokens.size();
                                    break;
                                }
                            }

                            // The newline token itself is never stored in a line.
                            if (forceBreak) {
                                continue;
                            }

                            ((Vector) lines.lastElement()).addElement(text);
                            ((Vector) lines.lastElement()).addElement(new Integer(stringWidth));
                            xPos += stringWidth;
                        }
                    }
                }
            }

            ((Vector) lines.lastElement()).addElement(new Integer(rightBoundary - xPos));
            drawLines(g, xStart, yPos, lines, lineHeight);
        } else {
            lines = cachedLines;
            drawLines(g, xStart, yPos, lines, lineHeight);
        }

        // Example: 3 lines of height 22 with top and bottom padding of 2 give a height of 70.
        return new Size(width, paddingTop + lines.size() * lineHeight + paddingBottom);
    }

    /**
     * Grows the prefix one character at a time and returns the longest one whose width is at most
     * width. It stops at the first prefix that is too wide, and returns "" if even the first
     * character does not fit.
     */
    private static String fitPrefix(final String source, final TextMetrics font, final int width) {
        String result = "";
        for (int j = 1; j <= source.length(); j++) {
            String substring;
            if (font.stringWidth(substring = source.substring(0, j)) <= width) {
                result = substring;
            } else {
                break;
            }
        }

        return result;
    }

    private void drawLines(GraphicsContext g, int x, int y, Vector lines, int lineHeight) {
        // The cache is stored even without a context, which is how computePreferredSize fills it.
        this.cachedLines = lines;
        if (g == null) {
            return;
        }

        int xPos = x;
        int alignment = getCurrentStyle().getAlignment();
        // Right-to-left swaps alignments 2 and 3. Only 3 (right) and 4 (center) shift the start;
        // any other value starts at x.
        if (isRightToLeft()) {
            if (alignment == 2) {
                alignment = 3;
            } else if (alignment == 3) {
                alignment = 2;
            }
        }

        final Enumeration enu = lines.elements();
        while (enu.hasMoreElements()) {
            final Vector line = (Vector) enu.nextElement();
            // Example: with 40 pixels free, right alignment starts at x + 40 and center alignment
            // at x + 20.
            final int lineWidth = ((Integer) line.lastElement()).intValue();
            switch (alignment) {
                case 3: // Right
                    xPos = x + lineWidth;
                    break;
                case 4: // Center
                    xPos = x + ((lineWidth) / 2);
                    break;
                default:
                    break;
            }

            // Stops before the trailing free-space entry. Each string is followed by its width,
            // which ++j consumes.
            for (int j = 0; j < line.size() - 1; j++) {
                final Object o = line.elementAt(j);

                final Image2 image;
                final Style style;
                if (o instanceof String) {
                    // Centers the text vertically using the height of the context's current font.
                    g.drawString((String) o, xPos, y + (lineHeight - g.getFont().getHeight()) / 2);
                    xPos += ((Integer) line.elementAt(++j)).intValue();
                } else if (o instanceof Image2) {
                    g.drawImage(image = (Image2) o, xPos, y + (lineHeight - image.getHeight()) / 2);
                    xPos += image.getWidth();
                } else if (o instanceof Style) {
                    // The style's fgColor carries the color parsed from a section's #rrggbb.
                    g.setColor((style = (Style) o).getFgColor());
                    g.setFont(style.getFont());
                }
            }

            xPos = x;
            y += lineHeight;
        }
    }

    /**
     * Returns an empty Vector for null, and a lone character unchanged as one token. Example in
     * mode 0: "hi there" becomes "hi", " ", "there"; the space flushes "hi" and sets last to 3,
     * and the tail "there" is added after the loop.
     */
    public static Vector tokenize(String text, byte parseEmoticons) {
        final Vector tokens = new Vector();
        if (text == null) {
            return tokens;
        }

        if (text.length() == 1) {
            tokens.addElement(text);
            return tokens;
        }

        final int length = text.length();
        int i = 0;
        int last = 0;
        for (; i < length; i++) {
            final char ch = text.charAt(i);
            String emoticon;
            // Mode 1 matches smile names, mode 2 matches codes, and mode 3 tries codes first and
            // then smile names; any other value matches nothing.
            if (parseEmoticons == 0) {
                emoticon = null;
            } else {
                boolean matchSmiles = false;
                boolean matchCodes = false;
                switch (parseEmoticons) {
                    case 1:
                        matchSmiles = true;
                        break;
                    case 2:
                        matchCodes = true;
                        break;
                    case 3:
                        matchSmiles = true;
                        matchCodes = true;
                        break;
                    default:
                        break;
                }

                emoticon = null;
                if (matchCodes) {
                    emoticon = matchEmoticon(text, ch, i, true);
                }
                if (emoticon == null && matchSmiles) {
                    emoticon = matchEmoticon(text, ch, i, false);
                }
            }

            if (emoticon == null) {
                int whitespaceIndex = -1;
                for (int j = 0; j < WHITESPACE_CHARS.length; j++) {
                    if (WHITESPACE_CHARS[j] == ch) {
                        whitespaceIndex = j;
                        break;
                    }
                }

                if (whitespaceIndex >= 0) {
                    if (last != i) {
                        tokens.addElement(text.substring(last, i));
                    }
                    tokens.addElement(WHITESPACE_STRINGS[whitespaceIndex]);
                    last = i + 1;
                }
            } else {
                if (i - last > 0) {
                    tokens.addElement(text.substring(last, i));
                }

                Image2 smile;
                final Integer icy;
                // A code maps to a built-in icon, and anything else goes to the registry smile. If
                // there is no image, the matched text stays as a string token.
                if ((icy = (Integer) EMOTICON_CODES.get(emoticon)) != null) {
                    smile = Icons.getIcon(icy.intValue());
                } else {
                    smile = DeviceRegistry.getInstance().getSmile(emoticon);
                }

                if (smile != null) {
                    tokens.addElement(smile);
                } else {
                    tokens.addElement(emoticon);
                }

                // Skips past the match. Example: "*coin*" at index 4 sets last to 10 and i to 9,
                // and the loop's increment moves i to 10.
                last = i + emoticon.length() - 1 + 1;
                i += emoticon.length() - 1;
            }
        }

        // Adds any text after the last separator or emoticon.
        if (i - last > 0) {
            if (last < text.length()) {
                tokens.addElement(text.substring(last));
            }
        }

        return tokens;
    }

    /**
     * Walks the chosen trie from the root for ch, returning the text read so far once it reaches a
     * node without children. It returns null when a character has no child or the source ends
     * first. A name that is a prefix of another name therefore ends a match only through the "*pg"
     * case.
     */
    private static String matchEmoticon(String source, char ch, int startIndex, boolean direct) {
        final char[] lookup = direct ? lookupCharsAlt : lookupChars;
        final Hashtable table = direct ? lookupTableAlt : lookupTable;

        for (int i = 0; i < lookup.length; i++) {
            if (lookup[i] != ch) {
                continue;
            }
            TrieNode currentNode = (TrieNode) table.get(new Character(ch));
            final StringBuffer matchText = new StringBuffer();
            matchText.append(ch);

            // The outer loop always returns on the first root that equals ch.
            for (int j = 1; currentNode != null && startIndex + j < source.length(); j++) {
                ch = source.charAt(startIndex + j);
                currentNode = currentNode.child(ch);
                matchText.append(ch);
                if (currentNode != null) {
                    final Vector currentChildren;
                    if ((currentChildren = currentNode.children).isEmpty()) {
                        return matchText.toString();
                    }

                    if (currentChildren.size() == 1) {
                        final String start = "*pg";
                        final String longStrikeWin = "*pg*";

                        // After "*pg", the result is "*pg*" when the source holds it at
                        // startIndex, and "*pg" otherwise.
                        if (matchText.toString().equals(start)) {
                            if (source.indexOf(longStrikeWin, startIndex) == startIndex) {
                                return longStrikeWin;
                            } else {
                                return start;
                            }
                        }
                    }
                } else {
                    return null;
                }
            }

            return null;
        }

        return null;
    }

    /**
     * Each name shares existing nodes for its common prefix and adds new child nodes for the rest.
     * A name's end is marked only by its last node having no children.
     */
    private static Hashtable buildTrie(boolean direct) {
        final Hashtable lookupTable = new Hashtable(5);
        final String[] names = emoticonKeys(direct);
        for (int i = 0; i < names.length; i++) {
            final String currentName = names[i];
            final char firstChar = currentName.charAt(0);
            final Character initial = new Character(firstChar);
            TrieNode trieNode = (TrieNode) lookupTable.get(initial);
            if (trieNode == null) {
                trieNode = new TrieNode(firstChar);
                lookupTable.put(initial, trieNode);
            }
            for (int j = 1; j < currentName.length(); j++) {
                char ch = currentName.charAt(j);
                final TrieNode currentNode = trieNode;
                trieNode = trieNode.child(ch);
                if (trieNode == null) {
                    trieNode = new TrieNode(ch);
                    currentNode.children.addElement(trieNode);
                }
            }
        }
        return lookupTable;
    }

    /**
     * The direct trie uses the emoticon code keys; the other uses the registry's smile names.
     */
    private static String[] emoticonKeys(boolean direct) {
        if (direct) {
            final String[] result = new String[EMOTICON_CODES.size()];

            final Enumeration enu = EMOTICON_CODES.keys();
            for (int i = 0; enu.hasMoreElements(); i++) {
                final String key = (String) enu.nextElement();
                result[i] = key;
            }

            return result;
        } else {
            return DeviceRegistry.getInstance().getSmileNames();
        }
    }

    /**
     * Hashtable key order is unspecified, but matchEmoticon only tests membership, so order does
     * not matter.
     */
    private static char[] toCharArray(Hashtable table) {
        final char[] result = new char[table.size()];
        final Enumeration keys = table.keys();
        int i = 0;
        while (keys.hasMoreElements()) {
            final Character key = (Character) keys.nextElement();
            result[i++] = key.charValue();
        }
        return result;
    }
}
