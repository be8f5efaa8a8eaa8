/**
 * List entry that keeps a Long key and its text, broken into tokens and wrapped in one StyledText.
 * Two entries are equal when they have the same class and equal keys, and the hash follows the
 * key. getStyleTable supplies four action lists.
 */
public class LongKeyedEntry extends ChatListItem {
	public final Long key;

	private final StyledText[] entries;

	public LongKeyedEntry(Long key, Profile owner, String text) {
		super(owner);
		this.key = key;
		// Built once in the constructor; getItems returns this same array on every call.
		this.entries = new StyledText[] {
			new StyledText(ConfigValues.toArray(WrappedText.tokenize(text, (byte) 1))),
		};
	}

	public final StyledText[] getItems() {
		return entries;
	}

	public boolean equals(Object o) {
		if (o == null) return false;
		if (this == o) return true;
		if (o.getClass() != getClass()) return false;
		// Owner and text are not compared, so entries with equal keys match even when their
		// content differs.
		return this.key.equals(((LongKeyedEntry) o).key);
	}

	// Equal entries share a key, so they hash alike.
	public int hashCode() {
		return key == null ? 0 : key.hashCode();
	}

	/**
	 * Only the first two lists offer a complaint, and they differ only in the friend action; the
	 * last list holds just the own-profile view.
	 */
	public static StickerInfo[][] getStyleTable() {
		return new StickerInfo[][] {
			new StickerInfo[] {
				ActionMenu.MAKE_PRESENT,
				ActionMenu.MESSAGE_COMPLAIN,
				ActionMenu.MESSAGE,
				ActionMenu.PROFILE,
				ActionMenu.CHAT,
				ActionMenu.FRIENDSHIP_REQUEST,
				ActionMenu.VOTE_FOR,
				ActionMenu.VOTE_AGAINST,
			},
			new StickerInfo[] {
				ActionMenu.MAKE_PRESENT,
				ActionMenu.MESSAGE_COMPLAIN,
				ActionMenu.MESSAGE,
				ActionMenu.PROFILE,
				ActionMenu.CHAT,
				ActionMenu.REMOVE_FRIEND,
				ActionMenu.VOTE_FOR,
				ActionMenu.VOTE_AGAINST,
			},
			new StickerInfo[] {
				ActionMenu.MAKE_PRESENT,
				ActionMenu.MESSAGE,
				ActionMenu.PROFILE,
				ActionMenu.CHAT,
				ActionMenu.VOTE_FOR,
				ActionMenu.VOTE_AGAINST,
			},
			new StickerInfo[] {
				ActionMenu.VIEW_OWN_PROFILE,
			},
		};
	}
}
