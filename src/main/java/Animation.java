/**
 * Something the current form advances on every animation tick.
 */
public interface Animation {
    /**
     * Advances one step; returns true when the result must be repainted.
     */
    boolean animate();
}
