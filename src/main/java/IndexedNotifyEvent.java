/**
 * Posted by DeviceRegistry.notifyListeners: tells one listener about a change at an index of a
 * queue (op 0 removal, 1 insertion, 2 update).
 */
final class IndexedNotifyEvent implements Runnable {

    private final KeyHandler listener;
    private final int vid;
    private final int op;
    private final int index;
    private final Object element;

    IndexedNotifyEvent(KeyHandler listener, int vid, int op, int index, Object element) {
        this.listener = listener;
        this.vid = vid;
        this.op = op;
        this.index = index;
        this.element = element;
    }

    public final void run() {
        listener.onIndexedChange(vid, op, index, element);
    }
}
