/*
 * Saves and loads single objects by name through FileStore, serializing them with ObjectSerializer
 * over data streams. save returns whether writing succeeded, and load returns null when the name
 * is missing or reading fails. init only sets the instance that isInitialized checks; save and
 * load don't use it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ObjectStore {
    private static ObjectStore instance;

    public static void init() {
        instance = new ObjectStore();
    }

    public static boolean isInitialized() {
        return instance != null ? true : false;
    }

    public static boolean save(String name, Object value) {
        DataOutputStream stream = null;

        try {
            stream = new DataOutputStream(FileStore.getInstance().openOutput(name));
            ObjectSerializer.write(value, stream);
            stream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // drop the partly written entry
            FileStore.getInstance().delete(name);
            FileStore.getInstance().closeQuietly(stream);
            return false;
        }
    }

    public static Object load(String name) {
        DataInputStream stream = null;

        try {
            // The stream is assigned inside the expression so the finally block can close it; a
            // missing name leaves it null.
            return !FileStore.getInstance().exists(name)?null:ObjectSerializer.read(stream = new DataInputStream(FileStore.getInstance().openInput(name)));
        } catch (Exception e) {
            return null;
        } finally {
            FileStore.getInstance().closeQuietly(stream);
        }
    }
}
