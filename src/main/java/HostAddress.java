/**
 * Server address given as host name (or dotted IPv4 address) and port.
 */
final class HostAddress implements DataWriter {
	private final String host;
	private final int port;

	HostAddress(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Parses "host:port". A missing colon, an empty host or a port outside 1..65535 throws
	 * IllegalArgumentException.
	 */
	static HostAddress parse(String text) {
		String value = text.trim();
		int colon = value.lastIndexOf(':');
		if (colon <= 0 || colon == value.length() - 1) {
			throw new IllegalArgumentException("Wrong address : " + text);
		}
		int port = Integer.parseInt(value.substring(colon + 1).trim());
		if (port <= 0 || port > 65535) {
			throw new IllegalArgumentException("Wrong port : " + text);
		}
		return new HostAddress(value.substring(0, colon).trim(), port);
	}

	public final String toString() {
		return new StringBuffer().append(this.host).append(':').append(this.port).toString();
	}
}
