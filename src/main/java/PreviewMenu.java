/*
 * Keeps one hidden ContainerList per preview tab, paired by Integer key with a MixedList model,
 * and puts the shown tab's list into the owner panel. showTab swaps the owner's first component,
 * moves the registry listeners for channels 17 and 19 (and 18 on tab 4) from the previous model to
 * the new one, and restarts a visit timer. Tab 5 means the last chosen region tab, 7, 8 or 9; a
 * region tab with no visible region of its kind shows a shared empty form. refreshTabs binds
 * models to lists and clearStyles unbinds them.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Manages the tabs of the preview menu: one list per tab, tab switching,
 * registration of the shown tab's items as listeners and timing of the shown tab.
 */
public final class PreviewMenu {
	private static final ListCell normalStyle = new ListCell(1);
	private static final ListCell specialStyle = new LabelItem();
	private static final ListCell highlightStyle = new ListCell(17);
	private static final Component emptyStyle = ActionHandler.buildWalletForm();
	private static final int GEO_SECTION = 7;
	private static final int PHOTO_SECTION = 8;
	private static final int FAVORITES = 9;
	private static final String[] previewKeys = {"preview-".concat("messages"), "preview-".concat("friends"),
			"preview-".concat("events"), "preview-".concat("rating"), "preview-".concat("meetings"),
			"preview-".concat("broadcast"), "preview-".concat("ad")};
	private final Dispatcher store;
	private final Hashtable total;
	private final Hashtable previewItems;
	private final Panel owner;
	private int selectedTab;
	private int previousTab;
	private TrackingKey pendingTimer;

	public PreviewMenu(Panel owner) {
		selectedTab = 7;
		previousTab = -1;
		store = AppCore.getInstance().network.getDispatcher();
		this.owner = owner;
		previewItems = new Hashtable();
		total = new Hashtable();
		// Rows that fit in the owner at the normal row height, rounded up when the fraction is at
		// least 0.3: 250 / 100 = 2.5 gives 3, while 2.2 gives 2.
		int visibleRows = (int) ((float) this.owner.getPreferredHeight() / normalStyle.getPreferredHeight() + 0.7);
		// Tab 5 has no list of its own: it stands for the last chosen region tab, and building it
		// would reach the IllegalStateException below.
		int[] keys = {0, 1, 2, 3, 4, 6, 7, 8, 9};
		for (int index = 0; index < keys.length; ++index) {
			int key = keys[index];
			MixedList previewItem;
			Layout geometry = new BoxLayout(2);
			switch (key) {
				case 0:
					previewItem = new MixedList(11);
					break;
				case 1:
					// The tab 1 list is a two-column grid, so its visible limit below is doubled.
					geometry = new GridLayout(visibleRows, 2);
					previewItem = new MixedList(13);
					previewItem.addGroup(14);
					previewItem.addGroup(0);
					previewItem.addGroup(1);
					break;
				case 2:
					previewItem = new MixedList(2);
					break;
				case 3:
					previewItem = new MixedList(7);
					break;
				case 4: {
					previewItem = new MixedList(4);
					previewItem.insertGroup(1, 3);
					previewItem.insertGroup(2, 6);
					previewItem.insertGroup(3, 5);
					break;
				}
				case 5:
				default:
					throw new IllegalStateException();
				case 6:
					previewItem = new MixedList(12);
					break;
				case 7:
					previewItem = new MixedList(8);
					break;
				case 8:
					previewItem = new MixedList(9);
					break;
				case 9:
					previewItem = new MixedList(10);
			}


            // The same Integer key indexes both tables, models in previewItems and lists in total.
            Integer section = key;
			previewItems.put(section, previewItem);
			ContainerList targetList = new ContainerList();
			if (geometry instanceof GridLayout) {
				targetList.setVisibleLimit(visibleRows << 1);
			} else {
				targetList.setVisibleLimit(visibleRows);
			}
			targetList.setLayout(geometry);
			targetList.setEntriesUnfocusable(true);
			targetList.setVisible(false);
			switch (section) {
                case 0:
                case 2:
                case 4:
                case 6:
                default:
                    targetList.setRenderer(normalStyle);
                    break;
                case 1:
                    targetList.setRenderer(highlightStyle);
                    break;
                case 3:
                    targetList.setRenderer(specialStyle);
            }


			total.put(section.intValue(), targetList);
		}

	}

