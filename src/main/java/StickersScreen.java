/**
 * Screen that lists the stickers of a pack.
 */
public final class StickersScreen extends BaseComponent implements KeyHandler, Cancellable {

    /**
     * The profile the sticker is sent to in selectItem.
     */
    private final Profile store;

    private final StickerPack model;

    /**
     * Created in onShow; handleAction, confirmSelection, getChildLayer and onDataChanged all use
     * it, so onShow must run first.
     */
    private ContainerList list;

    public StickersScreen(Profile store, StickerPack model) {
        super("stickers", new Panel(new BorderLayout()), false);
        this.store = store;
        this.model = model;
    } 

    public final void onShow() {
        ScrollingLabel label = ActionHandler.buildPageTitle(493, null);
        container.add("North", label);

        Panel table = new Panel(new BoxLayout(2));
        list = new ContainerList();
        // A one-column, fixed-size grid; each cell takes sprite size 1 as its preferred size.
        GridLayout gl = new GridLayout(1, 1);
        gl.enableFixedSize();
        list.setLayout(gl);
        ListCell cell = new ListCell(32);
        cell.setPreferredSize(DeviceRegistry.spriteSizes[1]);
        list.setRenderer(cell);
        MixedList items = new MixedList();
        // The adapter must hold only ItemKey entries; the casts in handleAction,
        // confirmSelection and onDataChanged depend on it.
        for (int i = 0; i < model.stickers.size(); i++) {
            items.add(model.stickers.elementAt(i));
        }
        list.setModel(items);
        table.addChild(list);
        container.add("Center", table);
    }

    public final void attach() {
        super.attach();
        // Sets registry state 1 on every attach.
        DeviceRegistry.getInstance().setState((byte) 1);
    }

    protected final int getFocusIndex() {
        return 493;
    }

    private ActionItem backCommand;

    public final ActionItem[] getCommands() {
        if (Platform.getInstance().hasPointer()) {
            return new ActionItem[] { ActionFactory.createBack() };
        } else {
            // Without a pointer an extra command is created on each call, and onCommand matches it
            // by identity against the latest one.
            backCommand = new ActionItem(14, 0, 1, this, (byte) 0);
            return new ActionItem[] { backCommand, ActionFactory.createBack() };
        }
    }

    public final void handleAction(SelectionItem event) {
        // The base handling runs first; the list is then hit-tested at the event's row and column.
        super.handleAction(event);
        if (list.contains(event.getRow(), event.getColumn())) {
            Component view = list.componentAt(event.getRow(), event.getColumn());
            int index = list.indexOf(view);

            // A point that maps to no item view gives a negative index and is ignored.
            if (index < 0) {
                return;
            }

            ItemKey sticker = (ItemKey) list.getModel().getItem(index);
            selectItem(sticker);
        }
    }

    public final boolean canEnter(int keyCode) {
        // Key 8 uses the highlighted sticker and is consumed; other keys get the answer of
        // super.canExit.
        if (keyCode == 8) {
            confirmSelection();
            return true;
        }
        return super.canExit(keyCode);
    }

    public final boolean canExit(int keyCode) {
        // Key 8 is always allowed here, matching canEnter's handling of it.
        if (keyCode == 8) {
            return true;
        }
        return super.canExit(keyCode);
    }

    public final void onCommand(SelectionItem event, ActionItem command) {
        if (command == backCommand) {
            confirmSelection();
        }
    }

    /**
     * Uses the currently selected sticker.
     */
    private void confirmSelection() {
        MixedList items = (MixedList) list.getModel();
        // Takes whichever index the model reports as selected.
        ItemKey sticker = (ItemKey) items.get(items.getSelectedIndex());
        selectItem(sticker);
    }

    /**
     * Sends the sticker when the pack is active, otherwise offers to pay for it.
     */
    private void selectItem(ItemKey sticker) {
        // An active pack sends the sticker and goes back two screens; otherwise only the payment
        // prompt is shown and nothing is sent.
        if (model.isActiveNow()) {
            Messenger.sendGift(store, sticker, model);
            AppCore.getInstance().callback.goBack(2);
        } else {
            ActionHandler.showPaymentPrompt(model);
        }
    }

    public final Component getChildLayer() {
        int index = list.getModel().getSelectedIndex();
        // The test is index > 0, so index 0 as well as no selection fall back to the first visible
        // item.
        return index > 0 ? list.getComponentAt(index) : list.getFirstVisible();
    }

    public final boolean isSelectable() {
        return true;
    }

    protected final int[] createChannels() {
        // Subscribes to channel 22 only, the one onDataChanged acts on.
        return new int[] { 22 };
    }

    protected final KeyHandler createHandle() {
        return this;
    }

    public final void onIndexedChange(int channel, int key, int itemIndex, Object object) {
    }

    public final void onDataChanged(int channel, Object object) {
        if (channel == 22) {
            MixedList items = (MixedList) list.getModel();
            // Every item whose id equals the object is refreshed in place, not only the first
            // match.
            for (int i = 0; i < items.size2(); i++) {
                ItemKey item = (ItemKey) items.get(i);
                if (item.id.equals(object)) {
                    items.notifyUpdate(i, item);
                }
            }
        }
    }

}
