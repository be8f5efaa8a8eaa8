/**
 * Procedural painter kept in a style: draws a background or frame into the given area of the
 * component being painted (coordinates as the component's own paint uses them).
 */
public interface ResultListener {
    void onResult(GraphicsContext g, Bounds area);
}
