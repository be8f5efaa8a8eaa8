/**
 * Builds a "friends" switch panel with a notification-settings child and a friends child, and
 * offers the inherited commands plus a find command. onShow registers it as the switcher's change
 * listener. From then on, each selection relabels every tab button by position from slotsOn or
 * slotsOff before the superclass handles it, so both arrays need an entry for each button.
 */
public final class FriendsTab extends SwitchPanel implements ItemListener {
    /**
     * String ids indexed by tab button position, used for the selected button; slotsOff gives the
     * labels of all the others.
     */
    private final static int[] slotsOn = {253, 254};
    private final static int[] slotsOff = {253, 254};

    protected FriendsTab() {
        super("friends");
    }

    static int[] getSlotsOn() {
        return slotsOn;
    }

    public final void onShow() {
        super.onShow();
        switcher.addChangeListener(this);
    }

    protected final BaseComponent[] createChildren() {
        return new BaseComponent[]{
                new NotificationSettingsPanel(),
                new FriendsPanel()
        };
    }

    public final ActionItem[] getCommands() {
        final ActionItem[] commands = super.getCommands();
        final ActionItem[] result = new ActionItem[commands.length + 1];
        System.arraycopy(commands, 0, result, 0, commands.length);
        result[commands.length] = ActionFactory.createFindCommand();
        return result;
    }

    public final void onItemSelected(final Component selected) {
        final AppCore app = AppCore.getInstance();

        final Panel buttons = switcher.getTabsContainer();
        for (int i = 0; i < buttons.getComponentCount(); i++) {
            final Button button = (Button) buttons.getComponentAt(i);
            button.setText(app.getString(buttons.getComponentAt(i).equals(selected) ? slotsOn[i] : slotsOff[i]));
        }

        super.onItemSelected(selected);
    }

    public final void onItemChanged(final Component component) {
    }
}
