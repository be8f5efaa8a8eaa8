/**
 * Creates the component shown for one list value.
 */
public interface ViewFactory {
	Component createView(final Object p0, final int p1, final boolean p2);
}
