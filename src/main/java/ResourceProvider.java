/**
 * Supplies a connection.
 */
public interface ResourceProvider {

    /**
     * Returns the connection this provider supplies.
     */
    public abstract Connection2 getResource();

}
