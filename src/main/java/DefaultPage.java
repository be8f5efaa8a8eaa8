/*
 * Builds and drives a home screen of seven menu buttons: two rows of three, plus a seventh button
 * shown only when the "ad.count" setting is positive. On every display class but 0 it also has a
 * one-line status strip and a preview area above the buttons. onShow builds the widget tree and
 * focus links, attach refreshes all button labels and counts, and the change callbacks redo single
 * labels when their channels fire. The selected index links the parts: focus moves change it and
 * the preview tab, activation opens the matching page through showPage, and updateSelection
 * reports it to the device registry. Key code 35, the status key and the second command can all
 * open the status editor.
 */
import java.util.Vector;

public final class DefaultPage extends BaseComponent implements EventHandler, ResultListener, ItemListener, KeyHandler, Cancellable
{
    /**
     * Read once when the class loads; true only when "ad.count" is above 0, so the default of 0
     * gives false. It decides whether button 6 joins the button row and the focus links.
     */
    private static final boolean adsEnabled;
    /**
     * Preview area above the buttons, created in onShow only when the display class is not 0.
     */
    private PreviewMenu contentPane;
    /**
     * Seven cells, indexed 0 to 6. selected, updateLabel, showPage and updateSelection all switch
     * on this index.
     */
    private ItemCell[] menuButtons;
    private WrappedText statusView;
    private Button statusKey;
    /**
     * Index into menuButtons of the current button; it stays within 0 to 6 because it is only set
     * from indexOf or the constructor.
     */
    private int selected;
    private Panel buttonRow;
    private Panel centerRow;
    /**
     * Both command fields are replaced on each getCommands call, and onCommand matches against
     * these references.
     */
    private ActionItem menuCommand;
    private ActionItem exitOrStatusCommand;
    
    static {
        adsEnabled = (ConfigValues.getInt("ad.count", 0) > 0);
    }
    
    /**
     * Starts with button 1 selected, so getChildLayer, the first preview tab and the first
     * updateSelection all use index 1.
     */
    public DefaultPage() {
        super(new Panel(new BorderLayout()));
        this.selected = 1;
    }
    
    public final void detach() {
        // Display class 0 never creates the preview, hence the guard before clearing its styles.
        if (this.contentPane != null) {
            this.contentPane.clearStyles();
        }
        super.detach();
    }
    
    public final void onHide() {
        if (this.contentPane != null) {
            this.contentPane.disposeItems();
        }
    }
    
