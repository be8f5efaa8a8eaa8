/**
 * Orders items for ConfigValues.sort and for sorted inserts: compare(a, b) &lt; 0 puts a before b.
 * Modes: 0 and 1 regions (PhoneField) by their tag, the rank the region data carries ("9" for the
 * home region before "a" for the rest; no tag last); 2 messages (MessageItem) by time, so a list
 * kept with "insert before the first entry e with compare(item, e) &gt;= 0" runs oldest first;
 * 5 smiley use counts (int[]{index, count}), highest count first. Equal items compare as 0, so
 * ConfigValues.sort keeps their order.
 */
public final class RatingComparator {
	private final byte mode;

	public RatingComparator(final byte mode) {
		this.mode = mode;
	}

	public final int compare(final Object a, final Object b) {
		switch (mode) {
			case 0:
			case 1:
				return rank((PhoneField) a).compareTo(rank((PhoneField) b));
			case 2: {
				final long first = ((MessageItem) a).timestamp;
				final long second = ((MessageItem) b).timestamp;
				return first == second ? 0 : (second > first ? 1 : -1);
			}
			case 5:
				return ((int[]) b)[1] - ((int[]) a)[1];
			default:
				return 0;
		}
	}

	/**
	 * A region without a tag ranks after every tagged one.
	 */
	private static String rank(final PhoneField region) {
		final String tag = region.getTag();
		return TextUtils.isBlank(tag) ? "\uffff" : tag;
	}
}
