/*
 * Bitmap font that draws text from one strip image holding all glyphs, where each character of
 * charset maps by its index to an x offset in the strip and an advance width. The constructor
 * turns the red channel of the source image into an alpha mask. drawChars recolors that mask to
 * the graphics color before drawing and keeps recolored images per color in a small cache of weak
 * references. The pixel array behind the current image is also held only weakly and is read back
 * from the image when collected. Width methods sum advances, while height is the strip height and
 * ascent, descent and leading are 0.
 */
import java.util.Hashtable;

final class GlyphFont extends TextMetrics
{
    /**
     * Image used for drawing: after the constructor it is the mask image, later the copy tinted
     * with currentColor.
     */
    private Image2 glyphImage;
    private String charset;
    /**
     * Parallel to charset: index i gives the advance of charset.charAt(i), and charOffsets[i]
     * gives its x position in the strip.
     */
    private int[] charAdvances;
    private int[] charOffsets;
    /**
     * Largest advance, returned as the width of characters missing from charset.
     */
    private int maxAdvance;
    private int imageWidth;
    private int imageHeight;
    /**
     * Maps Integer colors to weak references of the image tinted in that color.
     */
    private Hashtable glyphCache;
    private int currentColor;
    /**
     * Weak reference to the pixel array of glyphImage, so the pixels can be freed and rebuilt.
     */
    private Object cachedPixels;
    
    /**
     * Returns the cached array while it is still reachable; otherwise it reads the pixels again
     * from the current glyphImage and caches a new weak reference. Callers edit the returned array
     * in place.
     */
    private int[] loadPixels() {
        int[] i;
        if (this.cachedPixels == null || (i = (int[])Platform.getInstance().getReferent(this.cachedPixels)) == null) {
            i = this.glyphImage.getRGBData();
            this.cachedPixels = Platform.getInstance().createWeakRef(i);
        }
        return i;
    }
    
    public GlyphFont(final Image2 glyphImage, final int[] charOffsets, final int[] charAdvances, final String charset) {
        super((byte)0);
        this.glyphCache = new Hashtable();
        this.charOffsets = charOffsets;
        this.charAdvances = charAdvances;
        this.charset = charset;
        this.imageWidth = glyphImage.getWidth();
        this.imageHeight = glyphImage.getHeight();
        final int[] pixels = new int[this.imageWidth * this.imageHeight];
        glyphImage.getRGB(pixels, 0, 0, 0, this.imageWidth, this.imageHeight);
        for (int i = 0; i < pixels.length; ++i) {
            // Moves the red byte into the alpha byte and clears the color bytes, so red intensity
            // becomes opacity: 0xFF80FF00 becomes 0x80000000, and a black pixel becomes fully
            // transparent.
            pixels[i] = (pixels[i] & 0xFF0000) << 8;
        }
        this.glyphImage = Image2.createImage(pixels, this.imageWidth, this.imageHeight);
        // This is the array the mask image was built from, cached weakly so the first recolor can
        // skip reading pixels back.
        this.cachedPixels = Platform.getInstance().createWeakRef(pixels);
        for (int j = 0; j < charAdvances.length; ++j) {
            this.maxAdvance = Math.max(this.maxAdvance, charAdvances[j]);
        }
    }
    
    /**
     * Finds the character's index in charset; unknown characters get maxAdvance.
     */
    public final int charWidth(final char c) {
        final int index = this.charset.indexOf(c);
        if (index < 0) {
            return this.maxAdvance;
        }
        return this.charAdvances[index];
    }
    
    public final int getHeight() {
        return this.imageHeight;
    }
    
    /**
     * Raises the alpha of each pixel whose alpha is nonzero by 30, capped at 255, and sets its
     * color to currentColor, in the array from loadPixels. Alpha 240 becomes 255, and alpha 0
     * stays transparent.
     */
    public final void tint(final byte b) {
        final int[] pixels = this.loadPixels();
        for (int i = 0; i < pixels.length; ++i) {
            final int n = pixels[i] >>> 24;
            if (n != 0) {
                pixels[i] = ((Math.min(n + 30, 255) << 24 & 0xFF000000) | this.currentColor);
            }
        }
    }
    
