/*
 * Screen for picking a sticker to send to a profile, from a grid of stored sticker keys or by
 * opening a pack from a second grid. onShow builds both grids: the first from ratingStickersKey,
 * capped at one screen of cells and keeping only keys found in some pack of queue 16, the second
 * on a MixedList(16). A tap, key 8 or the select command opens either a sticker, which is sent
 * when its pack is active and otherwise leads to a payment prompt, or a pack in StickersScreen.
 * Channels 19 and 22 refresh matching cells, and onHide saves the key list and unregisters the
 * pack model.
 */
import java.util.Vector;

public final class StickerCategoriesScreen extends BaseComponent implements KeyHandler, Cancellable {

    /**
     * Shared by all instances; onHide saves it limited to one screen of cells.
     */
    public static final RecentList ratingStickersKey =
        new RecentList("rating-stickers");

    private final Profile owner;
    private ContainerList stickerGrid;
    private ContainerList recentGrid;
    private ActionItem selectCommand;
    private int itemsPerRow;

    /**
     * 3 on device class 30 and 2 otherwise, fixed when the class loads.
     */
    private static final int gridColumns;

    static {
        int cols;
        switch (Platform.getInstance().getDeviceClass()) {
            case 30:
                cols = 3;
                break;
            default:
                cols = 2;
                break;
        }
        gridColumns = cols;
    }

    public StickerCategoriesScreen(Profile owner) {
        super("sticker-categories", new Panel(new BorderLayout()), false);
        this.owner = owner;
    }

    public final void onShow() {
        ScrollingLabel title = ActionHandler.buildPageTitle(493, null);
        container.add("North", title);
        Panel body = new Panel(new BoxLayout(2));
        ListCell placeholderCell = new ListCell(32);
        placeholderCell.setPreferredSize(DeviceRegistry.spriteSizes[1]);
        // Cells that fit across the screen, e.g. 240 / 48 = 5, so the first grid holds 5 *
        // gridColumns keys.
        itemsPerRow = Platform.getInstance().getWidth() / placeholderCell.getPreferredSize().getWidth();

        stickerGrid = new ContainerList();
        GridLayout grid = new GridLayout(gridColumns, itemsPerRow);
        stickerGrid.setLayout(grid);
        stickerGrid.setRenderer(placeholderCell);
        stickerGrid.applyStyle(Strings.gridStyle);
        MixedList gridModel = new MixedList();
        Vector keys = ratingStickersKey.getValues();
        // The cap counts skipped keys too: with room for 10, if 3 of the first 10 keys have no
        // pack, only 7 are shown.
        for (int i = 0; i < keys.size() && i < itemsPerRow * gridColumns; i++) {
            ItemKey key = new ItemKey((Long)keys.elementAt(i));
            if (findPackOf(key) != null) {
                gridModel.add(key);
            }
        }
        stickerGrid.setModel(gridModel);
        body.append(stickerGrid);

        recentGrid = new ContainerList();
        GridLayout recentGridLayout = new GridLayout(1, 1);
        recentGridLayout.enableFixedSize();
        recentGrid.setLayout(recentGridLayout);
        ListCell packCell = new ListCell(32);
        packCell.setPreferredSize(DeviceRegistry.spriteSizes[3]);
        recentGrid.setRenderer(packCell);
        // This list is unregistered in onHide.
        recentGrid.setModel(new MixedList(16));
        body.append(recentGrid);
        container.add("Center", body);
    }

    public final void attach() {
        super.attach();
        // Puts the device registry in state 1 each time the screen is attached.
        DeviceRegistry.getInstance().setState((byte) 1);
    }

    protected final int getFocusIndex() {
        return 493;
    }

    public final ActionItem[] getCommands() {
        if (Platform.getInstance().isCompactMode()) {
            return new ActionItem[]{ActionFactory.createBack()};
        }
        selectCommand = new ActionItem(9, 0, this);
        return new ActionItem[]{selectCommand, ActionFactory.createBack()};
    }

