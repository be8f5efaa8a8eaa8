/*
 * Screen component that shows one Profile. onShow builds the panel tree and asks the network for
 * the profile (request 31) and its presents (request 45), and refresh fills the title, info lines,
 * avatar and presents strip from the profile's fields. Refreshes are deferred: attach and channel
 * 17 schedule refresh through DeferredTask mode 5, channel 19 schedules reloadContent through mode
 * 4, and taps go through scheduleTask to mode 0. onResponse appends the present items that
 * updatePresents and channel 23 read by index. onShow must come before refresh, onHide and the
 * change handlers, since they use the panels and the flag it creates.
 */
import java.io.IOException;
import java.util.Vector;

public class ProfilePanel
        extends BaseComponent implements KeyHandler, RequestSink, Cancellable, Cancellable2
{
    /**
     * Menu built by createLayout in the constructor and shown as a popup by the refresh command.
     */
    protected MenuScreen layout;
    /**
     * Profile shown; channel 17 events are compared against it with equals.
     */
    protected final Profile profile;
    protected Panel titlePanel;
    private Panel headerPanel;
    private WrappedText statusText;
    private WrappedText infoText;
    private ScrollingLabel onlineIndicator;
    protected ScrollingLabel avatar;
    protected Panel avatarPanel;
    private Panel textPanel;
    protected Panel centerPanel;
    protected Panel presentsContainer;
    /**
     * ActionTarget items from reply 45 in arrival order; only the first n are shown, with n chosen
     * in updatePresents.
     */
    private Vector presentItems;
    protected Panel presentsHolder;
    public ScrollingLabel pageTitle;
    /**
     * Photo id of the loaded avatar; refresh and channel 19 compare incoming ids against it.
     */
    private Long lastPhotoId;
    private final Options textStyle;
    private ActionItem refreshHandle;
    protected boolean usingDefaultAvatar;
    /**
     * One-element array shared with the handler of request 31; onHide sets it to false.
     */
    private boolean[] loadingFlag;
    private static Style defaultStyle;
    private static final Style positiveStyle;
    private static final Style negativeStyle;
    private static final ResultListener defaultFrame;
    /**
     * Class object for EmptyPage, loaded on the first avatar tap and then shared by all panels.
     */
    private static Class emptyPageClass;
    
    public ProfilePanel() {
        // Own-profile panel for the object returned by getCurrentChat.
        this(DeviceRegistry.getInstance().getCurrentChat());
    }
    
    private ProfilePanel(final Profile profile) {
        this("own-profile", profile, false);
    }
    
    protected ProfilePanel(final String name, final Profile profile, final boolean fixedLayer) {
        super(name, new Panel(new BorderLayout()), fixedLayer);
        this.presentItems = new Vector();
        this.profile = profile;
        (this.textStyle = new Options()).mode = 2;
        this.textStyle.styles[0] = ProfilePanel.defaultStyle;
        // createLayout can be overridden, so a subclass can supply its own menu here.
        this.layout = this.createLayout();
    }
    
    /**
     * The channels onDataChanged handles: 17 for profile changes, 19 for photo ids and 23 for
     * present icons.
     */
    protected final int[] createChannels() {
        return new int[] { 17, 19, 23 };
    }
    
    public final void onIndexedChange(final int vid, final int op, final int index, final Object element) {
    }
    
    public final void onDataChanged(final int vid, final Object element) {
        switch (vid) {
            case 17: {
                final Profile changed = (Profile)element;
                // Changes to other profiles are ignored; a match schedules a full refresh instead
                // of updating now.
                if (this.profile.equals(changed)) {
                    this.scheduleUpdate();
                    return;
                }
                break;
            }
            case 19: {
                // A reload is scheduled when no photo is loaded yet or the changed id is the one
                // shown.
                if (this.lastPhotoId == null || this.lastPhotoId.equals(element)) {
                    new DeferredTask(this, 4);
                }
                break;
            }
            case 23: {
                // The list index is reused as the component index. That relies on updatePresents
                // adding one label per item in list order, for as many items as the strip has labels.
                for (int i = 0; i < this.presentItems.size() && i < this.presentsContainer.getComponentCount(); ++i) {
                    if (((ActionTarget)this.presentItems.elementAt(i)).key.equals(element)) {
                        ((ScrollingLabel)this.presentsContainer.getComponentAt(i)).setIcon(findItemIcon((Long)element));
                        this.presentsContainer.getComponentAt(i).repaint();
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Run through DeferredTask mode 4: reloads the avatar for lastPhotoId and redoes its layout
     * without rebuilding the text.
     */
    public final void reloadContent() {
        this.updateAvatar();
        this.avatarPanel.revalidate();
    }
    
    protected final KeyHandler createHandle() {
        return this;
    }
    
    public ActionItem[] getCommands() {
        // A new handle is built on each call, and onCommand compares by identity, so only the
        // latest one matches.
        this.refreshHandle = new ActionItem(18, 0, 1, this, (byte)0);
        return new ActionItem[] { this.refreshHandle, ActionFactory.createBack() };
    }
    
    public void onCommand(final SelectionItem event, final ActionItem actionItem) {
        if (actionItem == this.refreshHandle) {
            AppCore.getInstance().callback.showPopup(this.layout);
        }
    }
    
    /**
     * Indexes 1 and 6 are passed to the center panel before the base class sees the event.
     */
    public void handleAction(final SelectionItem event) {
        final int value = event.getIndex();
        switch (value) {
            case 1:
            case 6: {
                this.centerPanel.dispatchKey(value, null);
                break;
            }
            default: {
                break;
            }
        }
        super.handleAction(event);
        // Events with index -1 are hit-tested by row and column, first against the title, then
        // against the areas inside the container, in this order.
        if (value == -1) {
            if (this.titlePanel.containsPoint(event.getRow(), event.getColumn())) {
                this.resetScroll();
                return;
            }
            if (this.container.containsPoint(event.getRow(), event.getColumn())) {
                if (this.headerPanel.containsPoint(event.getRow(), event.getColumn())) {
                    // The header holding the profile's status text opens the status editor.
                    ActionHandler.showStatusEditor();
                    return;
                }
                if (this.avatarPanel.containsPoint(event.getRow(), event.getColumn())) {
                    // The avatar opens a self-closing list of photo actions.
                    final ActionList list = new ActionList(false, this.name);
                    final StickerInfo[] menuFonts = MenuScreen.getPhotoActions();
                    // the class is resolved by name at run time
                    final Class itemClass = (ProfilePanel.emptyPageClass != null) ? ProfilePanel.emptyPageClass : (ProfilePanel.emptyPageClass = loadClass("EmptyPage"));
                    list.load(itemClass, new StickerInfo[][] { menuFonts });
                    list.setScreen(new EmptyPage());
                    list.setAutoClose(true);
                    ActionHandler.presentScreen(list, false);
                    return;
                }
                if (this.textPanel.containsPoint(event.getRow(), event.getColumn())) {
                    // The event is marked handled before the edit form is scheduled through
                    // DeferredTask mode 0.
                    event.markHandled();
                    scheduleTask(new EditProfileForm());
                    return;
                }
                // Both the presents title and the strip open the presents list.
                if (this.pageTitle.containsPoint(event.getRow(), event.getColumn()) || this.presentsContainer.containsPoint(event.getRow(), event.getColumn())) {
                    scheduleTask(new PresentsOwnList());
                }
            }
        }
    }
    
    /**
     * DeferredTask mode 0 shows o later as a screen or an overlay, depending on its type.
     */
    protected static void scheduleTask(final Object o) {
        new DeferredTask(o);
    }
    
    protected MenuScreen createLayout() {
        // Menu with three commands: profile, blacklist and presents.
        return new MenuScreen(true, new Arguments[] { MenuScreen.profileCommand, MenuScreen.blacklistCommand, MenuScreen.presentsCommand });
    }
    
    /**
     * Builds a new panel tree on each call, then sends the two requests; each field that refresh
     * uses is created here.
     */
    public void onShow() {
        (this.centerPanel = new Panel()).setLayout(new BoxLayout(2));
        this.centerPanel.setScrollable(true);
        this.titlePanel = new Panel(new BoxLayout(1));
        (this.onlineIndicator = new ScrollingLabel()).setStyleName("ProfileOnlineIndicator");
        this.onlineIndicator.setStyle(Strings.ONLINE_INDICATOR);
        this.onlineIndicator.setFocusedStyle(Strings.ONLINE_INDICATOR_FOCUSED);
        this.onlineIndicator.setPressedStyle(Strings.ONLINE_INDICATOR_PRESSED);
        this.onlineIndicator.setPreferredWidth(Icons.getIcon(2).getWidth());
        this.titlePanel.setStyleName("PageTitle");
        this.titlePanel.setStyle(Strings.PAGE_TITLE);
        this.titlePanel.setFocusedStyle(Strings.PAGE_TITLE_FOCUSED);
        this.titlePanel.setPressedStyle(Strings.PAGE_TITLE_PRESSED);
        (this.statusText = new WrappedText()).setMaxLines(1);
        this.titlePanel.add(this.onlineIndicator);
        this.titlePanel.add(this.statusText);
        // The title bar with the online icon and a one-line name takes the North region; the
        // scrollable center takes Center below.
        this.container.addWithConstraint("North", this.titlePanel);
        (this.headerPanel = new Panel()).setStyle(Strings.PROFILE_HEADER);
        this.headerPanel.getHighlightStyle().setBorder(new Icon(7));
        (this.infoText = new WrappedText()).setMaxLines(0);
        final Style headerStyle = this.headerPanel.getStyle();
        // The info text width is the screen width minus the header's margins and paddings at
        // indices 2 and 3.
        this.infoText.setWidth(Platform.getInstance().getScreenWidth() - headerStyle.getMargin(2) - headerStyle.getMargin(3) - headerStyle.getPadding(2) - headerStyle.getPadding(3));
        this.headerPanel.add(this.infoText);
        this.centerPanel.add(this.headerPanel);
        this.avatarPanel = new Panel(new FlowLayout());
        (this.avatar = new ScrollingLabel()).setStyleName("Avatar");
        this.avatar.setStyle(Strings.AVATAR);
        this.avatar.setFocusedStyle(Strings.AVATAR_FOCUSED);
        this.avatar.setPressedStyle(Strings.AVATAR_PRESSED);
        // The new label has no picture yet, so refresh loads it again even for the same photo id.
        this.lastPhotoId = null;
        this.avatarPanel.add(this.avatar);
        this.centerPanel.add(this.avatarPanel);
        this.textPanel = new Panel(new BoxLayout(2));
        this.centerPanel.add(this.textPanel);
        // The presents holder stays empty until updatePresents has items; then it receives the
        // title and the strip.
        this.presentsHolder = new Panel(new BoxLayout(2));
        this.centerPanel.add(this.presentsHolder);
        (this.pageTitle = new ScrollingLabel()).setStyleName("PageTitle");
        this.pageTitle.setStyle(Strings.PAGE_TITLE);
        this.pageTitle.setFocusedStyle(Strings.PAGE_TITLE_FOCUSED);
        this.pageTitle.setPressedStyle(Strings.PAGE_TITLE_PRESSED);
        (this.presentsContainer = new Panel()).setStyleName("PresentsContainer");
        this.presentsContainer.setStyle(Strings.PRESENTS_CONTAINER);
        this.presentsContainer.setFocusedStyle(Strings.PRESENTS_CONTAINER_FOCUSED);
        this.presentsContainer.setPressedStyle(Strings.PRESENTS_CONTAINER_PRESSED);
        this.container.addWithConstraint("Center", this.centerPanel);
        try {
            final Long value = new Long(31L);
            // A new flag is made on each showing, so onHide affects only the flag passed with the
            // latest request.
            this.loadingFlag = new boolean[] { true };
            // Request 31 loads the profile by id; its handler gets the profile, the flag and a
            // null third value.
            AppCore.getInstance().network.send(value, new Object[] { this.profile.id }, new CommandHandler(value, new Object[] { this.profile, this.loadingFlag, null }));
            // Request 45 asks for presents with the pair 6, 0 and the profile id; this panel gets
            // the reply in onResponse.
            AppCore.getInstance().network.send(new Long(45L), new Object[] { new Long[] { new Long(6L), new Long(0L) }, this.profile.id }, this);
        }
        catch (IOException ex) {
            // A send failure is only printed, and the panel keeps showing what the profile already
            // holds.
            ex.printStackTrace();
        }
    }
    
    /**
     * For reply 45, args[1] is the total present count and args[2] holds the items. Items are
     * appended, and entries already in the list stay.
     */
    public final void onResponse(final Long code, final Object[] args) {
        if (code.longValue() == 45L) {
            // The total is cast to int and stored on the profile, where updatePresents reads it
            // for the title.
            final int total = (int)((Long)args[1]).longValue();
            this.profile.setPresentCount(total);
            final ItemList[] items = (ItemList[])args[2];
            for (int i = 0; i < items.length; ++i) {
                this.presentItems.addElement(GraphicsContext.readActionTarget(items[i]));
            }
            this.updatePresents();
            // The reply may come after the last refresh, so the strip is laid out here too.
            this.container.revalidate();
        }
    }
    
    public final void onComplete() {
    }
    
    public final void update(final long code) {
    }
    
    public final void attach() {
        super.attach();
        // Each attach schedules a refresh through DeferredTask mode 5 instead of refreshing at
        // once.
        this.scheduleUpdate();
    }
    
    public final void onHide() {
        // Tells the handler of request 31 that the panel is hidden; the flag must already exist
        // from onShow.
        this.loadingFlag[0] = false;
    }
    
    public final Component getChildLayer() {
        return this.container.getContainer();
    }
    
    protected void updateAvatar() {
        this.usingDefaultAvatar = false;
        // Tries image kind 6, then kind 8, for the current photo id.
        Image2 image = DeviceRegistry.getInstance().getImage((byte)6, this.lastPhotoId);
        if (image == null) {
            image = DeviceRegistry.getInstance().getImage((byte)8, this.lastPhotoId);
        }
        // A missing image, or one narrower than sprite size 8, is replaced by icon 0 for male
        // profiles and icon 1 otherwise, and usingDefaultAvatar records the swap.
        if (image == null || image.getWidth() < DeviceRegistry.spriteSizes[8].getWidth()) {
            image = (this.profile.isMale() ? Icons.getIcon(0) : Icons.getIcon(1));
            this.usingDefaultAvatar = true;
        }
        this.avatar.setIcon(image);
        // The shared frame, icon 6, is applied on each load.
        this.avatar.getStyle().setBorder(ProfilePanel.defaultFrame);
    }
    
    private void scheduleUpdate() {
        // Mode 5 makes DeferredTask call refresh later.
        new DeferredTask(this, 5);
    }
    
    /**
     * Rebuilds everything shown from the profile's current fields; it runs later through
     * DeferredTask mode 5 and needs the panels built by onShow.
     */
    public void refresh() {
        final AppCore instance = AppCore.getInstance();
        switch (this.profile.getOnlineStatus()) {
            // Status 0 shows icon 3, status 1 shows icon 2, and any other status shows no icon.
            case 0: {
                this.onlineIndicator.setIcon(Icons.getIcon(3));
                break;
            }
            case 1: {
                this.onlineIndicator.setIcon(Icons.getIcon(2));
                break;
            }
            default: {
                this.onlineIndicator.setIcon((Image2)null);
                break;
            }
        }
        this.statusText.clear();
        // The width left for the name is the screen width minus the indicator's preferred width,
        // the indicator's margins and paddings at indices 2 and 3, and the title panel's paddings
        // at the same indices.
        final int w = this.onlineIndicator.getPreferredWidth() + this.onlineIndicator.getStyle().getMargin(2) + this.onlineIndicator.getStyle().getMargin(3) + this.onlineIndicator.getStyle().getPadding(2) + this.onlineIndicator.getStyle().getPadding(3) + this.titlePanel.getStyle().getPadding(2) + this.titlePanel.getStyle().getPadding(3);
        this.statusText.setWidth(Platform.getInstance().getScreenWidth() - w);
        final Options options = new Options();
        options.mode = 1;
        options.enabled = false;
        options.styles[0] = Strings.PROFILE_NAME;
        // The name is added in mode 1, disabled, in the profile name style, followed by the
        // describeUser details in parentheses.
        this.statusText.appendSegment(this.profile.getDisplayName(), options);
        this.statusText.appendStyled(" ".concat(TextUtils.wrapInParens(TextUtils.describeUser(this.profile))), Strings.PROFILE_DETAILS);
        this.infoText.clear();
        this.infoText.appendStyled(this.profile.getStatusText(), (byte)1);
        this.infoText.setFocusable(true);
        // The avatar reloads only when the photo id changes or the panel is shown anew. A null id
        // keeps whatever is shown.
        if (this.profile.getPhotoId() != null && !this.profile.getPhotoId().equals(this.lastPhotoId)) {
            this.lastPhotoId = this.profile.getPhotoId();
            this.updateAvatar();
        }
        // The info lines are rebuilt from scratch on every refresh.
        this.textPanel.removeAll();
        final String d = this.profile.getFirstName();
        final String e = this.profile.getLastName();
        String s = "";
        // Both names are joined by a space; otherwise the one that is not blank is used, and
        // nothing is added when both are blank.
        if (!TextUtils.isBlank(d) && !TextUtils.isBlank(e)) {
            s = d + " " + e;
        }
        else if (!TextUtils.isBlank(d)) {
            s = d;
        }
        else if (!TextUtils.isBlank(e)) {
            s = e;
        }
        if (!TextUtils.isBlank(s)) {
            this.addInfoLine(270, s);
        }
        final ChatChannel currentChat = DeviceRegistry.getInstance().getCurrentChat();
        // The birthday appears only when the current chat equals this profile or has it as a
        // contact.
        if ((currentChat.equals(this.profile) || currentChat.isContact(this.profile.id)) && this.profile.getBirthday() != null) {
            this.addInfoLine(277, TextUtils.formatShortDate(this.profile.getBirthday().getTime()));
        }
        if (this.profile.getCategory() > 0) {
            this.addInfoLine(271, Profile.categoryName(this.profile.getCategory()));
        }
        if (!TextUtils.isBlank(this.profile.getLocation())) {
            this.addInfoLine(272, this.profile.getLocation());
        }
        final String q = this.profile.getRegionCode();
        if (q != null) {
            // A region code not found in the catalog shows the name for code "0".
            if (RegionCatalog.getInstance().getRegion(q) != null) {
                this.addInfoLine(273, instance.getRegionName(q));
            }
            else {
                this.addInfoLine(273, instance.getRegionName("0"));
            }
        }
        if (!TextUtils.isBlank(this.profile.getAbout())) {
            // About and interests use notice mode 1; the other lines use info mode 0.
            this.addNoticeLine(274, this.profile.getAbout());
        }
        if (!TextUtils.isBlank(this.profile.getInterests())) {
            this.addNoticeLine(275, this.profile.getInterests());
        }
        if (this.profile.getRegistrationDate() != null) {
            this.addInfoLine(276, TextUtils.formatDateWithYear(this.profile.getRegistrationDate().longValue()));
        }
        // Status -1 hides this line; status 1 reads as string 285 in the positive style, and any
        // other status as string 286 in the negative style.
        if (this.profile.getOnlineStatus() != -1) {
            final WrappedText wrappedText = new WrappedText();
            wrappedText.setStyleName("ProfileTextComponent");
            wrappedText.setStyle(Strings.PROFILE_TEXT);
            wrappedText.appendStyled(AppCore.getInstance().getString(278).concat(" "), ProfilePanel.defaultStyle);
            int n;
            Style style;
            if (this.profile.getOnlineStatus() == 1) {
                n = 285;
                style = ProfilePanel.positiveStyle;
            }
            else {
                n = 286;
                style = ProfilePanel.negativeStyle;
            }
            wrappedText.appendStyled(instance.getString(n), style);
            // The last-seen time is added only for status 0.
            if (this.profile.getOnlineStatus() == 0 && this.profile.getLastSeen() != null) {
                wrappedText.appendText("\n");
                // The string is chosen by gender and carries the formatted timestamp.
                wrappedText.appendText(instance.getFormattedString(this.profile.isMale() ? 287 : 288, new String[] { ConfigValues.formatTimestamp(this.profile.getLastSeen().longValue()) }));
            }
            this.textPanel.add(wrappedText);
        }
        if (this.profile.getAge() > 0) {
            this.addInfoLine(279, TextUtils.formatYears(this.profile.getAge()));
        }
        // With 3 likes and 1 dislike the line reads the label, then "3 *thup* " in the positive
        // style and "*thdown* 1" in the negative style; a count of 0 leaves its part out.
        if (this.profile.getLikes() > 0 || this.profile.getDislikes() > 0) {
            final WrappedText wrappedText2 = new WrappedText();
            wrappedText2.setStyleName("ProfileTextComponent");
            wrappedText2.setStyle(Strings.PROFILE_TEXT);
            wrappedText2.appendStyled(instance.getString(280), ProfilePanel.defaultStyle);
            wrappedText2.appendText(" ");
            if (this.profile.getLikes() > 0) {
                final StringBuffer sb = new StringBuffer();
                sb.append(this.profile.getLikes()).append(" ").append("*thup*").append(" ");
                final Options options2 = new Options();
                options2.mode = 2;
                options2.styles[0] = ProfilePanel.positiveStyle;
                wrappedText2.appendSegment(sb.toString(), options2);
            }
            if (this.profile.getDislikes() > 0) {
                final StringBuffer sb2 = new StringBuffer();
                sb2.append("*thdown*").append(" ").append(this.profile.getDislikes());
                final Options options3 = new Options();
                options3.mode = 2;
                options3.styles[0] = ProfilePanel.negativeStyle;
                wrappedText2.appendSegment(sb2.toString(), options3);
            }
            this.textPanel.add(wrappedText2);
        }
        // The strip is refilled from the items already received, and then the whole layout is
        // redone.
        this.updatePresents();
        this.container.revalidate();
    }
    
    private void addInfoLine(final int labelId, final String text) {
        this.addTextLine(new WrappedText(), labelId, text, (byte)0);
    }
    
    private void addNoticeLine(final int labelId, final String text) {
        this.addTextLine(new WrappedText(), labelId, text, (byte)1);
    }
    
    /**
     * A text id of -1 writes no label. mode goes to appendStyled: 0 for info lines, 1 for notice
     * lines.
     */
    private void addTextLine(final WrappedText wrappedText, final int labelId, final String text, final byte mode) {
        wrappedText.setStyleName("ProfileTextComponent");
        wrappedText.setStyle(Strings.PROFILE_TEXT);
        if (labelId != -1) {
            wrappedText.appendSegment(AppCore.getInstance().getString(labelId).concat(" "), this.textStyle);
        }
        wrappedText.appendStyled(text, mode);
        this.textPanel.add(wrappedText);
    }
    
    /**
     * Shows at most n items: n is 2 for screen class 0, 3 for class 10, 4 for class 20 on a wide
     * screen, and 6 otherwise. Nothing changes while no items have arrived.
     */
    private void updatePresents() {
        final int size = this.presentItems.size();
        if (size > 0) {
            final Platform platform = Platform.getInstance();
            // number of presents shown depends on the screen class
            int n = 6;
            switch (platform.getScreenClass()) {
                case 0: {
                    n = 2;
                    break;
                }
                case 20: {
                    if (platform.isWideScreen()) {
                        n = 4;
                        break;
                    }
                    n = 6;
                    break;
                }
                case 10: {
                    n = 3;
                    break;
                }
            }
            final int n2 = n;
            final AppCore instance = AppCore.getInstance();
            // When the stored total exceeds n, the title carries the count: with n 3 and 9
            // presents it is string 267 formatted with "9"; otherwise it is string 266.
            this.pageTitle.setText((this.profile.getPresentCount() <= n2) ? instance.getString(266) : instance.getFormattedString(267, new String[] { String.valueOf(this.profile.getPresentCount()) }));
            // One row of n columns, refilled from scratch on each call.
            this.presentsContainer.setLayout(new GridLayout(1, n2));
            this.presentsContainer.removeAll();
            for (int i = 0; i < size && i < n2; ++i) {
                final ActionTarget actionTarget = (ActionTarget)this.presentItems.elementAt(i);
                final ScrollingLabel scrollingLabel = new ScrollingLabel(findItemIcon(actionTarget.key));
                scrollingLabel.setStyleName("PresentItem");
                scrollingLabel.setStyle(Strings.PRESENT_ITEM);
                scrollingLabel.setFocusedStyle(Strings.PRESENT_ITEM_FOCUSED);
                scrollingLabel.setPressedStyle(Strings.PRESENT_ITEM_PRESSED);
                this.presentsContainer.add(scrollingLabel);
            }
            // Title and strip are added to the holder only once; later calls just refill the
            // strip.
            if (!this.presentsHolder.contains(this.pageTitle)) {
                this.presentsHolder.add(this.pageTitle);
                this.presentsHolder.add(this.presentsContainer);
            }
        }
    }
    
    /**
     * Looks up image kind 0 for the key; a missing image, or one under 2 pixels wide, becomes icon
     * 51.
     */
    private static Image2 findItemIcon(final Long key) {
        Image2 image = DeviceRegistry.getInstance().getImage((byte)0, key);
        if (image != null && image.getWidth() < 2) {
            image = Icons.getIcon(51);
        }
        return (image != null) ? image : Icons.getIcon(51);
    }
    
    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked error, so callers need
     * no try block.
     */
    private static Class loadClass(final String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    static {
        // Shared label styles and the avatar frame, icon 6, used by every panel.
        ProfilePanel.defaultStyle = Strings.LABEL;
        positiveStyle = Strings.POSITIVE;
        negativeStyle = Strings.NEGATIVE;
        defaultFrame = new Icon(6);
    }
}
