/**
 * Chat list title that displays a numbered position indicator.
 */
public class NumberedTitle extends ChatListItem {
	public final String prefix;
	private StyledText[] items;
	private int count;

	/**
	 * With noPrefix, countValue becomes the shown count and prefix stays null. Otherwise prefix is
	 * countValue plus a dot, or string 106 for zero, and refreshRows takes the count from
	 * channel.getScore().
	 */
	public NumberedTitle(Profile item, boolean noPrefix, int countValue) {
		super(item);
		if (noPrefix) {
			prefix = null;
			count = countValue;
		} else if (countValue != 0) {
			prefix = String.valueOf(countValue).concat(".");
		} else {
			prefix = AppCore.getInstance().getString(106);
		}
		refreshRows();
	}

	public final StyledText[] getItems() {
		return items;
	}

	public final void refreshRows() {
		if (prefix != null) {
			count = channel.getScore();
		}
		items = new StyledText[]{new StyledText(new Object[]{AppCore.getInstance().getFormattedString(246, new String[]{String.valueOf(count)})})};
	}
}
