/**
 * Static pass-throughs to FileStore: the list of roots, and the entries listed under a given path.
 */
public final class LocaleStrings {
    static {
        new LocaleStrings();
    }

    private LocaleStrings() {
    }

    public static String[] names() {
        return FileStore.getInstance().listRoots();
    }

    public static String[] namesFor(String path) {
        return FileStore.getInstance().list(path);
    }
}
