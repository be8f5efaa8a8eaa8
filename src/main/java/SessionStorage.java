/**
 * Persistent string values kept in named groups.
 */
public interface SessionStorage {
	String get(String group, String key);

	void put(String group, String key, String value);

	/**
	 * Writes the group to persistent storage; returns false if that failed.
	 */
	boolean save(String group);
}