    public final void onShow() {
        this.container.setStyleName("DefaultPageContent");
        this.container.setStyle(Strings.pageContentStyle);
        final Panel panel = new Panel(new BorderLayout());
        final Platform platform;
        // The display class is read once here for the checks on 0 and 20; the switches below query
        // the platform again.
        final int displayClass = (platform = Platform.getInstance()).getDisplayClass();
        final Panel statusPane = new Panel(new BorderLayout());
        // Display class 0 gets neither a status pane nor a preview area. statusView, statusKey,
        // centerRow and contentPane stay null there, which attach, onDataChanged, onHide,
        // onItemSelected and handleAction check for.
        if (displayClass != 0) {
            statusPane.setStyleName("StatusPane");
            statusPane.setStyle(Strings.statusPaneStyle);
            statusPane.setFocusedStyle(Strings.statusPaneFocusedStyle);
            statusPane.setDisabledStyle(Strings.statusPaneDisabledStyle);
            final Style[] paneStyles = { statusPane.getStyle(), statusPane.getFocusedStyle(), statusPane.getDisabledStyle() };
            for (int i = 0; i < paneStyles.length; ++i) {
                paneStyles[i].setBorder(this);
            }
            // The pane height is 27 by default, or 14 on display classes 10 and 20; the maxHeight
            // clamp further down may still change it.
            int paneHeight = 27;
            switch (Platform.getInstance().getDisplayClass()) {
                case 10:
                case 20: {
                    paneHeight = 14;
                    break;
                }
            }
            statusPane.setPreferredHeight(paneHeight);
            (this.statusKey = new Button("#", (byte)0)).setStyleName("StatusKey");
            this.statusKey.setStyle(Strings.statusKeyStyle);
            this.statusKey.setFocusedStyle(Strings.statusKeyFocusedStyle);
            this.statusKey.setDisabledStyle(Strings.statusKeyDisabledStyle);
            final Style[] keyStyles = { this.statusKey.getStyle(), this.statusKey.getFocusedStyle(), this.statusKey.getDisabledStyle() };
            // All three key styles share one Icon border, and on display class 30 they also get a
            // system font.
            final Icon keyIcon = new Icon(20);
            for (int j = 0; j < keyStyles.length; ++j) {
                keyStyles[j].setBorder(keyIcon);
                if (platform.getDisplayClass() == 30) {
                    keyStyles[j].setFont(FontRegistry.getSystemFont(3));
                }
            }
            // Key width is 16 on class 10, 27 on class 30 and 17 otherwise.
            int keyWidth;
            switch (Platform.getInstance().getDisplayClass()) {
                case 10: {
                    keyWidth = 16;
                    break;
                }
                case 30: {
                    keyWidth = 27;
                    break;
                }
                default: {
                    keyWidth = 17;
                    break;
                }
            }
            this.statusKey.setPreferredWidth(keyWidth);
            this.statusKey.addListener(this);
            statusPane.add("East", this.statusKey);
            statusPane.setFocusedChild(this.statusKey);
            (this.statusView = new WrappedText()).setMaxLines(1);
            // The status text gets the screen width minus the key width, two margins and one
            // border width of the pane's normal style; for example, a 240-wide screen with a
            // 17-wide key and zero margins and border leaves 223.
            final int statusWidth = platform.getScreenWidth() - this.statusKey.getPreferredWidth() - paneStyles[0].getMargin(2) - paneStyles[0].getMargin(3) - paneStyles[0].getBorderWidth(2);
            this.statusView.setWidth(statusWidth);
            statusPane.add("Center", this.statusView);
            final Platform currentPlatform = Platform.getInstance();
            // maxHeight is 16 on class 10, 27 on class 30, and otherwise 27 on high-resolution
            // screens or 20.
            int maxHeight;
            switch (currentPlatform.getDisplayClass()) {
                case 10: {
                    maxHeight = 16;
                    break;
                }
                case 30: {
                    maxHeight = 27;
                    break;
                }
                default: {
                    maxHeight = (currentPlatform.isHighResolution() ? 27 : 20);
                    break;
                }
            }
            // A taller pane is cut down to maxHeight, and on class 20 a shorter pane is raised to
            // it. Trace for class 20 at low resolution: the height is 14 and maxHeight is 20; 14
            // is not above 20, so the else branch sets 20. On class 10 the height stays at 14
            // under a limit of 16.
            if (statusPane.getPreferredHeight() > maxHeight) {
                statusPane.setPreferredHeight(maxHeight);
            }
            else if (displayClass == 20) {
                statusPane.setPreferredHeight(maxHeight);
            }
            // center the status text vertically
            final int verticalPadding = (statusPane.getPreferredHeight() - this.statusView.getPreferredHeight()) / 2;
            // The same vertical padding goes on all three view styles, so the text stays centred
            // whether the view is focused, disabled or neither; for example, a 20-high pane and a
            // 12-high view give 4.
            final Style[] viewStyles = { this.statusView.getStyle(), this.statusView.getFocusedStyle(), this.statusView.getDisabledStyle() };
            for (int k = 0; k < viewStyles.length; ++k) {
                viewStyles[k].setPadding(0, verticalPadding);
            }
            panel.add("North", statusPane);
        }
        final DefaultPage page = this;
        final AppCore instance = AppCore.getInstance();
        final ItemCell[] buttons;
        // Each cell is built with this page as its owner, and adButton is simply buttons[6], which
        // is sized by its own rule below.
        final Component adButton = (buttons = new ItemCell[] { new ItemCell(page, 94), new ItemCell(page, 95, 1), new ItemCell(page, 96), new ItemCell(page, 97), new ItemCell(page, 98), new ItemCell(page, 99, 5), new ItemCell(page, 100, 6) })[6];
        int adHeight;
        switch (Platform.getInstance().getDisplayClass()) {
            case 0:
            case 10: {
                adHeight = 14;
                break;
            }
            case 20: {
                adHeight = 15;
                break;
            }
            default: {
                adHeight = 27;
                break;
            }
        }
        // The seventh button is the larger of a per-class minimum (14, 15 or 27) and its font
        // height, so it is never shorter than one line of its font.
        adButton.setPreferredHeight(Math.max(adHeight, buttons[6].getStyle().getFont().getHeight()));
        buttons[0].setTitle(instance.getString(101));
        buttons[2].setTitle(instance.getString(102));
        buttons[3].setTitle(instance.getString(103));
        buttons[5].setTitle(instance.getString(105));
        // Button 1 starts with two queue sizes as title and subtitle; attach and the channel 13
        // and 14 handlers later replace them with the selected count and the remainder.
        buttons[1].setTitle(String.valueOf(DeviceRegistry.getQueue(13).size()));
        buttons[1].setSubtitle(String.valueOf(DeviceRegistry.getQueue(14).size()));
        for (int l = 0; l < buttons.length; ++l) {
            // Button 6 keeps its own height except on display class 0, where all seven cells take
            // the configured menu button height.
            if (l != 6 || displayClass == 0) {
                buttons[l].setPreferredHeight(ConfigValues.getMenuButtonHeight(displayClass));
            }
        }
        this.menuButtons = buttons;
        this.buttonRow = new Panel(new BoxLayout(2));
        // Both rows share this one 1-by-3 GridLayout instance.
        final GridLayout layout = new GridLayout(1, 3);
        final Panel topRow;
        (topRow = new Panel(layout)).add(this.menuButtons[0]);
        topRow.add(this.menuButtons[1]);
        topRow.add(this.menuButtons[2]);
        final Panel bottomRow;
        (bottomRow = new Panel(layout)).add(this.menuButtons[3]);
        bottomRow.add(this.menuButtons[4]);
        bottomRow.add(this.menuButtons[5]);
        this.buttonRow.add(topRow);
        this.buttonRow.add(bottomRow);
        // Button 6 joins the row only when ads are enabled, but it is built, styled and given a
        // text layout either way.
        if (DefaultPage.adsEnabled) {
            this.buttonRow.add(this.menuButtons[6]);
        }
        final Icon bottomIcon = new Icon(22);
        final Icon adIcon = new Icon(23);
        // focus navigation between the menu buttons
        this.menuButtons[0].setRightNeighbor(this.menuButtons[1]);
        // Without ads, left and right move around a ring 0-1-2-3-4-5-0, and up and down pair each
        // top button with the one below it (0 with 3, 1 with 4, 2 with 5). With ads, down from the
        // top row and up from the bottom row go to button 6 instead.
        this.menuButtons[0].setLeftNeighbor(this.menuButtons[5]);
        this.menuButtons[0].setDownNeighbor(this.menuButtons[DefaultPage.adsEnabled ? 6 : 3]);
        this.menuButtons[0].setUpNeighbor(this.menuButtons[3]);
        this.menuButtons[1].setRightNeighbor(this.menuButtons[2]);
        this.menuButtons[1].setLeftNeighbor(this.menuButtons[0]);
        this.menuButtons[1].setDownNeighbor(this.menuButtons[DefaultPage.adsEnabled ? 6 : 4]);
        this.menuButtons[1].setUpNeighbor(this.menuButtons[4]);
        this.menuButtons[2].setRightNeighbor(this.menuButtons[3]);
        this.menuButtons[2].setLeftNeighbor(this.menuButtons[1]);
        this.menuButtons[2].setDownNeighbor(this.menuButtons[DefaultPage.adsEnabled ? 6 : 5]);
        this.menuButtons[2].setUpNeighbor(this.menuButtons[5]);
        this.menuButtons[3].setRightNeighbor(this.menuButtons[4]);
        this.menuButtons[3].setLeftNeighbor(this.menuButtons[2]);
        this.menuButtons[3].setDownNeighbor(this.menuButtons[0]);
        this.menuButtons[3].setUpNeighbor(this.menuButtons[DefaultPage.adsEnabled ? 6 : 0]);
        this.menuButtons[4].setRightNeighbor(this.menuButtons[5]);
        this.menuButtons[4].setLeftNeighbor(this.menuButtons[3]);
        this.menuButtons[4].setDownNeighbor(this.menuButtons[1]);
        this.menuButtons[4].setUpNeighbor(this.menuButtons[DefaultPage.adsEnabled ? 6 : 1]);
        this.menuButtons[5].setRightNeighbor(this.menuButtons[0]);
        this.menuButtons[5].setLeftNeighbor(this.menuButtons[4]);
        this.menuButtons[5].setDownNeighbor(this.menuButtons[2]);
        this.menuButtons[5].setUpNeighbor(this.menuButtons[DefaultPage.adsEnabled ? 6 : 2]);
        if (DefaultPage.adsEnabled) {
            // Button 6 points left and right at itself, down to 4 and up to 0.
            this.menuButtons[6].setRightNeighbor(this.menuButtons[6]);
            this.menuButtons[6].setLeftNeighbor(this.menuButtons[6]);
            this.menuButtons[6].setDownNeighbor(this.menuButtons[4]);
            this.menuButtons[6].setUpNeighbor(this.menuButtons[0]);
        }
        this.layoutButtons();
        final Icon topIcon = new Icon(19);
        // Icons are tagged by range: 0-2 take topIcon, 3-5 take bottomIcon, and 6 takes adIcon. The loop
        // covers 6 even without ads.
        for (int index = 0; index <= 6; ++index) {
            final Style style = this.menuButtons[index].getStyle();
            if (index == 6) {
                style.setBorder(adIcon);
            }
            else if (index >= 3) {
                style.setBorder(bottomIcon);
            }
            else {
                style.setBorder(topIcon);
            }
        }
        panel.add("South", this.buttonRow);
        final Panel wrapper;
        (wrapper = new Panel(new SizeLayout())).add(panel);
        this.container.add("Center", wrapper);
        final AppCore appCore = AppCore.getInstance();
        if (displayClass != 0) {
            this.centerRow = new Panel(new SizeLayout());
            // The preview height is whatever the screen has left after the status pane, the button
            // row, and the header and command bars; for example, 320 - 20 - 100 - 30 - 30 gives
            // 140.
            this.centerRow.setPreferredHeight(platform.getScreenHeight() - statusPane.getPreferredHeight() - this.buttonRow.getPreferredHeight() - appCore.callback.headerBar.getPreferredHeight() - appCore.callback.commandBar.getPreferredHeight());
            this.contentPane = new PreviewMenu(this.centerRow);
            // The preview opens on tab 1, matching the initial value of selected.
            this.contentPane.showTab(1);
            panel.add("Center", this.centerRow);
        }
        appCore.callback.commandBar.updateLayout();
    }
    
