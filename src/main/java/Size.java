/**
 * Mutable width and height pair with value equality; hashCode mixes both fields, so 10 by 20 gives
 * (213 + 10) * 71 + 20 = 15853.
 */
public final class Size {

    private int width;
    private int height;

    public Size() {
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int hashCode() {
        return (213 + width) * 71 + height;
    }

    public final boolean equals(Object obj) {
        return obj != null && ((Size)obj).width == width && ((Size)obj).height == height;
    }
}
