/**
 * Posted by DeviceRegistry.notifyItem: tells one listener that an element of a channel changed.
 */
final class ListenerNotifier implements Runnable {

    private final KeyHandler listener;
    private final int vid;
    private final Object element;

    ListenerNotifier(KeyHandler listener, int vid, Object element) {
        this.listener = listener;
        this.vid = vid;
        this.element = element;
    }

    public final void run() {
        listener.onDataChanged(vid, element);
    }
}
