/**
 * Second tab of the contacts section: the contacts of queue 14, which the start-up sync fills and
 * pushes 18 and 35 keep up to date. Rows work as on the first tab.
 */
final class FriendsPanel extends FriendsScreen implements KeyHandler {

    protected final MixedList createSelectionModel() {
        return new MixedList(14);
    }

    public final int getFocusIndex() {
        return FriendsTab.getSlotsOn()[1];
    }

    protected final int[] createChannels() {
        return new int[]{17, 19};
    }

    protected final KeyHandler createHandle() {
        return this;
    }

    public final void onIndexedChange(int groupId, int action, int position, Object item) {
    }

    public final void onDataChanged(int channel, Object data) {
        // Only channels 17 and 19 are passed to the list model.
        if (channel == 19 || channel == 17) {
            selectionModel.update(channel, data);
        }
    }
}
