/*
 * Builds a message row whose mode is 3 when the key is 0 and 4 otherwise. The constructor joins a
 * localized line, a newline and the formatted date into one StyledText. The mode then picks the
 * row type and row style. The singleLine setting changes both the text and the priority.
 * getStyleTable gives four action lists, and the order of the last one depends on the platform.
 */
import java.util.Vector;

public class FriendshipLayout extends MessageItem {
	/**
	 * Read once when the class loads, with a default of "true"; any configured value other than
	 * exactly "true" turns it off.
	 */
	private static final boolean singleLine = "true".equals(ConfigValues.getString("friendship.single-line", "true"));

	public FriendshipLayout(Profile owner, long date, int key) {
		super(owner, date);
		// Key 0 gives mode 3, and any other key gives mode 4, which falls into the default branch
		// of every check below.
		this.mode = (byte) (key == 0 ? 3 : 4);

		AppCore core = AppCore.getInstance();
		Vector message;
		switch (this.mode) {
			case 3: {
				if (singleLine) {
					message = WrappedText.tokenize(core.getString(512), (byte) 2);
				} else {
					message = WrappedText.tokenize(core.getFormattedString(387, new String[] {
						DeviceRegistry.getInstance().getCurrentChat().getName(),
					}), (byte) 1);
				}
				break;
			}
			default: {
				message = WrappedText.tokenize(core.getString(388), (byte) 0);
				break;
			}
		}
		// The newline keeps the date tokens apart from the message tokens inside the single
		// StyledText.
		message.addElement("\n");
		ConfigValues.appendAll(message,
		               WrappedText.tokenize(TextUtils.formatDate(date), (byte) 0));
		this.items = new StyledText[] {
			new StyledText(ConfigValues.toArray(message)),
		};
	}

	public final int getWeight() {
		return 1;
	}

	public final int getPriority() {
		// In single-line mode the priority is fixed at 1 for both modes.
		if (singleLine) return 1;
		return super.getPriority();
	}

	public final byte getRowType() {
		// Only mode 3 overrides the row type; mode 4 uses the superclass value.
		if (this.mode == 3) return 3;
		return super.getRowType();
	}

	/**
	 * The type argument is ignored, so the style depends on the mode alone.
	 */
	public final StickerInfo getRowStyle(byte type) {
		switch (this.mode) {
			case 3:
				return ActionMenu.FRIENDSHIP_ACCEPT;
			default:
				return ActionMenu.MESSAGE;
		}
	}

	/**
	 * A new table is built on each call. The fourth list lists the same actions on every platform,
	 * but on Symbian accept comes first, while elsewhere reject comes first and accept comes
	 * third.
	 */
	public static StickerInfo[][] getStyleTable() {
		boolean sym = Platform.getInstance().isSymbian();

		return new StickerInfo[][] {
			new StickerInfo[] {
				ActionMenu.MAKE_PRESENT,
				ActionMenu.MESSAGE,
				ActionMenu.PROFILE,
				ActionMenu.CHAT,
				ActionMenu.FRIENDSHIP_REQUEST,
				ActionMenu.IGNORE,
				ActionMenu.VOTE_FOR,
				ActionMenu.VOTE_AGAINST,
			},
			new StickerInfo[] {
				ActionMenu.MAKE_PRESENT,
				ActionMenu.MESSAGE,
				ActionMenu.PROFILE,
				ActionMenu.CHAT,
				ActionMenu.REMOVE_FRIEND,
				ActionMenu.IGNORE,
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
			sym ? new StickerInfo[] {
				ActionMenu.FRIENDSHIP_ACCEPT,
				ActionMenu.PROFILE,
				ActionMenu.MESSAGE,
				ActionMenu.CHAT,
				ActionMenu.FRIENDSHIP_REJECT,
				ActionMenu.IGNORE,
			} : new StickerInfo[] {
				ActionMenu.FRIENDSHIP_REJECT,
				ActionMenu.PROFILE,
				ActionMenu.FRIENDSHIP_ACCEPT,
				ActionMenu.MESSAGE,
				ActionMenu.CHAT,
				ActionMenu.IGNORE,
			},
		};
	}

	public final byte mode;
}
