/**
 * Receiver of the reply to one request: onResponse gets the command id and the reply's arguments,
 * onComplete is called when no reply will come (timeout or a dropped connection).
 */
public interface RequestSink extends Completable {
	void onResponse(Long id, Object[] args);
}