    /**
     * Redoes everything the change callbacks otherwise update one piece at a time: preview tabs,
     * status text, labels 4, 3, 0 and 2, and button 1's counts. It then lets the base class attach
     * and reports the selection. It indexes menuButtons without a null check, so onShow must have
     * run first.
     */
    public final void attach() {
        if (this.contentPane != null) {
            this.contentPane.refreshTabs();
        }
        if (this.statusView != null) {
            this.refreshStatus();
        }
        final DefaultPage page;
        (page = this).updateLabel(4);
        page.updateLabel(3);
        page.updateLabel(0);
        page.updateLabel(2);
        final int selectedCount = DeviceRegistry.getInstance().selectedCount();
        page.menuButtons[1].setTitle(String.valueOf(selectedCount));
        // Remaining is the current chat's contact count minus the selected count; for example, 12
        // contacts with 5 selected shows title 5 and subtitle 7.
        final int remaining = DeviceRegistry.getInstance().getCurrentChat().getContactCount() - selectedCount;
        page.menuButtons[1].setSubtitle(String.valueOf(remaining));
        // Only buttons 0 to 4 are refreshed here; 5 and 6 keep their static titles.
        page.menuButtons[4].refresh();
        page.menuButtons[0].refresh();
        page.menuButtons[2].refresh();
        page.menuButtons[3].refresh();
        page.menuButtons[1].refresh();
        super.attach();
        this.updateSelection();
    }
    
