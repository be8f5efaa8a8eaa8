/**
 * Shows one content component at a time. A row or column of toggle buttons sits along one edge of
 * a BorderLayout, and the contents sit in contentPane; the button at index i pairs with the
 * content at index i. Selecting a tab focuses and clicks its button, hides the previous content
 * panel, shows the new one and scrolls contentPane to it. Focus events on the buttons are
 * forwarded to change listeners. Depending on theme flags read from AppCore at construction, they
 * may also select the focused tab or swap tabsContainer's style.
 */
public final class TabbedPane extends Panel implements EventHandler, ItemListener {
    private Panel contentPane;
    private int tabPlacement = -1;
    private SelectionContainer tabsContainer;
    private SelectionGroup tabList = new SelectionGroup();
    private Button selectedTab;
    private boolean listening = true;
    private EventHandler focusListener;
    private EventHandler focusLostListener;
    private boolean suppressChange = false;
    private int lastRequestedIndex = 0;
    private int selectedIndex = 0;
    private EventBroadcaster listeners;
    private boolean tabsFillRows;
    private boolean tabsGrid;
    private int defaultTabOption = -1;
    private boolean changeTabOnFocus;
    private boolean changeTabStyleOnFocus;
    private Style unfocusedStyle;
    private Style focusedStyle;

    public TabbedPane() {
        this(AppCore.getInstance().getInt("tabPlacementInt"));
    }

    public TabbedPane(int placement) {
        super(new BorderLayout());
        contentPane = new Panel(new MenuLayout(this));
        contentPane.setUIID("TabbedPane");
        super.addComponent("Center", contentPane);
        this.tabsContainer = new SelectionContainer();
        tabsContainer.setUIID("TabsContainer");
        tabsContainer.getStyle().setPadding(0, 0, 0, 0);
        // Theme flags are read once at construction. The first one also sets stretching on
        // tabsContainer's layout, which is cast to a FlowLayout and must be one.
        tabsFillRows = AppCore.getInstance().getBoolean("tabsFillRowsBool");
        tabsGrid = AppCore.getInstance().getBoolean("tabsGridBool");
        changeTabOnFocus = AppCore.getInstance().getBoolean("changeTabOnFocusBool");
        changeTabStyleOnFocus = AppCore.getInstance().getBoolean("changeTabContainerStyleOnFocusBool");
        ((FlowLayout)tabsContainer.getLayout()).setStretch(tabsFillRows);
        int pl = placement;
        // placement: 0 top, 1 bottom, 2 left, 3 right
        if (pl != 0 && pl != 2 && pl != 1 && pl != 3) {
            throw new IllegalArgumentException("illegal tab placement: must be TOP, BOTTOM, LEFT, or RIGHT");
        } else {
            // tabPlacement starts at -1, so this block always runs once a valid placement reaches
            // it.
            if (tabPlacement != pl) {
                tabPlacement = pl;
                this.removeComponent(tabsContainer);
                // Left and right stack the tabs vertically and scroll on y; top and bottom lay
                // them out in a row and scroll on x.
                if (pl != 0 && pl != 1) {
                    tabsContainer.setLayout(new BoxLayout(2));
                    tabsContainer.setScrollableX(false);
                    tabsContainer.setScrollableY(true);
                    contentPane.setScrollableX(false);
                    contentPane.setScrollableY(true);
                    if (pl == 2) {
                        super.addComponent("West", tabsContainer);
                    } else {
                        super.addComponent("East", tabsContainer);
                    }
                } else {
                    // For top and bottom, fill rows wins over grid, and grid wins over a plain
                    // horizontal box.
                    if (tabsFillRows) {
                        FlowLayout flow;
                        (flow = new FlowLayout((byte)0)).setStretch(true);
                        tabsContainer.setLayout(flow);
                    } else if (tabsGrid) {
                        // With no tabs yet this makes one column; addTab rebuilds the grid as tabs
                        // are added, so three tabs give a 1 by 3 grid.
                        tabsContainer.setLayout(new GridLayout(1, Math.max(1, tabsContainer.getComponentCount())));
                    } else {
                        tabsContainer.setLayout(new BoxLayout(1));
                    }

                    tabsContainer.setScrollableX(true);
                    tabsContainer.setScrollableY(false);
                    contentPane.setScrollableX(true);
                    contentPane.setScrollableY(false);
                    if (pl == 0) {
                        super.addComponent("North", tabsContainer);
                    } else if (pl == 1) {
                        super.addComponent("South", tabsContainer);
                    }
                }

                tabsContainer.setScrollVisible(true);
                contentPane.setScrollVisible(true);
                this.revalidate();
            }

            // The two TabFormHandler instances are the focus-gained and focus-lost handlers that
            // installHooks adds to the form and uninstallHooks removes.
            this.focusListener = new TabFormHandler(this, 0);
            this.focusLostListener = new TabFormHandler(this, 1);
            this.setUIID("Tabs");
        }
    }

