/**
 * A bar entry with a text of its own, shown on its button when it has no icon.
 */
public interface NamedValue extends MenuEntry {
	String getName();
}
