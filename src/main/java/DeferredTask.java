/*
 * Runs one UI action later: each constructor stores a target and a mode number, then hands the
 * object to Platform.runLater, and run later switches on the mode. Mode 0 shows the target
 * according to its type. Modes 2 to 7 call one method on a target of a fixed class, mode 1 sends
 * startup requests and may show a demo prompt, and mode 9 goes back one step. Mode 8 opens sticker
 * categories, and the same object then serves as the callback of its loading dialog and network
 * handlers. In that flow pending holds the dialog's action item and the dialog itself, which
 * onCommand, onCancelled, onConfirmed and fetchStickers all use.
 */
import java.util.Vector;

public final class DeferredTask implements Runnable, Cancellable
{
    /**
     * Selects the branch in run; a value with no matching case does nothing.
     */
    private int mode;
    /**
     * Null until a loading dialog is built; then element 0 is its action item and element 1 the
     * dialog, which the callbacks cast to BaseScreen.
     */
    private Object[] pending;
    private Object target;
    
    /**
     * Mode 0: the target is shown when the task runs.
     */
    public DeferredTask(final Object target) {
        this(target, 0);
    }
    
    /**
     * The target stays null, so this fits modes whose branch does not read the target, such as 1
     * and 9.
     */
    public DeferredTask(final int mode) {
        this(null, mode);
    }
    
    public DeferredTask(final Object target, final int mode) {
        this.mode = mode;
        this.target = target;
        // Scheduling is part of construction, so callers such as ProfilePanel.scheduleTask only
        // write new DeferredTask(...) and keep no reference.
        Platform.getInstance().runLater(this);
    }
    
