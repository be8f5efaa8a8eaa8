/**
 * Receiver of the session's events. onResponse gets every server-pushed command (id and
 * arguments); the other methods report pipe state changes, errors and the command-channel
 * notices.
 */
public interface EventSink extends RequestSink {
	/**
	 * Pipe (0 primary, 1 resource) entered the state (0 closed, 1 handshake, 2 session).
	 */
	void onCode(byte pipe, int state);

	/**
	 * An error of the session; a RequestException means the server ended the session.
	 */
	void onError(Throwable error);

	/**
	 * The server redirects the client to another primary address.
	 */
	void onMessage(DataWriter address);

	/**
	 * The version of the application the server offers.
	 */
	void onText(String version);

	/**
	 * The referrer the server assigned to this client.
	 */
	void onWarning(String referrer);

	/**
	 * The id of the user the session belongs to.
	 */
	void onNumber(Long id);
}
