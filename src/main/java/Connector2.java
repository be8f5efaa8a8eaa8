/*
 * Drives one client pipe through states 0 (no handler), 1 (handshake) and 2 (session), and matches
 * outgoing requests to their replies. send puts a key and a per-connector sequence number in front
 * of the call's parameters, serializes and encrypts them, and files a LatencyTracker in pending
 * under that sequence number; handleResponse takes the tracker back out when the reply arrives.
 * checkTimeouts expires overdue trackers and, in the session state, sends a keepalive after idle
 * time. setState records timing stats, builds the handler for the new state, fails every pending
 * request and installs the new handler. onData forwards transport bytes to the current handler,
 * and onClose drops back to state 0.
 */
import java.io.IOException;

class Connector2 implements DataSink, Cancellable2 {
    /**
     * Maps a request's sequence number (a Long) to its LatencyTracker. Every read and write of the
     * map happens under a lock on it, except the isEmpty check at the start of checkTimeouts.
     */
    final ObjectMap pending;
    final byte kind;
    final Connection2 transport;
    final Transform cipher;
    final Serializer serializer;
    /**
     * The next sequence number to hand out, starting at 0; it is advanced only inside the
     * synchronized nextSequence.
     */
    private volatile long sequence;
    /**
     * Handler for the current state, null until the first handler is installed. A change to state
     * 0 builds no handler and leaves the previous one in place.
     */
    Connector3 state;
    /**
     * Timing stat opened on entering state 0; later transitions close it under the handshake or
     * connect label.
     */
    TrackingKey stateStat;
    private final SessionTask host;

    Connector2(SessionTask host, byte kind, Connection2 transport, Transform cipher, Serializer serializer) {
        this.host = host;
        pending = new ObjectMap();
        sequence = 0L;
        state = null;
        stateStat = null;
        this.kind = kind;
        this.transport = transport;
        this.cipher = cipher;
        this.serializer = serializer;
        this.transport.setHandler(this);
    }

    boolean isReady() {
        return true;
    }

    /**
     * Opens the transport with the configured connection timeout, then moves to state 1, which
     * installs and ticks a PacketRequest. An IOException from the transport leaves the state
     * untouched.
     */
    final void connect(DataWriter address) throws IOException {
        this.transport.connect(address, this.host.getTimeout("connection.timeout"));
        this.setState(1);
    }

    /**
     * Post-increments under this object's lock, so concurrent senders each get a distinct number:
     * the first call returns 0 and the next returns 1.
     */
    private final synchronized Long nextSequence() {
        return new Long(this.sequence++);
    }

    int getPrimaryTimeout() {
        return this.host.getTimeout("primary.timeout");
    }

    /**
     * Every failure, including the not-connected check, serialization, encryption or the write,
     * reaches the caller only as an IOException with the generic message connector:send:error.
     */
    final void send(Long key, Object[] params, Cancellable2 callback, long timeout) throws IOException {
        try {
            if(this.state == null || !this.state.codec.transport.isOpen()) {
                throw new IOException("Client isn\'t connected");
            }

            // Layout handed to the serializer: the key at index 0, the sequence number at 1, then
            // the caller's params, so params {a, b} become {key, seq, a, b}.
            Object[] args1;
            (args1 = new Object[params.length + 2])[0] = key;
            args1[1] = this.nextSequence();
            System.arraycopy(params, 0, args1, 2, params.length);
            // Serialization and encryption are timed separately; the encryption stat label carries
            // the cipher's block size.
            TrackingKey serKey = this.host.session.beginStat("stat.serialization");
            byte[] data = this.serializer.serialize(args1);
            this.host.session.endStat(serKey, "pack");
            TrackingKey encKey = this.host.session.beginStat("stat.encryption");
            byte[] encoded = this.cipher.encrypt(data);
            this.host.session.endStat(encKey, (new StringBuffer()).append("encode.").append(this.cipher.getBlockSize()).toString());
            // The tracker is stored before the bytes are written, so that a fast reply finds it; a
            // failed write leaves no pending entry.
            synchronized(this.pending) {
                this.pending.put(args1[1], new LatencyTracker(this.host, this, callback, timeout));
            }
            try {
                this.transport.writeBytes(encoded);
            } catch (Throwable ex) {
                synchronized(this.pending) {
                    this.pending.remove(args1[1]);
                }
                throw ex;
            }
        } catch (Throwable ex) {
            throw new IOException("connector:send:error");
        }
    }

