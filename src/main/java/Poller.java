import java.util.Hashtable;
import java.util.Vector;

/**
 * The image loader, run on its own thread by DeviceRegistry.startLoaders. It polls the
 * registry's image request queues, the active one first, and asks the server for each queued
 * image over the resource pipe (pipe 1): resource name = the sprite prefix of the image type,
 * version = the image id. A ResourceLoadCallback collects the chunks, caches the image and
 * releases the request. At most DeviceRegistry.getRequestsLimit() requests run at once, one
 * every DeviceRegistry.getRequestsDelay() ms. lastTimes keeps, per sprite prefix, the timeout of
 * the next request: it starts at the initial timeout, ResourceLoadCallback averages it with the
 * time a load took and raises it after a lost request.
 */
final class Poller implements Runnable {

    /**
     * Queue 16 holds profile requests, not images.
     */
    private static final int IMAGE_QUEUES = 16;

    private final DeviceRegistry registry;

    // Request timeout per sprite prefix, as Long ms.
    private final Hashtable lastTimes = new Hashtable();

    // Ids of the requests under way.
    private final Vector pending = new Vector();

    Poller(DeviceRegistry registry) {
        this.registry = registry;
    }

    public final void run() {
        try {
            while (true) {
                if (AppCore.getInstance().network.getState((byte) 1) != 2) {
                    // The resource pipe is not connected: wait as after an outage.
                    Thread.sleep(DeviceRegistry.getInitialTimeout());
                    continue;
                }
                if (pending.size() < DeviceRegistry.getRequestsLimit()) {
                    requestNext();
                }
                Thread.sleep(DeviceRegistry.getRequestsDelay());
            }
        } catch (InterruptedException e) {
            // DeviceRegistry.interruptLoaders ends the loader.
        }
    }

    /**
     * Sends the first queued id that is not under way, looking at the active queue first.
     */
    private void requestNext() {
        byte active = DeviceRegistry.getState(registry);
        if (request(active)) {
            return;
        }
        for (byte type = 0; type < IMAGE_QUEUES; type++) {
            if (type != active && request(type)) {
                return;
            }
        }
    }

    private boolean request(byte type) {
        byte cacheIndex = DeviceRegistry.normalizeStateValue(type);
        String[] names = DeviceRegistry.getSpriteNames();
        // Types without a cache or a sprite prefix are never loaded.
        if (cacheIndex >= DeviceRegistry.getImageCaches(registry).length || cacheIndex >= names.length
                || names[cacheIndex] == null) {
            return false;
        }
        Vector queue = DeviceRegistry.getQueueFrom(DeviceRegistry.getRequestQueues(registry)[type]);
        Long id = null;
        synchronized (queue) {
            for (int i = 0; i < queue.size(); i++) {
                Long candidate = (Long) queue.elementAt(i);
                if (!pending.contains(candidate)) {
                    id = candidate;
                    break;
                }
            }
        }
        if (id == null) {
            return false;
        }
        String prefix = names[cacheIndex];
        Long timeout = (Long) lastTimes.get(prefix);
        long delay = timeout != null ? timeout.longValue() : DeviceRegistry.getInitialTimeout();
        Dispatcher tracker = AppCore.getInstance().network.getTracker();
        TrackingKey key = tracker.startEvent(DeviceRegistry.getReactionStatName());
        ResourceLoadCallback callback = new ResourceLoadCallback(this, key, prefix, delay, cacheIndex, id, tracker, type);
        synchronized (pending) {
            pending.addElement(id);
        }
        try {
            AppCore.getInstance().network.requestResource(prefix, id.toString(), callback, delay);
        } catch (Throwable e) {
            // Not sent: the id stays queued and is tried again.
            synchronized (pending) {
                pending.removeElement(id);
            }
        }
        return true;
    }

    static DeviceRegistry getConfig(Poller poller) {
        return poller.registry;
    }

    static Hashtable getLastTimes(Poller poller) {
        return poller.lastTimes;
    }

    static Vector getPending(Poller poller) {
        return poller.pending;
    }
}
