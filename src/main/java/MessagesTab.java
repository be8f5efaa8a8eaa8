/**
 * Messages list screen that loads friendship and chat dialog rows and opens a chat or a profile
 * for the chosen row. Each such user action is recorded with the network tracker. Data updates for
 * channels 17 and 19 reach the selection model directly, while channel 11 changes refresh only the
 * selected row.
 */
public final class MessagesTab extends ChatListScreen implements KeyHandler {

    /**
     * Resolved by name on first use and then cached; loadClass turns a missing class into
     * NoClassDefFoundError.
     */
    private static Class friendshipClass;
    private static Class dialogClass;

    public MessagesTab() {
        super("messages");
    }

    public final int getFocusIndex() {
        return 94;
    }

    public final void onShow() {
        super.onShow();
        scrollBar.load(friendshipClass == null ? friendshipClass = loadClass("FriendshipLayout") : friendshipClass, FriendshipLayout.getStyleTable());
        scrollBar.load(dialogClass == null ? dialogClass = loadClass("ChatDialogScreen") : dialogClass, ChatDialogScreen.getStyleTable());
    }

    protected final MixedList createSelectionModel() {
        return new MixedList(11);
    }

    protected final int[] createChannels() {
        return new int[]{17, 19, 11};
    }

    protected final KeyHandler createHandle() {
        return this;
    }

    protected final boolean onItemSelected(Message dataItem, boolean invoke) {
        Dispatcher dispatcher;
        TrackingKey key = (dispatcher = AppCore.getInstance().network.getTracker()).startEvent(AppCore.USER_ACTION_STAT);

        // Friendship rows in mode 3 are refused before any screen opens.
        if (dataItem.getClass() == (friendshipClass == null ? friendshipClass = loadClass("FriendshipLayout") : friendshipClass)){
            if (((FriendshipLayout)dataItem).mode == 3) return false;
        }

        Profile info = ((ChatListItem) dataItem).channel;
        // Without invoke the chat opens; with invoke, the profile opens only when
        // AppCore.sessionCounter is 2, and otherwise false is returned. The tracking event starts
        // either way but is tracked only on these two paths.
        if (!invoke) {
            AppCore.getInstance().callback.showScreen(new ChatScreen(info), false);
            dispatcher.track(key, "messages" + "-chat");
            return true;
        } else if (AppCore.sessionCounter == 2) {
            ConfigValues.openProfile(info);
            dispatcher.track(key, "messages" + "-profile");
            return true;
        }
        return false;
    }

    public final boolean canEnter(int keyCode) {
        int cursorPos;
        Object dataItem;
        // The shortcut needs repeatable, a keypad, key code 8 and a focused Message row; in every
        // other case the parent's handling is used.
        if ((repeatable) && (Platform.getInstance().hasKeypad())
                && (keyCode == 8) && ((cursorPos = listView.getFocusedIndex()) != -1) && ((dataItem = selectionModel.getItem(cursorPos)) instanceof Message)) {
            Profile info = ((ChatListItem) dataItem).channel;
            AppCore.getInstance().callback.showScreen(new ChatScreen(info), false);
            Dispatcher dispatcher;
            TrackingKey key = (dispatcher = AppCore.getInstance().network.getTracker()).startEvent(AppCore.USER_ACTION_STAT);

            dispatcher.track(key, "messages" + "-chat");

            return true;
        }
        return super.canEnter(keyCode);
    }

    /**
     * Only the currently selected row is refreshed, and only for channel 11, op 2 and a value of
     * that class.
     */
    public final void onIndexedChange(int channel, int op, int index, Object value) {
        if ((channel == 11) && (op == 2) && (value.getClass() == (dialogClass == null ? dialogClass = loadClass("ChatDialogScreen") : dialogClass))
                && (selectionModel.getSelection() == index)) {
            selectionModel.notifyUpdate(index, value);
        }
    }

    public final void onDataChanged(int channel, Object data) {
        // Only channels 17 and 19 reach the model; channel 11 changes arrive through
        // onIndexedChange.
        if ((channel == 17) || (channel == 19)) selectionModel.update(channel, data);

    }

    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