    /**
     * Stats are handled first. Entering 0 closes the running stat (cancelled as handshake if the
     * handler being left has type 1, ended as session if type 2) and opens a new connection stat.
     * Entering 1 or 2 ends that stat as handshake or connect. isReady returns true in this class.
     */
    void setState(int newState) {
        if(this.isReady()) {
            switch(newState) {
                case 0:
                    if(this.state != null) {
                        switch(this.state.type) {
                            case 1:
                                this.host.session.cancelStat(this.stateStat, "handshake");
                                break;
                            case 2:
                                this.host.session.endStat(this.stateStat, "session");
                                break;
                            default:
                                break;
                        }
                    }

                    this.stateStat = this.host.session.beginStat("stat.connection");
                    break;
                case 1:
                    this.host.session.endStat(this.stateStat, "handshake");
                    break;
                case 2:
                    this.host.session.endStat(this.stateStat, "connect");
            }
        }

        // The handler is built before pending requests are failed, so an unknown state throws
        // IllegalArgumentException with pending untouched and the rest of the transition skipped.
        Connector3 next = this.createState(newState);
        // Every transition, including to state 2, completes each outstanding request through its
        // callback's onComplete and then empties pending.
        this.failPending();
        if(this.host.errorHandler != null) {
            this.host.errorHandler.onPipeState(this.kind, newState);
        }

        if(newState != 2) {
            this.host.sendAll((DataWriter[])null);
        }

        if(next != null) {
            // The new handler is installed before its first tick, whose hello may be answered at
            // once; if the tick fails the old one comes back and the error goes to the error handler.
            final Connector3 previous = this.state;
            this.state = next;
            try {
                next.tick();
            } catch (Throwable ex) {
                this.state = previous;
                SessionTask.notifyError(this.host.errorHandler, ex);
            }

        }
    }