    final void initComponent() {
        super.initComponent();
        Display2 display;
        if ((display = this.getComponentForm()) != null) {
            display.registerAnimated(this);
            Component content;
            // If focus already sits on a tab button when the form is set up, the focused style is
            // applied right away.
            if (this.changeTabStyleOnFocus && (content = display.getFocused()) != null && content.getParent() == this.tabsContainer) {
                this.initFocusStyles();
                this.tabsContainer.setUnselectedStyle(this.focusedStyle);
                this.tabsContainer.repaint();
            }
        }
    }

    protected final void uninstallHooks() {
        Display2 display;
        if ((display = this.getComponentForm()) != null) {
            display.removeFocusHandler(this.focusListener);
            display.removeFocusLostHandler(this.focusLostListener);
        }

        super.uninstallHooks();
    }

    protected final void installHooks() {
        super.installHooks();
        Display2 display;
        // Handlers are added only while listening is true.
        if ((display = this.getComponentForm()) != null && this.listening) {
            display.addFocusHandler(this.focusListener);
            display.addFocusLostHandler(this.focusLostListener);
        }

    }

    /**
     * Appends a tab: the index is the current button count, so both the button and the content go
     * at the end. A null content leaves the button in tabList but out of both containers.
     */
    public final void addTab(String title, Component content) {
        int index = this.tabsContainer.getComponentCount();
        Component tabContent = content;
        String tabLabel = title;
        TabbedPane self = this;
        RadioButton tab;
        (tab = new RadioButton(tabLabel != null ? tabLabel : "", null)).enableToggle();
        self.tabList.addItem(tab);
        tab.setAlignment(1);
        // The first button in the group starts selected.
        if (self.tabList.count() == 1) {
            tab.setSelected(true);
        }

        if (self.defaultTabOption != -1) {
            tab.setAlignment(self.defaultTabOption);
        }

        TabbedPane self1 = self;
        if (index >= 0 && index <= self.tabsContainer.getComponentCount()) {
            if (tabContent != null) {
                RadioButton tab1 = tab;
                tab.setUIID("Tab");
                // On touch screens the tab's height is its font height plus paddings 0 and 1, for
                // example 16 + 4 + 4 = 24.
                if (Platform.getInstance().isTouchScreen()) {
                    Style style;
                    tab1.setPreferredHeight((style = tab1.getStyle()).getFont().getHeight() + style.getPadding(0) + style.getPadding(1));
                }

                tab1.addListener(self1);
                Image2 image;
                if (tab1.getIcon() == null && (image = AppCore.getInstance().getImage("TabUnselectedImage")) != null) {
                    tab1.setIcon(image);
                    Image2 image1;
                    if ((image1 = AppCore.getInstance().getImage("TabSelectedImage")) != null) {
                        tab1.setPressedImage(image1);
                        tab1.setPressedImage(image1);
                    }
                }

                tab1.addFocusListener(self1);
                // Content panels start hidden; only the first tab's panel is shown again below,
                // and selectTab shows the others.
                if (tabContent instanceof Panel) {
                    ((Panel)tabContent).setHidden(true);
                }

                self1.tabsContainer.insertComponent(index, tab1);
                self1.contentPane.insertComponent(index, tabContent);
                if (self1.tabsGrid) {
                    self1.tabsContainer.setLayout(new GridLayout(1, Math.max(1, self1.tabsContainer.getComponentCount())));
                }

                // The first tab added becomes the selected tab without going through selectTab.
                if (self1.tabsContainer.getComponentCount() == 1) {
                    self1.selectedTab = (Button)self1.tabsContainer.getComponentAt(0);
                    self1.tabsContainer.setSelectedItem(self1.selectedTab);
                    if (tabContent instanceof Panel) {
                        ((Panel)tabContent).setHidden(false);
                    }
                }
            }

        } else {
            throw new IndexOutOfBoundsException("Index: " + index);
        }
    }

    public final void handleAction(SelectionItem action) {
        Button button = (Button)action.asItem();
        // Maps the clicked button to its index and selects that tab with scrolling.
        this.selectTab(this.tabsContainer.getComponentIndex(button), true);
    }

    public final int getTabCount() {
        return this.tabsContainer.getComponentCount();
    }

    /**
     * Returns selectedIndex as selectTab last set it, or -1 if tabsContainer is null.
     */
    public final int getSelectedIndex() {
        if (tabsContainer != null)
            return this.selectedIndex;
        else
            return -1;
    }