    public final void run() {
        final ScreenNavigator callback = AppCore.getInstance().callback;
        switch (this.mode) {
            case 0: {
                // A BaseComponent is pushed as a screen and nothing else is tried. A TextEditorBox
                // is shown and still reaches the BaseScreen test, so an object of both kinds is
                // also shown as an overlay.
                if (this.target instanceof BaseComponent) {
                    callback.showScreen((BaseComponent)this.target, false);
                    break;
                }
                if (this.target instanceof TextEditorBox) {
                    ((TextEditorBox)this.target).show();
                }
                if (this.target instanceof BaseScreen) {
                    callback.showOverlay((BaseScreen)this.target);
                    break;
                }
                break;
            }
            case 3: {
                ((ChatListScreen)this.target).swapInContent();
                break;
            }
            case 8: {
                final AppCore instance = AppCore.getInstance();
                // Queue 16 holds StickerPack objects, as fetchStickers casts them; an empty queue
                // means the categories must be requested first.
                final Vector queue = DeviceRegistry.getQueue(16);
                if (queue.isEmpty()) {
                    // The dialog gets a single action item whose handler is this task.
                    final ActionItem eventHandle = new ActionItem(23, 1, this);
                    final DialogScreen dialog = ActionHandler.buildDialog(instance.getString(494), new ActionItem[] { eventHandle });
                    // Stored before the request is sent, so the handler and the catch below can
                    // find the dialog.
                    this.pending = new Object[] { eventHandle, dialog };
                    ActionHandler.presentScreen(dialog, false);
                    try {
                        // Request 126 sends a pair of numbers, the configured category count (20
                        // by default) and 0, and its handler receives this task.
                        final Long value = new Long(126L);
                        instance.network.send(value, new Object[] { new Long[] { new Long(ConfigValues.getInt("sticker-categories.count", 20)), new Long(0L) } }, new CommandHandler(value, new Object[] { this }));
                    }
                    catch (Exception ex) {
                        // A failed send closes the dialog and shows message 495 instead of leaving
                        // the dialog open.
                        this.onConfirmed();
                    }
                    break;
                }
                // Categories are already present, so filling the packs starts at once with no
                // dialog built here.
                this.fetchStickers();
                break;
            }
            case 1: {
                // Without activation only prompt 432 is shown; no request, scan or launch counting
                // happens.
                if (!ConfigValues.isActivated()) {
                    ActionHandler.showConfirm(AppCore.getInstance().getString(432), false);
                    break;
                }
                try {
                    // Request 107 gets one argument, an array wrapping the pair 0, 0. A send
                    // failure is only printed, and the scan below still starts.
                    AppCore.getInstance().network.send(new Long(107L), new Object[] { new Object[] { new Long[] { new Long(0L), new Long(0L) } } }, new CommandHandler());
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Scanning starts on every activated run of mode 1, whether or not request 107 was
                // sent.
                DeviceScanner.getInstance().startScanning(1000L, 7, true);
                // Launch counting happens only when the config flag reads true, ignoring case, and
                // the build is a demo.
                if (ConfigValues.getString("demo-version.show-first-alert", "false").equalsIgnoreCase("true") && AppCore.isDemoVersion()) {
                    int int1 = 0;
                    // The count is stored as text; blank or unparseable text counts as 0.
                    final String a = Preferences.getInstance().get("user.", "launches");
                    if (!TextUtils.isBlank(a)) {
                        try {
                            int1 = Integer.parseInt(a);
                        }
                        catch (Exception ex3) {}
                    }
                    final int n = int1 + 1;
                    Preferences.getInstance().put("user.", "launches", "" + n);
                    // Every fourth launch shows prompt 481: a stored 7 becomes 8, and 8 % 4 is 0,
                    // so the prompt appears; launches 9 to 11 show nothing.
                    if (n % 4 == 0) {
                        ActionHandler.showUpdatePrompt(481);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 2: {
                ((ChatListScreen)this.target).restoreContent();
                break;
            }
            case 4: {
                ((ProfilePanel)this.target).reloadContent();
                break;
            }
            case 5: {
                ((ProfilePanel)this.target).refresh();
                break;
            }
            case 6: {
                ((PhotoCaptureForm)this.target).submitPhoto();
                break;
            }
            case 7: {
                ((ExitScreen)this.target).activate();
                break;
            }
            case 9: {
                // Goes back one step through the navigator; the target is not read.
                callback.goBack(1);
                break;
            }
        }
    }
    
    /**
     * Any action of the loading dialog closes it; both arguments are ignored.
     */
    public final void onCommand(final SelectionItem event, final ActionItem actionItem) {
        ((BaseScreen)this.pending[1]).close();
    }
    
    /**
     * While the dialog stays open, loading continues with the next pack that still lacks stickers.
     * Once the dialog is closed, loading stops here.
     */
    public final void onCancelled() {
        if (!((BaseScreen)this.pending[1]).isClosed()) {
            this.fetchStickers();
        }
    }
    
    /**
     * Closes an open dialog and reports message 495. If the dialog is already closed nothing is
     * shown, so repeated calls give one message.
     */
    public final void onConfirmed() {
        final BaseScreen baseScreen = (BaseScreen)this.pending[1];
        if (!baseScreen.isClosed()) {
            baseScreen.close();
            ActionHandler.showMessage(AppCore.getInstance().getString(495));
        }
    }
    
    /**
     * Handles at most one pack per call: it finds the first pack with no stickers, requests them
     * and returns, and onCancelled calls back in to move on to the next pack.
     */
    private void fetchStickers() {
        final Vector queue = DeviceRegistry.getQueue(16);
        for (int i = 0; i < queue.size(); ++i) {
            final StickerPack stickerPack;
            if ((stickerPack = (StickerPack)queue.elementAt(i)).stickers.isEmpty()) {
                // A dialog built by run for mode 8 is reused; otherwise one is built now, so a
                // task holds at most one dialog.
                if (this.pending == null) {
                    final ActionItem eventHandle = new ActionItem(23, 1, this);
                    final DialogScreen dialog = ActionHandler.buildDialog(AppCore.getInstance().getString(494), new ActionItem[] { eventHandle });
                    this.pending = new Object[] { eventHandle, dialog };
                    ActionHandler.presentScreen(dialog, false);
                }
                try {
                    final Long value = new Long(127L);
                    // Request 127 asks for the configured sticker count (50 by default) and 0,
                    // plus this pack's id, and its handler gets the pack and this task.
                    AppCore.getInstance().network.send(value, new Object[] { new Long[] { new Long(ConfigValues.getInt("stickers.count", 50)), new Long(0L) }, stickerPack.packId }, new CommandHandler(value, new Object[] { stickerPack, this }));
                }
                catch (Exception ex) {
                    this.onConfirmed();
                }
                return;
            }
        }
        // Every pack has stickers at this point. If a dialog exists and was already closed, no
        // screen opens; an open dialog is closed first.
        if (this.pending != null) {
            if (((BaseScreen)this.pending[1]).isClosed()) {
                return;
            }
            ((BaseScreen)this.pending[1]).close();
        }
        // The target must be a Profile for mode 8; it is passed to the categories screen.
        final Profile profile = (Profile)this.target;
        AppCore.getInstance().callback.showScreen(new StickerCategoriesScreen(profile), false);
    }
}
