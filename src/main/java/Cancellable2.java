/**
 * Target of a request sent with a callback. Besides the reply and the completion without reply it
 * receives the error status the server returns for the request.
 */
public interface Cancellable2 extends RequestSink {
	void update(long code);
}