    public final void addChangeListener(ItemListener listener) {
        // The broadcaster is created when the first listener is added.
        if (this.listeners == null) {
            this.listeners = new EventBroadcaster();
        }

        this.listeners.addListener(listener);
    }

    public final Panel getTabsContainer() {
        return this.tabsContainer;
    }

    /**
     * Same as a button action: selects with scrolling, and the range check happens in selectTab.
     */
    public final void setSelectedIndex(int index) {
        this.selectTab(index, true);
    }

    /**
     * A request equal to lastRequestedIndex is ignored, and both it and selectedIndex start at 0.
     * The index is recorded before the range check, so an out-of-range call throws after updating
     * it.
     */
    private void selectTab(int index, boolean fireEvent) {
        if (index != this.lastRequestedIndex) {
            this.lastRequestedIndex = index;
            if (index < 0 || index >= this.tabsContainer.getComponentCount()) {
                throw new IndexOutOfBoundsException("Index: " + index + ", Tab count: " + this.tabsContainer.getComponentCount());
            }

            Button tab;
            (tab = (Button)this.tabsContainer.getComponentAt(index)).requestFocus();
            tab.click(-1, -1);
            int oldIndex;
            Component oldContent;
            // The old content is found through the old button's current index, since buttons and
            // contents share positions.
            if (this.selectedTab != null && (oldIndex = this.tabsContainer.getComponentIndex(this.selectedTab)) != -1 && (oldContent = this.contentPane.getComponentAt(oldIndex)) instanceof Panel) {
                ((Panel)oldContent).setHidden(true);
            }

            this.selectedIndex = index;
            Component newContent;
            if ((newContent = this.contentPane.getComponentAt(this.selectedIndex)) instanceof Panel) {
                ((Panel)newContent).setHidden(false);
            }

            this.selectedTab = tab;
            this.tabsContainer.setSelectedItem(this.selectedTab);
            // Only the scroll and the repaint depend on fireEvent; selectTabStatic passes false
            // and skips them. Change listeners are not fired from here in either case.
            if (fireEvent) {
                // scroll the content pane along the axis the tabs are laid out on
                if (this.tabPlacement != 0 && this.tabPlacement != 1) {
                    this.contentPane.setScrollY(newContent.getY());
                } else {
                    this.contentPane.setScrollX(newContent.getX());
                }

                this.contentPane.repaint();
            }
        }

    }

    public final void enableFocusChange() {
        this.changeTabOnFocus = true;
    }

    /**
     * Both styles are captured once, on first use, from tabsContainer's selected style and plain
     * style at that moment.
     */
    private void initFocusStyles() {
        if (this.focusedStyle == null) {
            this.focusedStyle = this.tabsContainer.getSelectedStyle();
            this.unfocusedStyle = this.tabsContainer.getStyle();
        }

    }

    /**
     * Package-level getters and setters over private state, for code that is handed the pane as an
     * argument.
     */
    static int getTabPlacement(TabbedPane tabs) { return tabs.tabPlacement; }

    static int getSelectedTabIndex(TabbedPane tabs) { return tabs.selectedIndex; }

    static Panel getContentPane(TabbedPane tabs) { return tabs.contentPane; }

    static boolean setSuppressChange(TabbedPane tabs, boolean suppress) { tabs.suppressChange = suppress; return suppress; }

    static boolean isSuppressChange(TabbedPane tabs) { return tabs.suppressChange; }

    static void selectTabStatic(TabbedPane tabs, int index) { tabs.selectTab(index, false); }

    /**
     * Called with a tab button. Listeners hear of it, an untoggled button is clicked when
     * changeTabOnFocus is set, and the focused style replaces the unselected style when
     * changeTabStyleOnFocus is set.
     */
    public final void onItemSelected(Component content) {
        if (this.listeners != null) {
            this.listeners.fire(content);
        }

        if (this.changeTabOnFocus && !((Button)content).isToggleState()) {
            ((Button)content).click(-1, -1);
        }

        if (this.changeTabStyleOnFocus) {
            this.initFocusStyles();
            this.tabsContainer.setUnselectedStyle(this.focusedStyle);
            this.tabsContainer.repaint();
        }

    }

    /**
     * Listeners hear of this change too, and the captured unfocused style is put back as the
     * unselected style.
     */
    public final void onItemChanged(Component content) {
        if (this.listeners != null) {
            this.listeners.fire(content);
        }

        if (this.changeTabStyleOnFocus) {
            this.initFocusStyles();
            this.tabsContainer.setUnselectedStyle(this.unfocusedStyle);
            this.tabsContainer.repaint();
        }

    }
}
