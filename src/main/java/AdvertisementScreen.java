/**
 * Advertisement screen.
 */
public final class AdvertisementScreen extends ChatListScreen {

    private static Class descriptorClass;

    /**
     * Constructor.
     */
    protected AdvertisementScreen() {
        super("advertisement");
    }

    public final void onShow() {
        super.onShow();
        // Class "Descriptor" is looked up only once and cached in descriptorClass. If it is missing, the lookup fails
        // with NoClassDefFoundError.
        scrollBar.load(descriptorClass == null ? (descriptorClass = loadClass("Descriptor")) : descriptorClass, new StickerInfo[][] { { ActionMenu.AD_ROW } });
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
