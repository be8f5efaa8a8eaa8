/*
 * Draws one of three progress indicators chosen by kind: 0 fills a bar with tiles in proportion to
 * progress over maxProgress, 2 scrolls a strip of tiles one pixel per paint, and 3 cycles eight
 * spinner frames built from two icons and their rotations. Kinds other than 0 join the animator
 * while shown, and animate allows a repaint only once 50 ms have passed since paint last ran.
 * Sizing reads the same icons; any other kind paints only its borders, has preferred width and
 * height 0, and computes a full-width, one-font-line size.
 */
import javax.microedition.lcdui.Font;

public final class ProgressWidget extends Component {

    /**
     * Paint and sizing handle 0, 2 and 3.
     */
    private final int kind;
    private int progress = 0;
    /**
     * The divisor for the bar fill; 100 unless changed, and resetMaxProgress restores 100.
     */
    private int maxProgress = 100;
    /**
     * For kind 2, runs from minus one tile width up to 0 and wraps, moving the strip one pixel per
     * paint.
     */
    private int scrollOffset;
    /**
     * Set only for kind 3: the two icons alternate at 0, 90, 180 and 270 degrees, eight frames in
     * all.
     */
    private final Image2[] frames;
    private long lastDrawTime;
    private int frameIndex;

    public ProgressWidget(int kind) {
        setStyleClass("ProgressBar");
        if (Strings.progressBarStyle != null) {
            setStyle(new Style(Strings.progressBarStyle));
        }
        this.kind = kind;
        switch (kind) {
            case 2:
                // Starts one tile to the left so the first tile slides in from outside the clip.
                scrollOffset = -Icons.getIcon(19).getWidth();
                break;
        }
        if (kind == 3) {
            Image2 evenFrame = Icons.getIcon(41);
            Image2 oddFrame = Icons.getIcon(42);
            frames = new Image2[]{evenFrame, oddFrame, evenFrame.rotate(90), oddFrame.rotate(90),
                                evenFrame.rotate(180), oddFrame.rotate(180), evenFrame.rotate(270), oddFrame.rotate(270)};
        } else {
            frames = null;
        }
    }

    public final void paint(GraphicsContext g) {
        ScrollStyle.paintItemBorders(g, this);
        Style style = getStyle();
        int padLeft = style.getPadding(2);
        int padTop = style.getPadding(0);
        switch (kind) {
            case 0:
                Image2 tile = Icons.getIcon(18);
                int barX = getX() + padLeft + 2;
                int barY = getY() + padTop + 2;
                // Fill end in pixels from getX, with progress clamped first; with getX 0 and width
                // 102, progress 50 of 100 gives 100 * 50 / 100 = 50, and 150 gives 100.
                int filled = getX() + (int)((getWidth() - 2) * Math.min(progress, maxProgress) / (float)maxProgress);
                if (progress > maxProgress) {
                    // Stored progress is clamped only here, after setProgress may have set any
                    // value.
                    progress = maxProgress;
                }
                // At full progress an even end is moved back one, so with the even-only tiles
                // below, an end of 100 stops the last tile at 98.
                if (progress == maxProgress && filled % 2 == 0) {
                    filled--;
                }
                for (int x = barX; x <= filled; x++) {
                    // A tile is drawn only at even x, so the tiles advance in steps of two pixels.
                    if (x % 2 == 0) {
                        g.drawImage(tile, x, barY);
                    }
                }
                g.setColor(3642463);
                int outlineX = getX() + padLeft;
                int outlineW = getWidth() - (padLeft << 1);
                // The outline width is made odd, e.g. 98 becomes 97.
                if (outlineW % 2 == 0) {
                    outlineW--;
                }
                // Height is tile height plus 4, the same as the preferred height for kind 0.
                Icon.drawFrame(g, outlineX, getY() + padTop, outlineW, tile.getHeight() + 4);
                break;
            case 2:
                Image2 slide = Icons.getIcon(19);
                int slideX = getX() + padLeft + scrollOffset;
                int slideY = getY() + padTop;
                int slideEnd = getX() + getWidth();
                int slideStep = slide.getWidth();
                int clipY = g.getClipY();
                int clipW = getWidth() - padLeft - style.getPadding(3);
                // slideX - scrollOffset is getX + padLeft, so the clip starts at the padding edge
                // and hides tiles that start to the left of it.
                g.setClip(slideX - scrollOffset, clipY, clipW, getHeight());
                // Changed after slideX is taken, so it shifts the next paint; with a 16-pixel tile
                // the offsets run -16, -15 up to 0, then back to -16, 17 positions per cycle.
                if (scrollOffset >= 0) {
                    scrollOffset = -slideStep;
                } else {
                    scrollOffset++;
                }
                for (int x = slideX; x <= slideEnd; x += slideStep) {
                    g.drawImage(slide, x, slideY);
                }
                break;
            case 3:
                int animX = getX() + padLeft;
                int animY = getY() + padTop;
                // Wraps after the eighth frame, so the spinner repeats every eight paints.
                if (frameIndex >= frames.length) {
                    frameIndex = 0;
                }
                g.drawImage(frames[frameIndex], animX, animY);
                frameIndex++;
                break;
        }
        // animate reads this and allows a repaint at most every 50 ms, so kind 3 takes at
        // least 400 ms per full turn.
        lastDrawTime = System.currentTimeMillis();
    }

    protected final Size computePreferredSize() {
        Size size = null;
        switch (kind) {
            case 0:
                Image2 bar = Icons.getIcon(18);
                // Kind 0 takes one third of the screen width and the tile height plus 4.
                size = new Size(Platform.getInstance().getWidth() / 3, bar.getHeight() + 4);
                break;
            case 2:
                Image2 slide = Icons.getIcon(19);
                size = new Size(slide.getWidth(), slide.getHeight() + 1);
                break;
            case 3:
                Image2 frame = Icons.getIcon(41);
                size = new Size(frame.getWidth(), frame.getHeight() + 1);
                break;
        }
        // Any other kind falls back to full screen width and one default-font line.
        if (size == null) {
            size = new Size(Platform.getInstance().getWidth(), Font.getDefaultFont().getHeight());
        }
        return size;
    }

    public final boolean animate() {
        // True once 50 ms or more have passed since paint stored lastDrawTime.
        return (System.currentTimeMillis() - lastDrawTime) < 50 ? false : true;
    }

    protected final void onShow() {
        super.onShow();
        // Kind 0 is never registered, so it repaints only when something else requests it.
        if (kind != 0) {
            getAnimator().registerAnimated(this);
        }
    }

    protected final void onHide() {
        super.onHide();
        if (kind != 0) {
            getAnimator().removeAnimated(this);
        }
    }

    public final int getPreferredWidth() {
        // Same values as computePreferredSize for kinds 0, 2 and 3, but 0 for any other kind.
        int width = 0;
        switch (kind) {
            case 0:
                width = Platform.getInstance().getWidth() / 3;
                break;
            case 2:
                width = Icons.getIcon(19).getWidth();
                break;
            case 3:
                width = Icons.getIcon(41).getWidth();
                break;
        }
        return width;
    }

    public final int getPreferredHeight() {
        int height = 0;
        switch (kind) {
            case 0:
                height = Icons.getIcon(18).getHeight() + 4;
                break;
            case 2:
                height = Icons.getIcon(19).getHeight() + 1;
                break;
            case 3:
                height = Icons.getIcon(41).getHeight() + 1;
                break;
        }
        return height;
    }

    public final void setProgress(int value) {
        progress = value;
    }

    public final void resetMaxProgress() {
        maxProgress = 100;
    }
}
