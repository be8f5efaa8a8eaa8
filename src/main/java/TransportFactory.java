/**
 * Supplies a new serializer for each pipe of a session.
 */
public interface TransportFactory {
	Serializer create();
}
