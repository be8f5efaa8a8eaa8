/**
 * Advertisement screen.
 */
public final class AdvertisementScreen extends ChatListScreen {

    private static Class cls;

    /**
     * Constructor.
     */
    protected AdvertisementScreen() {
        super("advertisement");
    }

    public final void onShow() {
        super.onShow();
        // Class "Descriptor" is looked up only once and cached in cls. If it is missing, the lookup fails
        // with NoClassDefFoundError.
        scrollBar.load(cls == null ? (cls = loadClass("Descriptor")) : cls, new StickerInfo[][] { { ActionMenu.AD_ROW } });
    }

    protected final int getFocusIndex() {
        return 377;
    }

    protected final MixedList createSelectionModel() {
        return new MixedList(12);
    }

    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException exc) {
            throw new NoClassDefFoundError(exc.getMessage());
        }
    }

}