	/**
	 * flushTimer runs before previousTab changes, so the ending visit is logged under the tab
	 * being left. Tab 5 resolves to selectedTab, which first moves to the first shown region tab
	 * when the remembered one is hidden. An explicit tab 7 or above becomes the remembered one.
	 */
	public final void showTab(int tabId) {
        flushTimer();
        if (tabId == 5) {
            if (isTabUnavailable(selectedTab)) {
                int[] regionTabs = {GEO_SECTION, PHOTO_SECTION, FAVORITES};

                // first region tab that is shown, else the first region tab
                int fallback = GEO_SECTION;
                for (int i = 0; i < regionTabs.length; ++i) {
                    if (!isTabUnavailable(regionTabs[i])) {
                        fallback = regionTabs[i];
                        break;
                    }
                }
                selectedTab = fallback;
            }
            tabId = selectedTab;
        } else if (tabId >= GEO_SECTION) {
            selectedTab = tabId;
        }

        // The key is taken before previousTab is overwritten below, so the old model's listeners
        // can still be removed.
        Integer previousKey = previousTab;
        Integer newKey = tabId;
        DeviceRegistry registry = DeviceRegistry.getInstance();
        // The tab lists are built hidden; the one put in the owner is shown.
        styleFor(tabId).setVisible(true);

        // Handle removal of listeners from previous tab
        if (previousTab >= 0) {
            MixedList previousItem = (MixedList) previewItems.get(previousKey);
            registry.removeListener(17, previousItem);
            registry.removeListener(19, previousItem);
            if (previousTab == 4) {
                registry.removeListener(18, previousItem);
            }
            // After the first show, the owner's first component is the shown list, so it is
            // replaced; on the first call it is added instead.
            owner.replace(owner.getComponent(0), styleFor(tabId));
            owner.revalidate();
        } else {
            owner.addComponent(styleFor(tabId));
        }
        previousTab = tabId;

        // Add listeners to new tab
        MixedList currentItem = (MixedList) previewItems.get(newKey);
        registry.addListener(17, currentItem);
        registry.addListener(19, currentItem);
        if (tabId == 4) {
            registry.addListener(18, currentItem);
        }

        startTimer();
    }

	/**
	 * Tabs below 7 always use their own list; a region tab without a visible region of its kind
	 * gets the shared empty form.
	 */
	private Component styleFor(int key) {
		return key < GEO_SECTION || !isTabUnavailable(key) ? (Component) total.get(key) : emptyStyle;
	}

	// A region tab is hidden unless a region of its kind is visible.
	private static boolean isTabUnavailable(int key) {
		if (!RegionCatalog.getInstance().hasRegions()) {
			return true;
		} else {
			Vector visibleRegions = RegionCatalog.getInstance().getVisibleRegions();
			int regionType;
			switch (key) {
				case GEO_SECTION:
					regionType = 8;
					break;
				case PHOTO_SECTION:
					regionType = 9;
					break;
				default:
					regionType = 10;
			}
			for (int index = 0; index < visibleRegions.size(); ++index) {
				if (regionType == RegionCatalog.classifyRegion(((PhoneField) visibleRegions.elementAt(index)).name)) {
					return false;
				}
			}
			return true;
		}
	}

    /**
     * Rebinds each tab's list to its model and restarts the visit timer once a tab has been shown.
     * When a region tab is showing, it re-resolves it through showTab(5), which can move to
     * another region tab if the visible regions changed.
     */
    public final void refreshTabs() {
        Enumeration tabKeys = total.keys();
        while (tabKeys.hasMoreElements()) {
            Integer key = (Integer) tabKeys.nextElement();
            if (key.intValue() == 5) {
                key = selectedTab;
            }
            MixedList previewItem = (MixedList) previewItems.get(key);

            if (previewItem != null) {
                ((ContainerList) total.get(key)).setModel(previewItem);
            }
        }

        // The visit is timed under the tab shown; before the first showTab there is none.
        if (previousTab >= 0) {
            startTimer();
        }
        if (previousTab >= GEO_SECTION) {
            showTab(5);
        }
    }

    public final void clearStyles() {
        flushTimer();
        Enumeration tabKeys = total.keys();

        while (tabKeys.hasMoreElements()) {
            Integer keyObj = (Integer) tabKeys.nextElement();
            ContainerList tabList = (ContainerList) total.get(keyObj);
            tabList.setModel(null);
        }

    }

    public final void disposeItems() {
        flushTimer();
        Enumeration keys = previewItems.keys();
        while (keys.hasMoreElements()) {
            MixedList itemList = (MixedList) previewItems.get(keys.nextElement());
            itemList.unregisterGroups();
        }

    }

    /**
     * Replaces any pending timer, so a visit under one second that flushTimer left in place is
     * dropped here.
     */
    private void startTimer() {
        pendingTimer = store.startTracking(AppCore.PAGE_VISIT_STAT);
    }

    /**
     * Logs the visit under previewKeys[previousTab], with tabs 7 and above counted under index 5.
     * A visit under 1000 ms is not logged, and its timer stays pending.
     */
    private void flushTimer() {
        if (pendingTimer != null) {
            if (pendingTimer.getElapsed() >= 1000L) {
                int statIndex = previousTab;
                if (statIndex >= previewKeys.length) {
                    statIndex = 5;
                }

                store.logEvent(pendingTimer, previewKeys[statIndex]);
                pendingTimer = null;
            }
        }

    }
}
