/**
 * A header-less "friends" chat list. On show it loads ToggleItem styling into its scroll bar, and
 * it routes item selections to the shared "friends" panel action.
 */
abstract class FriendsScreen extends ChatListScreen {
	FriendsScreen() {
		super("friends", true);
	}
	
	public final void onShow() {
		super.onShow();
		scrollBar.load(ToggleItem.class, ToggleItem.getStyleTable());
	}
	
	protected final boolean isHeaderHidden() {
		return true;
	}
	
	protected final boolean onItemSelected(final Message message, final boolean onIcon) {
		return ChatListScreen.dispatchPanelAction("friends", (ChatListItem)message, onIcon, false);
	}
}
