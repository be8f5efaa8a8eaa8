import java.util.Vector;

/**
 * Posted by DeviceRegistry.postQueueEvent: inserts one element into a queue on the event thread,
 * tells the queue's listeners (op 1, the element's index) and trims the queue to its limit.
 */
final class InsertElementTask implements Runnable {

    private final DeviceRegistry registry;
    private final int queueId;
    private final Object element;
    private final int index;

    InsertElementTask(DeviceRegistry registry, int queueId, Object element, int index) {
        this.registry = registry;
        this.queueId = queueId;
        this.element = element;
        this.index = index;
    }

    public final void run() {
        Vector queue = DeviceRegistry.getQueue(queueId);
        int at;
        synchronized (queue) {
            // An index past the end appends.
            at = Math.min(index, queue.size());
            queue.insertElementAt(element, at);
        }
        registry.newDialogs.removeElement(element);
        registry.notifyListeners(queueId, 1, at, element);
        DeviceRegistry.trimQueueFor(registry, queueId);
    }
}
