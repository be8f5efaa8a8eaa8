/**
 * Runnable that defers one onResponse call: it stores a listener, a call id and an argument array,
 * and passes them unchanged to onResponse when run.
 */
final class ListenerCall implements Runnable
{
    private final RequestSink listener;
    private final Long callId;
    private final Object[] args;
    
    ListenerCall(final RequestSink listener, final Long callId, final Object[] args) {
        this.listener = listener;
        this.callId = callId;
        this.args = args;
    }
    
    public final void run() {
        this.listener.onResponse(this.callId, this.args);
    }
}