    /**
     * Passes each cell three layout flags. Only cells 2, 5 and 6 set the third flag, only cells 3
     * to 6 set the second, and only cell 6 clears the first.
     */
    private void layoutButtons() {
        this.menuButtons[0].layoutTexts(1, 0, 0);
        this.menuButtons[1].layoutTexts(1, 0, 0);
        this.menuButtons[2].layoutTexts(1, 0, 1);
        this.menuButtons[3].layoutTexts(1, 1, 0);
        this.menuButtons[4].layoutTexts(1, 1, 0);
        this.menuButtons[5].layoutTexts(1, 1, 1);
        this.menuButtons[6].layoutTexts(0, 1, 1);
    }
    
    /**
     * Returns the channel ids this page lists; the two change handlers below switch on these same
     * ids.
     */
    protected final int[] createChannels() {
        return new int[] { 17, 13, 14, 3, 11, 2 };
    }
    
    /**
     * Each channel maps to one button: 2 to button 2, 3 to button 4, 11 to button 0, and 13 and 14
     * to button 1's title and subtitle. Channel 17 and any others are ignored here.
     */
    public final void onIndexedChange(final int channel, final int index, final int count, final Object data) {
        switch (channel) {
            case 2: {
                this.updateLabel(2);
                this.menuButtons[2].refresh();
                break;
            }
            case 3: {
                this.updateLabel(4);
                this.menuButtons[4].refresh();
                break;
            }
            case 11: {
                this.updateLabel(0);
                this.menuButtons[0].refresh();
                break;
            }
            case 13: {
                final int selectedCount = DeviceRegistry.getInstance().selectedCount();
                this.menuButtons[1].setTitle(String.valueOf(selectedCount));
                this.menuButtons[1].refresh();
                break;
            }
            case 14: {
                final int remaining = DeviceRegistry.getInstance().getCurrentChat().getContactCount() - DeviceRegistry.getInstance().selectedCount();
                this.menuButtons[1].setSubtitle(String.valueOf(remaining));
                this.menuButtons[1].refresh();
                break;
            }
        }
    }
    
