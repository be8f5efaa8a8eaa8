public abstract class BaseComponent implements EventHandler {
    // The target container.
    protected final Panel container;

    // The restartable indicator.
    protected final boolean repeatable;

    // The completion indicator.
    protected boolean done;

    // The event channels.
    private final int[] channels;

    // The event handle.
    private KeyHandler handle;

    // The component name.
    public final String name;

    protected BaseComponent(String name, Panel container, boolean repeatable) {
        // Set the container.
        this.name = name;
        this.container = container;
        this.repeatable = repeatable;
        // Called from the constructor, so an override runs before subclass fields are set and must
        // not depend on them. The channel list is fixed for the object's lifetime.
        this.channels = createChannels();
    }

    protected BaseComponent(Panel container) {
        this(null, container, false);
    }

    /**
     * The command handler.
     *
     * @param item    The active selection item.
     */
    public void handleAction(SelectionItem item) {
        // Check if the platform is interactive.
        // Input is ignored entirely while the platform is not interactive.
        if (!Platform.getInstance().isInteractive()) {
            return;
        }

        // Check if the item lies within the container.
        if (!done && (item.getColumn() >= 0) && (item.getColumn() < container.getX() + container.getWidth())) {
            // Reset the scroll region.
            resetScroll();
        }
    }

    protected String[] getOptions() {
        return null;
    }

    protected int getFocusIndex() {
        return -1;
    }

    /**
     * Creates the receiving event channels.
     *
     * @return The receiving event channels.
     */
    protected int[] createChannels() {
        return new int[0];
    }

    /**
     * Creates the event handle.
     *
     * @return The event handle.
     */
    protected KeyHandler createHandle() {
        return null;
    }

    /**
     * Returns the child layer.
     *
     * @return The child layer.
     */
    public Component getChildLayer() {
        return null;
    }

    /**
     * Returns the content.
     *
     * @return The content.
     */
    public final Component getContainer() {
        return container;
    }

    public boolean isSelectable() {
        return false;
    }

    /**
     * Returns the repeat indicator.
     *
     * @return The repeat indicator.
     */
    public boolean isLooping() {
        // Return the repeat indicator.
        return repeatable;
    }

    /**
     * Registers the event handle on all channels.
     */
    public void attach() {
        // Check if the event handle is present.
        handle = createHandle();
        if (handle != null) {
            // Initialize the event receivers.
            for (int i = 0; i < channels.length; i++) {
                // Set the event listener.
                DeviceRegistry.getInstance().addListener(channels[i], handle);
            }
        }
    }

    /**
     * Unregisters the event handle from all channels.
     */
    public void detach() {
        // Clean up the event handlers.
        if (handle != null) {
            for (int i = 0; i < channels.length; i++) {
                // Remove the event listener.
                DeviceRegistry.getInstance().removeListener(channels[i], handle);
            }
        }
    }

    /**
     * Invoked when the component is shown.
     */
    public void onShow() {

    }

    /**
     * Invoked when the component is hidden.
     */
    public void onHide() {

    }

    /**
     * Returns the container state.
     *
     * @param row The container row.
     * @return The accessible state indicator.
     */
    public int getStateAt(int row) {
        return 0;
    }

    /**
     * Returns the container traversal indicator.
     *
     * @param row The container row.
     * @return The enter indicator.
     */
    public boolean canEnter(int row) {
        return false;
    }

    /**
     * Returns the container traversal indicator.
     *
     * @param row The container row.
     * @return The exit indicator.
     */
    public boolean canExit(int row) {
        return false;
    }

    /**
     * Returns the pin indicator.
     *
     * @param row The container row.
     * @return The presentation indicator.
     */
    public boolean canGrab(int row) {
        return false;
    }

    /**
     * Returns the action item collection.
     *
     * @return The action item collection.
     */
    public ActionItem[] getCommands() {
        return null;
    }

    /**
     * Resets all child container scroll.
     */
    public void resetScroll() {
        // Check if the component is still running.
        if (!done) {
            // A scrollable container scrolls itself. Otherwise only direct scrollable children are
            // reset, one level deep.
            if (container.isScrollable()) { // The container supports scrolling.
                container.scrollTo(0);
            } else if (container.getChildCount() > 0) {
                for (int i = 0; i < container.getChildCount(); i++) {
                    Component child = container.getChild(i);
                    if (child.isScrollable()) child.scrollTo(0);
                }
            }
        }
    }

    /**
     * Restarts the component.
     */
    public void restart() {
        // Restart the renderer.
        if (repeatable && done) {
            done = false;
        }
    }

    /**
     * Returns the completion indicator.
     *
     * @return The completion indicator.
     */
    public final boolean isDone() {
        // Return the completion indicator.
        return done;
    }

}
