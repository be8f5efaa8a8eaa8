/**
 * Screen whose list model holds groups 0, 13 and 1, each preceded by a section label only while
 * the device registry's queue for that group has items. The label for group 13 also needs queue 0
 * to be non-empty. createSelectionModel sets the starting labels, onIndexedChange adds or removes
 * them as queues change, and onDataChanged passes channels 19 and 17 on to the model.
 */
final class NotificationSettingsPanel extends FriendsScreen implements KeyHandler {

    /**
     * Built once when the class loads and shared by all instances; contains and remove look for
     * these exact objects.
     */
    private static final ScrollingLabel iconAll = 
        ActionHandler.buildSectionLabel(AppCore.getInstance().getString(411));
    private static final ScrollingLabel iconSilent =
        ActionHandler.buildSectionLabel(AppCore.getInstance().getString(253));
    private static final ScrollingLabel iconAlert = 
        ActionHandler.buildSectionLabel(AppCore.getInstance().getString(412));

    protected final MixedList createSelectionModel() {
        MixedList model = new MixedList();
        model.addGroup(0);
        addSectionIfNotEmpty(model, 0);
        model.addGroup(13);
        if (DeviceRegistry.getQueue(0).size() > 0) {
            addSectionIfNotEmpty(model, 13);
        }
        model.addGroup(1);
        addSectionIfNotEmpty(model, 1);
        return model;
    }

    protected final int[] createChannels() {
        // Of these channels, onDataChanged acts only on 17 and 19.
        return new int[]{17, 19, 0, 1};
    }

    public final int getFocusIndex() {
        return FriendsTab.getSlotsOn()[0];
    }

    /**
     * Inserts the label at the group's index, so it sits just before that group; an empty queue or
     * a label already present means no insert and no duplicate.
     */
    private static void addSectionIfNotEmpty(MixedList model, int section) {
        ScrollingLabel icon = iconFor(section);
        if (DeviceRegistry.getQueue(section).size() > 0 && !model.contains(icon)) {
            model.insert(model.indexOfGroup(section), icon);
        }
    }

    private static ScrollingLabel iconFor(int section) {
        switch (section) {
            case 0: 
                return iconAll;
            case 1: 
                return iconAlert;
            case 13: 
                return iconSilent;
            default: 
                return null;
        }
    }

    protected final KeyHandler createHandle() {
        return this;
    }

    public final void onIndexedChange(int groupId, int action, int position, Object item) {
        switch (action) {
            case 0: 
                // Emptying queue 0 also drops the label for 13, since that label needs queue 0 to
                // have items.
                if (groupId == 0 && DeviceRegistry.getQueue(0).size() == 0) {
                    selectionModel.remove(iconSilent);
                }
                MixedList model = selectionModel;
                ScrollingLabel icon = iconFor(groupId);
                // The group's own label goes once its queue is empty.
                if (DeviceRegistry.getQueue(groupId).size() == 0 && model.contains(icon)) {
                    model.remove(icon);
                }
                return;
            case 1: 
                switch (groupId) {
                    case 0: 
                        // An add to group 0 may make the label for 13 valid again.
                        addSectionIfNotEmpty(selectionModel, 13);
                        break;
                    case 13: 
                        // Adds to group 13 get no label while queue 0 is empty.
                        if (DeviceRegistry.getQueue(0).size() == 0) {
                            return;
                        }
                        break;
                }
                // After the checks above, the group's own label is added if its queue has items.
                addSectionIfNotEmpty(selectionModel, groupId);
                return;
        }
    }

    public final void onDataChanged(int channel, Object data) {
        // Other channels are ignored.
        if (channel == 19 || channel == 17) {
            selectionModel.update(channel, data);
        }
    }
}
