import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Bounded key-value cache that evicts by priority and last use, moving evicted entries into an
 * overflow table through Platform store and restore. Each entry is an array of last-use time,
 * value and priority; get refreshes the time and brings entries back from overflow.
 */
public final class TimedCache {

	private final Hashtable entries;

	private final int capacity;

	private final Hashtable overflow;

	public static final Integer ZERO = new Integer(0);
	private static Integer MAX_PRIORITY = new Integer(Integer.MAX_VALUE);

	public TimedCache(int capacity) {
		entries = new Hashtable();
		this.capacity = capacity;

		overflow = new Hashtable();
	}

	public final void put(Object key, Object value) {
		putWithPriority(key, value, ZERO);
	}

	public final void putWithPriority(Object key, Object value,
			Integer priority) {

		// The victim is the entry with the lowest priority, and among equal priorities the one
		// used longest ago; with A at priority 0 used at time 5 and B at priority 1 used at time
		// 1, A is evicted.
		if (capacity <= entries.size()) {
			// Evict the least recently used entry with the lowest priority
			// into the overflow table.
			Enumeration kenum = entries.keys();

			long oldestTime = System.currentTimeMillis();
			int lowestPriority = MAX_PRIORITY;

			Object victimKey = null;
			Object[] victim = null;
			while (kenum.hasMoreElements()) {
				Object k = kenum.nextElement();
				Object[] index = (Object[]) entries.get(k);
				long lastUsed = ((Long) index[0]).longValue();
				int entryPriority = ((Integer) index[2]).intValue();
				if (entryPriority < lowestPriority
						|| (entryPriority == lowestPriority && lastUsed <= oldestTime)) {
					oldestTime = lastUsed;
					lowestPriority = entryPriority;
					victimKey = k;
					victim = index;
				}
			}
			// The overflow copy keeps value and priority but not the use time.
			if (overflow != null)
				overflow.put(victimKey, Platform.getInstance().store(
						new Object[] { victim[1], victim[2] }));

			entries.remove(victimKey);
		}
		entries.put(key, new Object[] { new Long(System.currentTimeMillis()),
				value, priority });
	}

	public final Object get(Object key) {
		Object[] index = (Object[]) entries.get(key);
		if (index != null) {
			// A hit counts as a use, which pushes the entry back in the eviction order among equal
			// priorities.
			index[0] = new Long(System.currentTimeMillis());

			return index[1];
		}

		Object saved;
		if (overflow != null && (saved = overflow.get(key)) != null) {
			Object raw = Platform.getInstance().restore(saved);
			if (raw != null) {
				Object[] fed = (Object[]) raw;
				// Reinsertion uses the saved priority and can itself evict another entry when the
				// cache is full.
				putWithPriority(key, fed[0], (Integer) fed[1]);
				return fed[0];
			}
		}

		return null;
	}

}
