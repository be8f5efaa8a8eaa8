/**
 * Adapts an ObjectVector to the ItemList interface, passing each operation straight to it;
 * Connector2.checkTimeouts fills two of these with expired keys and callbacks and walks them
 * through getModel. Equality and hash code both come from the wrapped vector, so two lists are
 * equal when their vectors are.
 */
public final class ObjectList implements ItemList {
    private final ObjectVector list;

    public ObjectList() {
        this.list = new ObjectVector();
    }

    public ObjectList(int initialCapacity) {
        this.list = new ObjectVector(initialCapacity);
    }

    public final int size() {
        return this.list.size();
    }

    public final Messenger getModel() {
        return new Messenger(this.list.elements());
    }

    /**
     * Allocates a new array sized to the current count, so the returned array is not the list's
     * own storage.
     */
    public final Object[] toArray() {
        Object[] os = new Object[this.list.size()];
        this.list.copyInto(os);
        return os;
    }

    public final Object[] addAll(Object[] os) {
        return this.list.copyToArray(os);
    }

    public final void add(Object o) {
        this.list.addElement(o);
    }

    public final boolean contains(Object o) {
        return this.list.removeElement(o);
    }

    public final boolean isEmpty() {
        return this.list.isEmpty();
    }

    public final int hashCode() {
        return this.list.hashCode();
    }

    public final boolean equals(Object o) {
        return o instanceof ObjectList && this.list.equals(((ObjectList) o).list);
    }

    public final String toString() {
        return this.list.toString();
    }
}
