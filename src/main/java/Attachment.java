import java.util.Vector;

/**
 * Content of a locally made present message: the present id, then its text, read back the way a
 * received present is (MessageItem reads the id and then the text from getModel()).
 */
public final class Attachment implements ItemList {

    private final Vector values = new Vector();

    public Attachment() {
        values.addElement(null);
        values.addElement(null);
    }

    public final void setId(Long id) {
        values.setElementAt(id, 0);
    }

    public final void setText(String text) {
        values.setElementAt(text, 1);
    }

    public final int size() {
        return values.size();
    }

    public final Messenger getModel() {
        return new Messenger(values.elements());
    }

    public final Object[] toArray() {
        Object[] os = new Object[values.size()];
        values.copyInto(os);
        return os;
    }

    /**
     * Fills the given array from the start and returns it.
     */
    public final Object[] addAll(Object[] os) {
        for (int i = 0; i < os.length && i < values.size(); i++) {
            os[i] = values.elementAt(i);
        }
        return os;
    }

    public final void add(Object o) {
        values.addElement(o);
    }

    public final boolean contains(Object o) {
        return values.contains(o);
    }

    public final boolean isEmpty() {
        return values.isEmpty();
    }
}