    /**
     * Channels 13 and 14 are handled as in onIndexedChange. Channel 17 redoes the status strip and
     * button 3's rating label, but only when the changed profile is the current chat. Any other
     * channel is ignored.
     */
    public final void onDataChanged(final int channel, final Object data) {
        switch (channel) {
            case 13: {
                final int selectedCount = DeviceRegistry.getInstance().selectedCount();
                this.menuButtons[1].setTitle(String.valueOf(selectedCount));
                this.menuButtons[1].refresh();
                break;
            }
            case 14: {
                final int remaining = DeviceRegistry.getInstance().getCurrentChat().getContactCount() - DeviceRegistry.getInstance().selectedCount();
                this.menuButtons[1].setSubtitle(String.valueOf(remaining));
                this.menuButtons[1].refresh();
                break;
            }
            case 17: {
                // On channel 17 the data must be a Profile, or this cast throws.
                if (DeviceRegistry.getInstance().getCurrentChat().id.equals(((Profile)data).id)) {
                    if (this.statusView != null) {
                        this.refreshStatus();
                    }
                    this.updateLabel(3);
                    this.menuButtons[3].refresh();
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Returns this page as its own key handler, so canEnter, canGrab and canExit below are the
     * hooks used for it.
     */
    protected final KeyHandler createHandle() {
        return this;
    }
    
    /**
     * Replaces the strip's text with the current chat's status text in style 1. Callers check
     * statusView first, because it is null on display class 0.
     */
    private void refreshStatus() {
        this.statusView.clear();
        this.statusView.appendStyled(DeviceRegistry.getInstance().getCurrentChat().getStatusText(), (byte)1);
        this.statusView.refresh();
    }
    
    /**
     * Rebuilds one button title from its string resource, a space and a value; indexes 1, 5 and 6
     * are left unchanged. The null guard lets it run before onShow has built the buttons.
     */
    private void updateLabel(final int index) {
        if (this.menuButtons == null) {
            return;
        }
        final AppCore instance = AppCore.getInstance();
        switch (index) {
            case 0: {
                final int unread = ConfigValues.getUnreadCount();
                this.menuButtons[0].setTitle(instance.getString(101).concat(" ").concat(String.valueOf(unread)));
                break;
            }
            case 2: {
                // entries from the last hour
                int recent = 0;
                final long currentTimeMillis = System.currentTimeMillis();
                final Vector queue = DeviceRegistry.getQueue(2);
                for (int i = 0; i < queue.size(); ++i) {
                    final ChatItem chatItem = (ChatItem)queue.elementAt(i);
                    // An item counts when its local time is under 3,600,000 ms (one hour) old,
                    // unless it belongs to the current chat and has type 2. For example, an item
                    // 30 minutes old from another chat counts, while one 2 hours old never does.
                    if (currentTimeMillis - ConfigValues.toLocalTime(chatItem.timestamp) < 3600000L && (!chatItem.channel.id.equals(DeviceRegistry.getInstance().getCurrentChat().id) || chatItem.type != 2)) {
                        ++recent;
                    }
                }
                this.menuButtons[2].setTitle(instance.getString(102).concat(" ").concat(String.valueOf(recent)));
                break;
            }
            case 3: {
                final int rating = DeviceRegistry.getInstance().getCurrentChat().getRating();
                String ratingText;
                // A rating of zero or below shows string 106 instead of a number; for example,
                // rating 7 gives string 103, a space, then 7.
                if (rating <= 0) {
                    ratingText = instance.getString(106);
                }
                else {
                    ratingText = String.valueOf(rating);
                }
                this.menuButtons[3].setTitle(instance.getString(103).concat(" ").concat(ratingText));
                break;
            }
            case 4: {
                final int notifications = ConfigValues.getNotificationCount();
                this.menuButtons[4].setTitle(instance.getString(104).concat(" ").concat(String.valueOf(notifications)));
                break;
            }
        }
    }
    
    /**
     * Creates new items on every call. onCommand compares by identity, so only the items
     * from the latest call are recognized. The second item uses label 19 when exit is enabled and
     * 10 otherwise.
     */
    public final ActionItem[] getCommands() {
        this.menuCommand = new ActionItem(18, 0, this);
        final boolean exitEnabled = ConfigValues.isExitEnabled();
        this.exitOrStatusCommand = new ActionItem(exitEnabled ? 19 : 10, 1, this);
        return new ActionItem[] { this.menuCommand, this.exitOrStatusCommand };
    }
    
    /**
     * The menu command opens a popup whose entries depend on exit support. The help entry is
     * included only when exit is disabled and this is not a demo build. Both identity checks run
     * in turn, but one action item matches at most one field, since each getCommands call creates
     * two distinct items.
     */
    public final void onCommand(final SelectionItem selectionItem, final ActionItem actionItem) {
        if (actionItem == this.menuCommand) {
            MenuScreen menuScreen;
            if (!ConfigValues.isExitEnabled()) {
                if (AppCore.isDemoVersion()) {
                    menuScreen = new MenuScreen(true, new Arguments[] { MenuScreen.searchCommand, MenuScreen.profileCommand, MenuScreen.settingsCommand, MenuScreen.mainMenuCommand, MenuScreen.backCommand, MenuScreen.inviteCommand, MenuScreen.phoneCommand, MenuScreen.adsCommand, MenuScreen.exitCommand });
                }
                else {
                    menuScreen = new MenuScreen(true, new Arguments[] { MenuScreen.searchCommand, MenuScreen.profileCommand, MenuScreen.settingsCommand, MenuScreen.mainMenuCommand, MenuScreen.helpCommand, MenuScreen.backCommand, MenuScreen.inviteCommand, MenuScreen.phoneCommand, MenuScreen.adsCommand, MenuScreen.exitCommand });
                }
            }
            else {
                menuScreen = new MenuScreen(true, new Arguments[] { MenuScreen.searchCommand, MenuScreen.profileCommand, MenuScreen.settingsCommand, MenuScreen.mainMenuCommand, MenuScreen.backCommand, MenuScreen.inviteCommand, MenuScreen.phoneCommand, MenuScreen.adsCommand, MenuScreen.exitCommand });
            }
            AppCore.getInstance().callback.showPopup(menuScreen);
        }
        if (actionItem == this.exitOrStatusCommand) {
            // The second command quits when exit is enabled and otherwise shows the status editor.
            if (ConfigValues.isExitEnabled()) {
                Platform.getInstance().quit();
            }
            else {
                ActionHandler.showStatusEditor();
            }
        }
    }
    
    /**
     * Marks the selected button as selected and returns it, so entering the page first lands on
     * button 1.
     */
    public final Component getChildLayer() {
        this.menuButtons[this.selected].setSelected(true);
        return this.menuButtons[this.selected];
    }
    
    /**
     * Items already handled are skipped. The status key repaints the selected button and opens the
     * status editor. A cell press opens that cell's page when in touch mode or when the cell is
     * already selected; otherwise it only selects the cell, so with keys the first press selects
     * and the second opens.
     */
    public final void handleAction(final SelectionItem selectionItem) {
        if (selectionItem.isHandled()) {
            return;
        }
        if (selectionItem.asItem().equals(this.statusKey)) {
            this.menuButtons[this.selected].repaint();
            ActionHandler.showStatusEditor();
            return;
        }
        if (selectionItem.asItem() instanceof ItemCell) {
            final ItemCell itemCell = (ItemCell)selectionItem.asItem();
            if (Platform.isTouchMode() || itemCell.isSelected()) {
                // indexOf throws if the pressed cell is not one of menuButtons.
                final int indexOf = this.indexOf(itemCell);
                this.selected = indexOf;
                this.showPage(indexOf);
            }
            itemCell.setSelected(true);
            return;
        }
        // Other events inside the preview area open the current button's page. Display class 0
        // has no preview area.
        if (this.centerRow != null && this.centerRow.contains(selectionItem.getRow(), selectionItem.getColumn())) {
            this.showPage(this.selected);
        }
    }
    
    public final boolean canEnter(final int keyCode) {
        // Key code 35 is claimed here and in canExit. canGrab also shows the status editor for it,
        // as statusKey does.
        if (keyCode == 35) {
            return true;
        }
        return super.canEnter(keyCode);
    }
    
    public final boolean canGrab(final int keyCode) {
        if (keyCode == 35) {
            ActionHandler.showStatusEditor();
            return true;
        }
        return super.canGrab(keyCode);
    }
    
    public final boolean canExit(final int keyCode) {
        if (keyCode == 35) {
            return true;
        }
        return super.canExit(keyCode);
    }
    
    /**
     * When focus reaches a different cell, the old cell is deselected, selected moves to the new
     * index and the preview shows the matching tab. The registry state is reported every time,
     * even when nothing changed.
     */
    public final void onItemSelected(final Component component) {
        if (this.contentPane == null) {
            return;
        }
        // The cast assumes the component is an ItemCell from menuButtons; anything else throws
        // here or in indexOf.
        final int indexOf = this.indexOf((ItemCell)component);
        if (indexOf != this.selected) {
            this.menuButtons[this.selected].setSelected(false);
            this.selected = indexOf;
            this.contentPane.showTab(this.selected);
        }
        this.updateSelection();
    }
    
    public final void onItemChanged(final Component component) {
    }
    
    /**
     * Linear search by equals over the seven cells. A cell not in the array throws
     * IndexOutOfBoundsException instead of returning -1.
     */
    private int indexOf(final ItemCell itemCell) {
        for (int i = 0; i < this.menuButtons.length; ++i) {
            if (this.menuButtons[i].equals(itemCell)) {
                return i;
            }
        }
        throw new IndexOutOfBoundsException();
    }
    
    /**
     * Maps selected values 0 to 5 onto registry states 10 to 15; 6 or any other value gives 8. For
     * example, selected 3 sets state 13.
     */
    private void updateSelection() {
        final DeviceRegistry instance = DeviceRegistry.getInstance();
        byte state;
        switch (this.selected) {
            case 0: {
                state = 10;
                break;
            }
            case 1: {
                state = 11;
                break;
            }
            case 2: {
                state = 12;
                break;
            }
            case 3: {
                state = 13;
                break;
            }
            case 4: {
                state = 14;
                break;
            }
            case 5: {
                state = 15;
                break;
            }
            default: {
                state = 8;
                break;
            }
        }
        instance.setState(state);
    }
    
    /**
     * Opens the page for a button index through the callback's showScreen. Button 5 depends on the
     * region catalogue: no regions, or none visible, opens the settings screen; exactly one
     * visible region opens a broadcast screen for it; several open a picker overlay instead of a
     * screen.
     */
    private void showPage(final int index) {
        BaseComponent page = null;
        switch (index) {
            case 0: {
                page = new MessagesTab();
                break;
            }
            case 1: {
                page = new FriendsTab();
                break;
            }
            case 2: {
                page = new EventsPanel();
                break;
            }
            case 3: {
                page = new RatingScreen();
                break;
            }
            case 4: {
                page = new NotificationsTab();
                break;
            }
            case 5: {
                if (RegionCatalog.getInstance().hasRegions()) {
                    final Vector visibleRegions;
                    switch ((visibleRegions = RegionCatalog.getInstance().getVisibleRegions()).size()) {
                        case 0: {
                            page = new SettingsScreen(true);
                            break;
                        }
                        case 1: {
                            final PhoneField phoneField = (PhoneField)visibleRegions.elementAt(0);
                            page = new BroadcastMessageScreen(phoneField, BroadcastMessageScreen.topicFor(phoneField));
                            break;
                        }
                        default: {
                            // several regions: let the user pick one from a list above the button
                            final ItemCell itemCell = this.menuButtons[5];
                            final PickerList pickerList;
                            (pickerList = new PickerList(itemCell, this.contentPane)).setX(0);
                            // Places the picker so its bottom meets the top of button 5, in
                            // coordinates relative to the container; for example, a button at
                            // absolute y 250, a picker 90 tall and a container at 20 give y 140.
                            pickerList.setY(itemCell.getAbsoluteY() - pickerList.totalHeight() - this.container.getAbsoluteY());
                            AppCore.getInstance().callback.showOverlay(pickerList);
                            break;
                        }
                    }
                    break;
                }
                page = new SettingsScreen(true);
                break;
            }
            case 6: {
                page = new AdvertisementScreen();
                break;
            }
        }
        // The picker branch and indexes outside 0 to 6 leave page null, so no screen is pushed.
        if (page != null) {
            AppCore.getInstance().callback.showScreen(page, false);
        }
    }
    
    /**
     * Indexes 8, 9 and 10 all return the "chunk.size" setting, or 10 when it is unset; every other
     * index goes to the base class.
     */
    public final int getStateAt(final int index) {
        switch (index) {
            case 8:
            case 9:
            case 10: {
                return ConfigValues.getInt("chunk.size", 10);
            }
            default: {
                return super.getStateAt(index);
            }
        }
    }
    
    /**
     * Acts as the border painter that onShow gave the status pane styles. It fills the bounds with
     * a gradient between two fixed colours while the clip height is cut by one row, so the bottom
     * row is left out. Restoring the clip first is what lets the line, in the end colour and inset
     * one pixel at each end, reach that bottom row.
     */
    public final void onResult(final GraphicsContext graphicsContext, final Bounds bounds) {
        final int startColor = 16173637;
        final int endColor = 15721559;
        final int left = bounds.getLeft();
        final int top = bounds.getTop();
        final int width = bounds.getSize().getWidth();
        final int height = bounds.getSize().getHeight();
        final int[] savedBounds = graphicsContext.getClip();
        graphicsContext.setClip(savedBounds[0], savedBounds[1], savedBounds[2], savedBounds[3] - 1);
        graphicsContext.fillGradient(startColor, endColor, left, top, width, height, false);
        graphicsContext.setClip(savedBounds);
        graphicsContext.setColor(endColor);
        graphicsContext.drawLine(left + 1, top + height - 1, left + width - 1 - 1, top + height - 1);
    }
}
