/*
 * Runs a client session over two Connector2 pipes built from the same provider, holder and
 * factory. A send on either pipe uses that pipe's primary timeout. Messages arriving through
 * dispatch go first to the listener set by setListener, then to each sink registered in callbacks
 * under the message id, and every delivery is queued through Platform.callSerially. disconnect
 * stops the timer, records pipe 0's state statistic, stops the dispatcher and closes any open
 * transports.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Pipe 0 carries messages and pipe 1, a ResponseHandler, carries resource requests. The task itself runs
 * as the timeout check on its own timer.
 */
public final class SessionTask extends TimerTask implements MessageChannel {
    static final Long ZERO = new Long(0L);
    /**
     * Message id used for every resource request sent on pipe 1.
     */
    private static Long SEND_ID = new Long(1L);
    private Timer timer;
    private Connector2[] pipes = new Connector2[2];
    final SessionSettings settings;
    final Dispatcher session;
    final byte[] key;
    private ObjectMap callbacks;
    EventSink errorHandler;
    volatile int sessionNumber;

    SessionTask(ResourceProvider provider, Holder holder, TransportFactory factory, SessionStorage storage, byte[] key) {
        this.pipes[0] = new Connector2(this, (byte)0, provider.getResource(), holder.getContainer(), factory.create());
        this.pipes[1] = new ResponseHandler(this, provider.getResource(), holder.getContainer(), factory.create());
        this.settings = new SessionSettings(storage);
        this.session = new StatsReporter2(this);
        this.key = key;
        this.callbacks = new ObjectMap((byte)0);
        this.timer = new Timer();
        // timeout check every five seconds
        this.timer.schedule(this, 5000L, 5000L);
    }

    public final void run() {
        // Each pipe is checked in its own try. A failure in one is reported to the error handler,
        // does not skip the other, and does not escape run, where an uncaught exception would end
        // the Timer's thread.
        for(int index = 0; index < this.pipes.length; ++index) {
            try {
                this.pipes[index].checkTimeouts();
            } catch (Throwable e) {
                notifyError(this.errorHandler, e);
            }
        }

    }

    public final void connect(DataWriter address) throws IOException {
        this.pipes[0].connect(address);
    }

    /**
     * code picks the pipe, 0 or 1; a pipe with no state yet reports 0.
     */
    public final byte getState(byte code) {
        Connector3 info;
        return (info = this.pipes[code].state) == null?0:info.type;
    }

    final void sendAll(DataWriter[] packets) {
        ((ResponseHandler)this.pipes[1]).start(packets);
    }

    /**
     * Closes only the message pipe's transport, and only when it is open.
     */
    public final void flush() {
        Connection2 transport;
        if((transport = this.pipes[0].transport).isOpen()) {
            transport.close();
        }

    }

    public final void setListener(EventSink listener) {
        this.errorHandler = listener;
    }

    public final void sendMessage(Long id, Object[] args) throws IOException {
        this.sendMessageWithCallback(id, args, (Cancellable2)null);
    }

    public final void send(Long id, Object[] args) throws IOException {
        this.sendMessage(id, args);
    }

    public final void send(Long id, Object[] args, Cancellable2 callback) throws IOException {
        this.sendMessageWithCallback(id, args, callback);
    }

    /**
     * Any failure, including a runtime error, reaches the caller as a plain IOException with no
     * message.
     */
    public final void sendMessageWithCallback(Long id, Object[] args, Cancellable2 callback) throws IOException {
        try {
            long timeout = this.pipes[0].getPrimaryTimeout();
            this.pipes[0].send(id, args, callback, timeout);
        } catch (Throwable e) {
            throw new IOException();
        }

    }

    public final void requestResource(String name, String version, ChunkListener listener) throws IOException {
        this.requestResource(name, version, listener, this.pipes[1].getPrimaryTimeout());
    }

    public final void requestResource(String name, String version, ChunkListener listener, long timeout) throws IOException {
        Connector2 pipe = this.pipes[1];

        try {
            // The listener is wrapped in a CallbackAdapter to serve as the send callback; name and
            // version are the request arguments.
            pipe.send(SEND_ID, new Object[]{name, version}, new CallbackAdapter(listener), timeout);
        } catch (Throwable e) {
            // The resource pipe's transport is closed before the error is rethrown.
            pipe.transport.close();
            throw new IOException("send:error");
        }
    }

    public final Resolver getProfile() {
        return this.settings;
    }

    public final Dispatcher getTracker() {
        return this.session;
    }

    public final Dispatcher getDispatcher() {
        return this.session;
    }

    /**
     * The timer is cancelled and the handler cleared before teardown, so no further timeout check
     * is scheduled and later errors find no handler. A failure closing one transport is printed,
     * and the loop goes on to the next.
     */
    public final void disconnect() {
        this.timer.cancel();
        this.errorHandler = null;
        this.session.record(this.pipes[0].stateStat, "session");
        this.session.stop();

        for(int index = 0; index < this.pipes.length; ++index) {
            Connection2 transport;
            if((transport = this.pipes[index].transport).isOpen()) {
                try {
                    transport.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Parses the named setting as an int; an absent or unparsable value gives 30000, so "abc"
     * yields 30000 and "15000" yields 15000.
     */
    final int getTimeout(String name) {
        String value;
        if((value = this.settings.getValue(name)) != null) {
            try {
                return Integer.parseInt(value);
            } catch (Throwable e) {
                return 30000;
            }
        } else {
            return 30000;
        }
    }

    final void dispatch(Long id, Object[] args) {
        fire(this.errorHandler, id, args);
        ItemList list;
        if((list = (ItemList)this.callbacks.get(id)) != null && !list.isEmpty()) {
            Messenger reader = list.getModel();

            while(reader.hasMore()) {
                fire((RequestSink)reader.next(), id, args);
            }
        }

    }

    /**
     * A null sink is skipped; otherwise the call runs later through the platform's serial queue
     * rather than inside the caller.
     */
    static void fire(RequestSink sink, Long id, Object[] args) {
        if(sink != null) {
            Platform.getInstance().callSerially(new ListenerCall(sink, id, args));
        }

    }

    /**
     * If the handler itself throws, the original error is printed and the handler's error is
     * dropped.
     */
    static void notifyError(EventSink sink, Throwable e) {
        if(sink != null) {
            try {
                sink.onError(e);
            } catch (Throwable handlerError) {
                e.printStackTrace();
            }
        }

    }
}
