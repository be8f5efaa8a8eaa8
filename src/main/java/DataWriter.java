/**
 * Address of a server the client connects to. Its string form is "host:port", which is used to
 * open the socket and to persist the address.
 */
public interface DataWriter {
	String toString();
}