    /**
     * Callbacks run while the pending lock is held; an exception from one is printed and the rest
     * still run. Entries with no tracker or no target are dropped by the final clear.
     */
    final void failPending() {
        synchronized(this.pending) {
            Messenger iter = this.pending.keys();

            while(iter.hasMore()) {
                try {
                    Long key = (Long)iter.next();
                    LatencyTracker tracker;
                    if((tracker = (LatencyTracker)this.pending.get(key)) != null && tracker.target != null) {
                        tracker.target.onComplete();
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            this.pending.clear();
        }
    }

    /**
     * State 0 has no handler, so setState keeps the previous one installed; any value other than
     * 0, 1 or 2 throws IllegalArgumentException.
     */
    final Connector3 createState(int newState) {
        switch(newState) {
            case 0:
                return null;
            case 1:
                return new PacketRequest(this.host, this, this.host.key, this.getHelloNumber());
            case 2:
                return new ClientMessageHandler(this.host, this);
            default:
                throw new IllegalArgumentException((new StringBuffer()).append("Wrong state : ").append(newState).toString());
        }
    }

    /**
     * The version number passed to the handshake handler; it is protected and non-final, so a
     * subclass can override it.
     */
    protected int getHelloNumber() {
        return this.host.settings.getVersion();
    }

    /**
     * With no handler installed the bytes are not processed. The IllegalStateException, like any
     * error from the handler, goes to the host's error handler and does not propagate to the
     * transport.
     */
    public final void onData(byte[] data) {
        try {
            if(this.state != null) {
                this.state.onData(data);
                return;
            }

            throw new IllegalStateException();
        } catch (Throwable ex) {
            SessionTask.notifyError(this.host.errorHandler, ex);
        }
    }

    public final void onResponse(Long key, Object[] params) {
    }

    public final void update(long timeout) {
    }

    /**
     * Runs when a tracker whose callback is this connector expires or is failed, as with the
     * keepalive sent from checkTimeouts; it flushes the host and swallows any error.
     */
    public final void onComplete() {
        try {
            this.host.flush();
        } catch (Throwable ex) {
        }

    }

    /**
     * A closed transport moves to state 0: stats are closed, pending requests are failed and the
     * error handler is told, while the previous handler object stays in state.
     */
    public final void onClose() {
        this.setState(0);
    }

    /**
     * key is the sequence number assigned by send, so a reply whose tracker has already expired or
     * been failed finds nothing and is ignored. The callback runs outside the pending lock: a
     * non-null result goes to update, otherwise id and args go to SessionTask.fire. Callback
     * errors are swallowed, and the latency stat is ended even when there is no target.
     */
    void handleResponse(Long id, Long key, Long result, Object[] args) {
        LatencyTracker tracker;
        synchronized(this.pending) {
            tracker = (LatencyTracker)this.pending.remove(key);
        }

        if(tracker != null) {
            if(tracker.target != null) {
                try {
                    if(result != null) {
                        tracker.target.update(result.longValue());
                    } else {
                        SessionTask.fire(tracker.target, id, args);
                    }
                } catch (Throwable ex) {
                }
            }

            this.host.session.endStat(tracker.latencyStat, "response");
        }
    }

    /**
     * The unlocked isEmpty test is a quick exit. Expired keys are gathered and removed while
     * pending is locked, and their callbacks' onComplete runs only after the lock is released,
     * with errors ignored.
     */
    final void checkTimeouts() {
        Object key;
        if(!this.pending.isEmpty()) {
            ItemList expired = new ObjectList();
            synchronized(this.pending) {
                ItemList expiredKeys = new ObjectList();
                Messenger iter = this.pending.keys();

                while(iter.hasMore()) {
                    key = iter.next();
                    LatencyTracker tracker = (LatencyTracker)this.pending.get(key);
                    // An entry expires once the clock passes tracker.deadline.
                    if(System.currentTimeMillis() > tracker.deadline) {
                        expiredKeys.add(key);
                        if(tracker.target != null) {
                            expired.add(tracker.target);
                        }
                    }
                }

                if(!expiredKeys.isEmpty()) {
                    iter = expiredKeys.getModel();

                    while(iter.hasMore()) {
                        this.pending.remove(iter.next());
                    }
                }
            }

            if(!expired.isEmpty()) {
                Messenger iter = expired.getModel();

                while(iter.hasMore()) {
                    try {
                        ((Completable)iter.next()).onComplete();
                    } catch (Throwable ex) {
                    }
                }
            }
        }

        // Keepalive in the session state. With a connection timeout of 30000 ms and lastActive at
        // 100000, a check at 130001 sees 30001 > 30000 and sends key ZERO with {0, now}, using
        // this connector as the callback and the same timeout. lastActive moves only if the send
        // succeeds; on failure the host is flushed.
        if(this.isReady() && this.state != null && this.state.type == 2) {
            int timeout = this.host.getTimeout("connection.timeout");
            if(System.currentTimeMillis() - this.state.lastActive > timeout) {
                try {
                    this.send(SessionTask.ZERO, new Object[]{new Long(0L), new Long(System.currentTimeMillis())}, this, timeout);
                    this.state.lastActive = System.currentTimeMillis();
                } catch (IOException ex) {
                    try {
                        this.host.flush();
                    } catch (Throwable t) {
                    }

                }
            }
        }

    }
}