    public final void handleAction(SelectionItem item) {
        super.handleAction(item);
        // The pack grid is checked first; a point with no cell index is ignored.
        if (recentGrid.containsPoint(item.getRow(), item.getColumn())) {
            Component cell = recentGrid.getItemAtPoint(item.getRow(), item.getColumn());
            int index = recentGrid.getComponentIndex(cell);
            if (index < 0) {
                return;
            }
            StickerPack pack = (StickerPack)recentGrid.getModel().getItem(index);
            openPack(pack);
        } else if (stickerGrid.containsPoint(item.getRow(), item.getColumn())) {
            Component cell = stickerGrid.getItemAtPoint(item.getRow(), item.getColumn());
            int index = stickerGrid.getComponentIndex(cell);
            if (index < 0) {
                return;
            }
            ItemKey key = (ItemKey)stickerGrid.getModel().getItem(index);
            openSticker(key);
        }
    }

    public final boolean canEnter(int keyCode) {
        // Key 8 opens the current selection and is consumed; other keys go to the superclass's
        // canExit.
        if (keyCode == 8) {
            openSelected();
            return true;
        }
        return super.canExit(keyCode);
    }

    public final boolean canExit(int keyCode) {
        // Key 8 is always allowed to leave.
        if (keyCode == 8) {
            return true;
        }
        return super.canExit(keyCode);
    }

    public final void onCommand(SelectionItem item, ActionItem command) {
        if (command == selectCommand) {
            openSelected();
        }
    }

    private void openSelected() {
        int index;
        // A selection in the sticker grid wins; otherwise the pack selected in the second grid is
        // opened.
        if ((index = stickerGrid.getSelectedIndex()) >= 0) {
            openSticker((ItemKey)stickerGrid.getModel().getItem(index));
        } else {
            MixedList list = (MixedList)recentGrid.getModel();
            StickerPack pack = (StickerPack)list.get(list.getSelectedIndex());
            openPack(pack);
        }
    }

    private void openPack(StickerPack pack) {
        new DeferredTask(new StickersScreen(owner, pack));
    }

    private void openSticker(ItemKey key) {
        // Keys whose pack is gone are ignored.
        StickerPack pack = findPackOf(key);
        if (pack == null) {
            return;
        }
        if (!pack.isActiveNow()) {
            ActionHandler.showPaymentPrompt(pack);
            return;
        }
        // After sending, the navigator goes back one screen.
        Messenger.sendGift(owner, key, pack);
        AppCore.getInstance().callback.goBack(1);
    }

    private static StickerPack findPackOf(ItemKey key) {
        // Linear search; the first pack whose stickers contain the key wins.
        Vector packs = DeviceRegistry.getQueue(16);
        for (int i = 0; i < packs.size(); i++) {
            StickerPack pack;
            if ((pack = (StickerPack)packs.elementAt(i)).stickers.contains(key)) {
                return pack;
            }
        }
        return null;
    }

    public final Component getChildLayer() {
        int index;
        // Focus goes to the selected pack cell, else the first visible sticker cell, else the
        // first visible pack cell.
        if ((index = recentGrid.getModel().getSelectedIndex()) >= 0) {
            return recentGrid.getComponentAt(index);
        }
        if (stickerGrid.getComponentCount() > 0) {
            return stickerGrid.getFirstVisible();
        }
        return recentGrid.getFirstVisible();
    }

    public final boolean isSelectable() {
        return true;
    }

    protected final int[] createChannels() {
        return new int[]{19, 22};
    }

    protected final KeyHandler createHandle() {
        return this;
    }

    public final void onIndexedChange(int groupId, int action, int position, Object item) {
    }

    public final void onDataChanged(int vid, Object data) {
        // Channel 19 matches a pack's iconKey and 22 a key's id; every matching cell is notified,
        // not just the first.
        if (vid == 19) {
            MixedList list = (MixedList)recentGrid.getModel();
            for (int i = 0; i < list.size(); i++) {
                StickerPack pack;
                if ((pack = (StickerPack)list.get(i)).iconKey.equals(data)) {
                    list.notifyUpdate(i, pack);
                }
            }
        } else if (vid == 22) {
            MixedList list = (MixedList)stickerGrid.getModel();
            for (int i = 0; i < list.size(); i++) {
                ItemKey key;
                if ((key = (ItemKey)list.get(i)).id.equals(data)) {
                    list.notifyUpdate(i, key);
                }
            }
        }
    }

    public final void onHide() {
        // Saves the key list limited to itemsPerRow * gridColumns.
        ratingStickersKey.save(itemsPerRow * gridColumns);
        ((MixedList)recentGrid.getModel()).unregisterGroups();
        super.onHide();
    }
}
