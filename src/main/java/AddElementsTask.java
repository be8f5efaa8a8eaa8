import java.util.Vector;

/**
 * Posted by DeviceRegistry.postBatch: appends a batch to a queue on the event thread, tells the
 * queue's listeners once per element (op 1, its index) and trims the queue to its limit.
 */
final class AddElementsTask implements Runnable {

    private final DeviceRegistry registry;
    private final Vector queue;
    private final Object[] batch;
    private final int queueId;

    AddElementsTask(DeviceRegistry registry, Vector queue, Object[] batch, int queueId) {
        this.registry = registry;
        this.queue = queue;
        this.batch = batch;
        this.queueId = queueId;
    }

    public final void run() {
        for (int i = 0; i < batch.length; i++) {
            int at;
            synchronized (queue) {
                at = queue.size();
                queue.addElement(batch[i]);
            }
            registry.notifyListeners(queueId, 1, at, batch[i]);
        }
        DeviceRegistry.trimQueueFor(registry, queueId);
    }
}
