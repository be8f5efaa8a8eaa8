import java.util.Vector;

/**
 * Recently used ids, most recent first, kept in the Preferences group "recent." under the list's
 * name as space-separated decimal ids.
 */
public final class RecentList {
	private static final String GROUP = "recent.";

	private final String name;

	private Vector values;

	public RecentList(final String name) {
		this.name = name;
	}

	/**
	 * Moves the id to the front; an id already in the list is not repeated.
	 */
	public final synchronized void add(final Long id) {
		final Vector list = getValues();
		list.removeElement(id);
		list.insertElementAt(id, 0);
	}

	/**
	 * The ids, most recent first; read from storage on first use.
	 */
	public final synchronized Vector getValues() {
		if (values == null) {
			values = new Vector();
			final String stored = Preferences.getInstance().get(GROUP, name);
			if (!TextUtils.isBlank(stored)) {
				final String[] ids = TextUtils.splitString(stored, " ");
				for (int i = 0; i < ids.length; i++) {
					try {
						values.addElement(new Long(Long.parseLong(ids[i])));
					} catch (NumberFormatException e) {
						// a damaged entry is dropped
					}
				}
			}
		}
		return values;
	}

	/**
	 * Keeps the first max ids and writes them.
	 */
	public final synchronized void save(final int max) {
		final Vector list = getValues();
		if (list.size() > max) {
			list.setSize(Math.max(max, 0));
		}
		final StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				buffer.append(' ');
			}
			buffer.append(list.elementAt(i));
		}
		Preferences.getInstance().put(GROUP, name, buffer.toString());
		Preferences.getInstance().save(GROUP);
	}
}
