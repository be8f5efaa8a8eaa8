/**
 * Full-screen viewer that scales an image in the background to fit its area and paints it centred
 * on black. setSourceImage stores the image and hands run to Platform.execute; run derives one
 * whole-number percentage from the tighter of the two sides, scales both sides by it, and closes
 * the screen if anything is thrown. A resize or any key closes it; closeCommand reshows the
 * owner's action list above the menu bar, and retryCommand closes the screen.
 */
public final class ScaledImageScreen extends BaseScreen implements Runnable, Cancellable {

    private final ActionItem closeCommand;
    private Image2 scaledImage;
    private ActionItem retryCommand;
    private int scaledWidth;
    private int scaledHeight;
    private Image2 sourceImage;
    private final ActionList owner;

    public ScaledImageScreen(Image2 sourceImage, Panel panel, ActionList owner) {
        this.owner = owner;
        closeCommand = new ActionItem(18, 0, 1, this, (byte)0);
        setSize(computePreferredSize());
        setScrollable(false);
        setSourceImage(sourceImage);
    }

    public final synchronized void setSourceImage(Image2 image) {
        sourceImage = image;
        Platform.getInstance().execute(this);
    }

    // Scales the source image to fit the screen, keeping its aspect ratio.
    public final void run() {
        try {
            int origW = sourceImage.getWidth();
            int origH = sourceImage.getHeight();
            // Integer percent of the tighter fit: a 240 by 300 area and a 480 by 400 image give
            // min(50, 75) = 50, so 240 by 200; a zero-sized image throws here and the screen
            // closes.
            int ratio = Math.min(getWidth() * 100 / origW, getHeight() * 100 / origH);
            scaledWidth = origW * ratio / 100;
            scaledHeight = origH * ratio / 100;
            scaledImage = sourceImage.scale(scaledWidth, scaledHeight);
            repaint();
        } catch (Throwable t) {
            close();
        }
    }

    protected final ActionItem[] buildCommands() {
        // A new item is made on each build, and onCommand compares against the latest one.
        retryCommand = new ActionItem(7, 1, this);
        return new ActionItem[]{closeCommand, retryCommand};
    }

    public final void onResized(int width, int height) {
        close();
    }

    public final boolean isHandled(int keyCode) {
        close();
        return false;
    }

    public final void paint(GraphicsContext g) {
        int[] bounds = g.getClip();
        // Limits the clip height to the part of the parent below this screen's top; the previous
        // clip is put back at the end.
        g.setClip(bounds[0], bounds[1], bounds[2], getParent().getHeight() - getY());
        g.setColor(0);
        g.fillRect(getX(), getY(), getWidth(), getHeight());
        if (scaledImage != null) {
            // Centred horizontally within this screen's width and vertically within the parent's
            // height.
            g.drawImage(scaledImage, (getWidth() - scaledWidth) / 2, (getParent().getHeight() - scaledHeight) / 2);
        }
        g.setClip(bounds);
    }

    protected final Size computePreferredSize() {
        return new Size(Platform.getInstance().getWidth(), AppCore.getInstance().callback.getContentArea().getHeight());
    }

    public final void onCommand(SelectionItem item, ActionItem command) {
        if (command == closeCommand) {
            ActionHandler.showActionList(owner, false);
            // The list is reset to its first entry before it is placed.
            owner.setSelectedIndex(0);
            ScreenNavigator navi = AppCore.getInstance().callback;
            // Places the list's bottom at the top of the menu bar: the menu bar's y minus the
            // header's and the list's preferred heights.
            int top = navi.getMenuBar().getY() - navi.headerBar.getPreferredHeight() - owner.getPreferredHeight();
            owner.setY(top);
        }
        if (command == retryCommand) {
            close();
        }
    }
}
