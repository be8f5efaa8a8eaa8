/*
 * Maps display names to ids and ids to icons, keeping names in insertion order for getNames.
 * getIconByName goes from name to id to icon.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class ResourceRegistry {

    private final Vector names = new Vector();
    private final Hashtable nameToId = new Hashtable();
    private final Hashtable idToIcon = new Hashtable();

    public final String[] getNames() {
        String[] result = new String[names.size()];
        // Returns a copy, so callers cannot change the internal list.
        names.copyInto(result);
        return result;
    }

    public final void addName(String name, Long id) {
        // Hashtable.contains checks values, so the name is listed only if no name maps to this id
        // yet; a second name for the same id is mapped but not listed.
        if (!nameToId.contains(id)) {
            names.addElement(name);
        }
        nameToId.put(name, id);
    }

    public final void putIcon(Long id, Image2 icon) {
        idToIcon.put(id, icon);
    }

    public final Image2 getIconByName(String name) {
        Object id;
        if ((id = nameToId.get(name)) != null) {
            // Null when the id has no icon stored through putIcon.
            return (Image2)idToIcon.get(id);
        }
        return null;
    }
}