    final void drawChars(final GraphicsContext graphicsContext, final char[] chars, final int offset, final int length, int x, final int y) {
        final int currentColor = graphicsContext.getColor();
        if (currentColor != this.currentColor) {
            // keep the glyph image of the previous color and reuse a cached one for the new color
            final Integer previousKey = new Integer(this.currentColor);
            final Integer key = new Integer(currentColor);
            // Only the first image stored for a color is kept; an existing entry is not
            // overwritten.
            if (this.glyphCache.get(previousKey) == null) {
                this.glyphCache.put(previousKey, Platform.getInstance().createWeakRef(this.glyphImage));
            }
            this.currentColor = currentColor;
            boolean reused = false;
            // getReferent yields null when there is no entry or the image was collected, and then
            // the tinted image is rebuilt below.
            final Object d = Platform.getInstance().getReferent(this.glyphCache.get(key));
            if (d != null) {
                final Image2 i = (Image2)d;
                if (i != null) {
                    this.glyphImage = i;
                    reused = true;
                }
                else {
                    this.glyphCache.remove(key);
                }
            }
            // Past 20 entries one key is dropped, the first one the Hashtable enumerates, which
            // follows no color order.
            if (this.glyphCache.size() > 20) {
                this.glyphCache.remove(this.glyphCache.keys().nextElement());
            }
            if (!reused) {
                // The alpha byte of the color is cleared so each pixel keeps its own mask alpha:
                // color 0x00336699 over alpha 0x80 gives 0x80336699.
                this.currentColor = (currentColor & 0xFFFFFF);
                final int[] pixels = this.loadPixels();
                for (int j = 0; j < pixels.length; ++j) {
                    pixels[j] = (this.currentColor | (pixels[j] & 0xFF000000));
                }
                this.glyphImage = Image2.createImage(pixels, this.imageWidth, this.imageHeight);
            }
        }
        int clipX = graphicsContext.getClipX();
        int clipY = graphicsContext.getClipY();
        int clipWidth = graphicsContext.getClipWidth();
        int clipHeight = graphicsContext.getClipHeight();
        // Skips the whole run when the band from y to y plus the strip height lies outside the
        // clip vertically.
        if (clipY <= y + this.imageHeight && clipY + clipHeight >= y) {
            for (int k = 0; k < length; ++k) {
                final char c = chars[k + offset];
                final int index = this.charset.indexOf(c);
                if (index >= 0) {
                    // Clipping to one advance-wide cell and drawing the strip shifted left by the
                    // glyph's offset shows only that glyph. With offset 40, advance 8 and x 10,
                    // the strip is drawn at -30 and its columns 40 to 47 appear at 10 to 17.
                    graphicsContext.clipRect(x, y, this.charAdvances[index], this.imageHeight);
                    if (graphicsContext.getClipWidth() > 0 && graphicsContext.getClipHeight() > 0) {
                        graphicsContext.drawImage(this.glyphImage, x - this.charOffsets[index], y);
                    }
                    // Characters not in charset are not drawn and do not move x.
                    x += this.charAdvances[index];
                    // The saved clip is restored after each glyph, because clipRect only narrows
                    // it.
                    graphicsContext.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }
        }
    }
    
    /**
     * Sums charWidth over length characters starting at offset: for charset "ab" with advances 5
     * and 7, "aba" measures 17.
     */
    public final int charsWidth(final char[] chars, final int offset, final int length) {
        int width = 0;
        for (int i = 0; i < length; ++i) {
            width += this.charWidth(chars[i + offset]);
        }
        return width;
    }
    
    /**
     * Measures the first length characters of s.
     */
    public final int prefixWidth(final String s, final int length) {
        return this.charsWidth(s.toCharArray(), 0, length);
    }
    
    public final int stringWidth(final String s) {
        // Null and empty strings measure 0 without building a char array.
        if (s == null || s.length() == 0) {
            return 0;
        }
        return this.prefixWidth(s, s.length());
    }
    
    /**
     * Ascent, descent and leading are reported as 0; the only vertical size is getHeight.
     */
    public final int getAscent() {
        return 0;
    }
    
    public final int getDescent() {
        return 0;
    }
    
    public final int getLeading() {
        return 0;
    }
    
    /**
     * Two fonts match when they have the same class, an equal charset and the same offsets,
     * compared over this font's offsets array; advances and images are not compared.
     */
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (o != null && o.getClass() == this.getClass()) {
            final GlyphFont glyphFont = (GlyphFont)o;
            if (this.charset.equals(glyphFont.charset)) {
                for (int i = 0; i < this.charOffsets.length; ++i) {
                    if (this.charOffsets[i] != glyphFont.charOffsets[i]) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }
}
