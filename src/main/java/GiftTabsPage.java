/**
 * A chat list row with no body text, zero priority and the PROFILE style at every level. Its
 * static getStyleTable builds three action lists whose order depends on whether the current
 * platform is compact.
 */
class GiftTabsPage extends ChatListItem {
   /**
    * Returns null rather than an empty array: the row has no text items.
    */
   public final StyledText[] getItems() {
      return null;
   }

   /** No body rows: the row is as tall as its header and picture. */
   public final int getPriority() {
      return 0;
   }

   /**
    * The level argument is ignored, so every level maps to PROFILE.
    */
   public final StickerInfo getRowStyle(byte level) {
      return ActionMenu.PROFILE;
   }

   public GiftTabsPage(Profile channel) {
      super(channel);
   }

   /**
    * Builds new arrays on each call. The first list offers a friendship request, the second offers
    * removing a friend, and the third has neither and no IGNORE. Compact platforms put PROFILE
    * first; others put MAKE_PRESENT first and the two votes last.
    */
   public static StickerInfo[][] getStyleTable() {
      boolean compact = Platform.current().isCompact();
      StickerInfo[] tableA = compact?new StickerInfo[]{ActionMenu.PROFILE, ActionMenu.FRIENDSHIP_REQUEST, ActionMenu.MAKE_PRESENT, ActionMenu.VOTE_FOR, ActionMenu.VOTE_AGAINST, ActionMenu.HIDE_HISTORY, ActionMenu.CLEAN_HISTORY, ActionMenu.IGNORE}:new StickerInfo[]{ActionMenu.MAKE_PRESENT, ActionMenu.PROFILE, ActionMenu.FRIENDSHIP_REQUEST, ActionMenu.HIDE_HISTORY, ActionMenu.CLEAN_HISTORY, ActionMenu.IGNORE, ActionMenu.VOTE_FOR, ActionMenu.VOTE_AGAINST};
      StickerInfo[] tableB = compact?new StickerInfo[]{ActionMenu.PROFILE, ActionMenu.MAKE_PRESENT, ActionMenu.VOTE_FOR, ActionMenu.VOTE_AGAINST, ActionMenu.REMOVE_FRIEND, ActionMenu.HIDE_HISTORY, ActionMenu.CLEAN_HISTORY, ActionMenu.IGNORE}:new StickerInfo[]{ActionMenu.MAKE_PRESENT, ActionMenu.PROFILE, ActionMenu.REMOVE_FRIEND, ActionMenu.HIDE_HISTORY, ActionMenu.CLEAN_HISTORY, ActionMenu.IGNORE, ActionMenu.VOTE_FOR, ActionMenu.VOTE_AGAINST};
      StickerInfo[] tableC = compact?new StickerInfo[]{ActionMenu.PROFILE, ActionMenu.MAKE_PRESENT, ActionMenu.VOTE_FOR, ActionMenu.VOTE_AGAINST, ActionMenu.HIDE_HISTORY, ActionMenu.CLEAN_HISTORY}:new StickerInfo[]{ActionMenu.MAKE_PRESENT, ActionMenu.PROFILE, ActionMenu.HIDE_HISTORY, ActionMenu.CLEAN_HISTORY, ActionMenu.VOTE_FOR, ActionMenu.VOTE_AGAINST};
      // Index 0 holds the friendship-request list, 1 the remove-friend list and 2 the shortest
      // list.
      return new StickerInfo[][]{tableA, tableB, tableC};
   }
}
