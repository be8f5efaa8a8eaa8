/**
 * Key of one statistics entry. Its name, sent to the server, is the group name and the event
 * joined by a slash; two keys are equal when their names are.
 */
final class StatKey {
	public final String name;

	StatKey(String group, String event) {
		this.name = new StringBuffer().append(group).append('/').append(event).toString();
	}

	public final boolean equals(Object other) {
		return other instanceof StatKey && this.name.equals(((StatKey) other).name);
	}

	public final int hashCode() {
		return this.name.hashCode();
	}
}
