/**
 * Looks up a string value for a string key.
 */
public interface Resolver {

	public abstract String getValue(String key);

}
