/**
 * Receiver of the session's events. onResponse gets every server-pushed command (id and
 * arguments); the other methods report pipe state changes, errors and the command-channel
 * notices.
 */
public interface EventSink extends RequestSink {
	/**
	 * Pipe (0 primary, 1 resource) entered the state (0 closed, 1 handshake, 2 session).
	 */
	void onPipeState(byte pipe, int state);

	/**
	 * An error of the session; a RequestException means the server ended the session.
	 */
	void onError(Throwable error);

	/**
	 * The server redirects the client to another primary address.
	 */
	void onRedirect(DataWriter address);

	/**
	 * The version of the application the server offers.
	 */
	void onVersion(String version);

	/**
	 * The referrer the server assigned to this client.
	 */
	void onReferrer(String referrer);

	/**
	 * The id of the service (support) user.
	 */
	void onServiceId(Long id);
}
