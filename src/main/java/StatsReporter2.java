/*
 * Collects timing and count statistics, plus a few errors, for the session and sends them in
 * batches from a Timer that fires once a minute. keyFor issues an ElapsedTimer only when the
 * session profile has a value for the group, so every recording call is a no-op for other groups.
 * The many start-style and record-style methods are aliases for keyFor, recordDuration or
 * recordCount. flushStats sends and clears the counters only when the session is in state 2;
 * flushErrors then sends errors if the profile enables it.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

final class StatsReporter2 extends TimerTask implements Dispatcher {
    /**
     * Maps StatKey to StatCounters; the map is locked on itself, and each counter object is locked
     * on its own while updated.
     */
    private ObjectMap statsMap;
    /**
     * Maps each recorded Throwable to the id given with it; a throwable recorded twice keeps the
     * later id.
     */
    private ObjectMap errorMap;
    private Timer timer;
    private MessageChannel session;

    StatsReporter2(MessageChannel session) {
        this.statsMap = new ObjectMap();
        this.errorMap = new ObjectMap();
        this.timer = new Timer();
        this.session = session;
        // Fixed rate with a 60000 ms delay and period, so run is called once a minute on the
        // Timer's thread.
        timer.scheduleAtFixedRate(this, 60000L, 60000L);
    }

    public final void run() {
        flushStats();
    }

    /**
     * The returned timer is named by the profile value, not by the group, so groups mapped to the
     * same value share counters.
     */
    public final TrackingKey keyFor(String group) {
        String name = session.getProfile().getValue(group);
        if (name != null) {
            return new ElapsedTimer(name);
        }
        return null;
    }

    public final void recordDuration(TrackingKey key, String event) {
        long millis;
        // Durations outside 0 to 86400000 ms (one day) are discarded, as are calls with a null
        // key; an elapsed time of -5 ms or of two days records nothing.
        if (key != null && (millis = key.getElapsed()) >= 0L
                && millis <= 86400000L) {
            StatCounters stats = statsFor(key, event);
            synchronized (stats) {
                stats.count++;
                stats.totalMillis += millis;
            }
        }
    }

    public final void recordCount(TrackingKey key, String event) {
        if (key != null) {
            StatCounters stats = statsFor(key, event);
            synchronized (stats) {
                // Unlike recordDuration, counts an event without reading the elapsed time.
                stats.events++;
            }
        }
    }

    public final void recordError(Throwable error, String id) {
        // At most 10 distinct errors are held; further ones are dropped until flushErrors removes
        // sent entries.
        if (error != null && errorMap.size() < 10) {
            synchronized (errorMap) {
                errorMap.put(error, id);
            }
        }
    }

    /**
     * Flushes once more before cancelling, so pending counters are sent if the session is in state
     * 2.
     */
    public final void stop() {
        flushStats();
        timer.cancel();
    }

    public final TrackingKey start(String group) {
        return keyFor(group);
    }

    public final TrackingKey startEvent(String group) {
        return keyFor(group);
    }

    public final TrackingKey startTracking(String group) {
        return keyFor(group);
    }

    public final TrackingKey startSession(String group) {
        return keyFor(group);
    }

    public final TrackingKey beginStat(String group) {
        return keyFor(group);
    }

    public final TrackingKey getKey(String group) {
        return keyFor(group);
    }

    public final TrackingKey createKey(String group) {
        return keyFor(group);
    }

    public final TrackingKey track(String group) {
        return keyFor(group);
    }

    public final TrackingKey channel(String group) {
        return keyFor(group);
    }

    public final void track(TrackingKey key, String event) {
        recordDuration(key, event);
    }

    public final void logEvent(TrackingKey key, String event) {
        recordDuration(key, event);
    }

    public final void trackEvent(TrackingKey key, String event) {
        recordDuration(key, event);
    }

    public final void report(TrackingKey key, String event) {
        recordDuration(key, event);
    }

    public final void reportSuccess(TrackingKey key, String event) {
        recordDuration(key, event);
    }

    public final void logView(TrackingKey key, String event) {
        recordDuration(key, event);
    }

    public final void logAction(TrackingKey key, String event) {
        recordDuration(key, event);
    }

    public final void markLoaded(TrackingKey key, String event) {
        recordDuration(key, event);
    }

    public final void record(TrackingKey key, String event) {
        recordDuration(key, event);
    }

    public final void end(TrackingKey key, String event) {
        recordDuration(key, event);
    }

    public final void endStat(TrackingKey key, String event) {
        recordDuration(key, event);
    }

    public final void cancelStat(TrackingKey key, String event) {
        recordCount(key, event);
    }

    public final void fail(TrackingKey key, String event) {
        recordCount(key, event);
    }

    public final void logFailure(TrackingKey key, String event) {
        recordCount(key, event);
    }

    public final void reportFailure(TrackingKey key, String event) {
        recordCount(key, event);
    }

    public final void markAborted(TrackingKey key, String event) {
        recordCount(key, event);
    }

    public final void logError(TrackingKey key, String event) {
        recordCount(key, event);
    }

    public final void trackError(TrackingKey key, String event) {
        recordCount(key, event);
    }

    public final void trackError(Throwable error, String id) {
        recordError(error, id);
    }

    private StatCounters statsFor(TrackingKey trackingKey, String id) {
        // Casts to ElapsedTimer, so only keys issued by keyFor may be passed in.
        String groupID = ((ElapsedTimer) trackingKey).name;
        StatKey key = new StatKey(groupID, id);
        StatCounters stats;
        synchronized (statsMap) {
            // Lookup and insert happen under one lock so two threads cannot create separate
            // counters for the same key.
            if ((stats = (StatCounters) statsMap.get(key)) == null) {
                stats = new StatCounters();
                statsMap.put(key, stats);
            }
        }
        return stats;
    }

    private void flushStats() {
        // Nothing is sent unless getState(0) is 2; counters keep growing until a later run.
        if (session.getState((byte) 0) == 2) {
            if (!statsMap.isEmpty()) {
                // One entry per non-empty counter: the key's name and a three-element array of
                // count, total milliseconds and event count.
                ObjectList slabs = new ObjectList(statsMap.size());
                synchronized (statsMap) {
                    Messenger messenger = statsMap.keys();
                    while (messenger.hasMore()) {
                        StatKey key = (StatKey) messenger.next();
                        StatCounters stats = (StatCounters) statsMap.get(key);
                        boolean empty = stats.count == 0
                                && stats.totalMillis == 0L && stats.events == 0;
                        if (!empty) {
                            slabs.add(new Object[] {
                                    key.name,
                                    new long[] { stats.count, stats.totalMillis,
                                            stats.events } });
                        }
                    }
                }
                // The map is cleared only after sendMessage returns; on IOException everything is
                // kept and sent, with later additions, on the next tick.
                if (!slabs.isEmpty()) {
                    try {
                        session.sendMessage(SessionTask.ZERO,
                                new Object[] { new Long(4L), slabs.toArray() });
                        synchronized (statsMap) {
                            statsMap.clear();
                        }
                    } catch (IOException ioe) {
                    }
                }
            }
            // Runs even when sending the statistics failed, but only in state 2.
            flushErrors();
        }
    }

    private void flushErrors() {
        // Each error adds an optional id line and the throwable's text; collection stops once the
        // text reaches 8000 characters.
        if (!errorMap.isEmpty()
                && session.getProfile().getValue("error.dump") != null) {
            synchronized (errorMap) {
                final ObjectList errors = new ObjectList();
                StringBuffer msg = new StringBuffer();
                Messenger messenger = errorMap.keys();
                while (messenger.hasMore() && msg.length() < 32000) {
                    Throwable e = (Throwable) messenger.next();
                    errors.add(e);
                    String id = (String) errorMap.get(e);
                    if (!TextUtils.isBlank(id)) {
                        msg.append(id).append('\n');
                    }
                    msg.append(e).append('\n');
                    if (msg.length() >= 8000) {
                        break;
                    }
                }
                if (msg.length() > 0) {
                    try {
                        // Message type 6 carries the text; only the throwables included in it are
                        // removed, so those past the cutoff wait for the next flush.
                        session.sendMessage(SessionTask.ZERO, new Object[] {
                                new Long(6L), msg.toString() });
                        messenger = errors.getModel();
                        while (messenger.hasMore()) {
                            errorMap.remove(messenger.next());
                        }
                    } catch (IOException ioe) {
                    }
                }
            }
        }
    }
}
