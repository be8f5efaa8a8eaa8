/**
 * The session profile the server pushes (command-channel notice 2): named string values such as
 * timeouts, dump switches and statistics groups, and the version of that set. Everything is kept
 * in the session storage, so the values of the last session apply from the start of the next run.
 */
final class SessionSettings implements Resolver {
	/** Storage group of the pushed values. */
	private static final String GROUP = "session.";
	/** Storage group and key of the version. */
	private static final String VERSION_GROUP = "system.";
	private static final String VERSION_KEY = "session-version";

	private final SessionStorage storage;

	SessionSettings(SessionStorage storage) {
		this.storage = storage;
	}

	/**
	 * The stored value, or null if the server never sent one.
	 */
	public final String getValue(String key) {
		return this.storage.get(GROUP, key);
	}

	public final void put(String key, String value) {
		this.storage.put(GROUP, key, value);
		this.storage.save(GROUP);
	}

	public final void setVersion(int version) {
		this.storage.put(VERSION_GROUP, VERSION_KEY, String.valueOf(version));
		this.storage.save(VERSION_GROUP);
	}

	/**
	 * The version of the stored values (0 if none), sent in the primary pipe's hello so the server
	 * can tell whether the client needs them again.
	 */
	public final int getVersion() {
		try {
			return Integer.parseInt(this.storage.get(VERSION_GROUP, VERSION_KEY));
		} catch (Throwable e) {
			return 0;
		}
	}
}
