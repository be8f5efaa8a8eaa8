/*
 * Shows presents in one of two modes. Built with only a profile, it pages the profile's received
 * presents from the server into an icon grid. Built with a category, it lists that category's
 * items and lets the user pick one to send. Picking opens a text editor; onSubmit or the SMS
 * checkout command then calls Messenger.sendPresent with the chosen id and text and goes back two
 * screens. Data changes 17 and 23 refresh the profile and redraw the rows for one present.
 */
import java.util.Vector;

public final class PresentsScreen extends PagedList implements Callback, KeyHandler, Cancellable, Cancellable2 {
   public PresentsScreen(Profile profile) {
      super("presents");
      this.present = profile;
      this.gift = null;
      // List mode: count is the profile's present count, and autoLoad is switched off.
      this.autoLoad = false;
      this.count = profile.getPresentCount();
   }

   public final void handleAction(SelectionItem si) {
      super.handleAction(si);
      int row = si.getRow();
      int col = si.getColumn();
      // Maps the selected grid cell to a model item; showPresentDialog ignores it in list mode.
      if(this.listView.hasItemAt(row, col)) {
         Component item = this.listView.getItemAtPoint(row, col);
         int photoIndex;
         if((photoIndex = this.listView.indexOf(item)) >= 0) {
            this.showPresentDialog(this.listView.getModel().getItem(photoIndex));
         }
      }

   }

   public PresentsScreen(Profile profile, ByteUtils category) {
      super("gift-choose");
      this.present = profile;
      this.gift = category;
      // Category mode turns paging off; its items come from the category.
      this.enabled = false;
      this.count = category.items.size();
   }

   public final void attach() {
      super.attach();
      DeviceRegistry.getInstance().setState((byte)0);
   }

   public final Component getChildLayer() {
      return this.listView.getContent();
   }

   public final void onShow() {
      super.onShow();
      if(this.gift != null) {
         Vector items = this.gift.items;
         if(items != null) {
            if(!items.isEmpty()) {
               // Category items are inserted in order. An empty list shows the loading panel, and
               // a null list leaves the grid empty.
               for(int child = 0; child < items.size(); ++child) {
                  this.selectionModel.insert(child, items.elementAt(child));
               }
            } else {
               this.showLoadingPanel();
            }
         }
      }

      // A 1x1 fixed-size grid layout is set on every show.
      GridLayout layout = new GridLayout(1, 1);
      layout.enableFixedSize();
      this.listView.setLayout(layout);
   }

   public final ActionItem[] getCommands() {
      ActionItem command = null;
      // Compact platforms always get the inherited commands. Otherwise list mode adds firstButton
      // only when there are no presents, and category mode adds giftButton; each is paired with
      // back.
      if(!Platform.current().isCompact()) {
         if(this.gift == null) {
            if(this.count == 0) {
               command = this.firstButton = new ActionItem(24, 0, 1, this, (byte)0);
            }
         } else {
            command = this.giftButton = new ActionItem(24, 0, 1, this, (byte)0);
         }
      }

      return command == null?super.getCommands():new ActionItem[]{command, ActionFactory.createBack()};
   }

   public final boolean canEnter(int key) {
      // Key 8 is always consumed, but only category mode acts on it.
      if(key == 8) {
         if(this.gift != null) {
            this.showPresent();
         }

         return true;
      } else {
         return super.canEnter(key);
      }
   }

   private void showPresent() {
      this.showPresentDialog(this.listView.getSelectedItem());
   }

   private void showPresentDialog(Object item) {
      if(this.gift == null) {
         return;
      }

      // The item must be an ActionTarget; its key is kept as presentId for onSubmit and the SMS
      // command.
      Long accepted = ((ActionTarget)item).key;
      this.presentId = accepted;
      // The editor is titled by string 368, has accept label 14 and limits the text to 140
      // characters.
      TextEditorBox editor = new TextEditorBox(AppCore.getInstance().getString(368), null, 140);
      editor.setAcceptLabel(AppCore.getInstance().getString(14));
      editor.setCallback(this);
      editor.enableSmiles();
      new DeferredTask(editor);
   }

   /**
    * Sends directly when the balance covers the price. Otherwise it offers checkout by SMS, and
    * the text is saved for `onCommand`. With no "c" offer it shows the about screen.
    */
   public final void onSubmit(TextEditorBox dialog, String value) {
      DeviceRegistry.getInstance();
      CoinOffer offer;
      if((offer = DeviceRegistry.getFileData("c")) == null) {
         ActionHandler.showAbout();
      } else {
         // The text is kept before branching so the SMS command can send it later.
         this.smsText = value;
         ChatChannel track = DeviceRegistry.getInstance().getCurrentChat();
         // Equal balance and price pay from the balance, since 25 - 25 = 0 passes. sendPresent
         // makes the same check, so it deducts the price rather than sending an SMS.
         if(track.getUnreadCount() - offer.price >= 0) {
            Messenger.sendPresent(this.present, this.presentId, value);
            navigateHome();
         } else {
            if(AppCore.isDemoVersion()) {
               ActionHandler.showUpdatePrompt(480);
               return;
            }

            // smsButton is kept so onCommand can tell it apart. Checkout text 427 lists the
            // offer's title, name, description and price.
            ActionItem[] buttons = new ActionItem[]{this.smsButton = new ActionItem(5, 0, 1, this, (byte)0), new ActionItem(6, 1)};
            ActionHandler.showCheckOutMenu(AppCore.getInstance().getFormattedString(427, new String[]{offer.title, offer.name, offer.description, String.valueOf(offer.price)}), this.present, buttons);
         }
      }

   }

   protected final int[] createChannels() {
      // These are the same two change types that onDataChanged handles.
      return new int[]{17, 23};
   }

   public final void onIndexedChange(int index, int offset, int size, Object entry) {
   }

   public final void onDataChanged(int type, Object value) {
      switch(type) {
      case 17:
         Profile update = (Profile)value;
         // Only the shown profile is replaced, which keeps count in step with its present count.
         if(this.present.equals(update)) {
            this.present = update;
            this.count = this.present.getPresentCount();
         }
         break;
      case 23:
         Long presentId = (Long)value;
         int count = this.getLoadedCount();

         // Every loaded row with that present id is refreshed, not only the first.
         for(int i = 0; i < count; ++i) {
            ActionTarget holder = (ActionTarget)this.selectionModel.getItem(i);
            if(holder != null && holder.key.equals(presentId)) {
               this.selectionModel.notifyUpdate(i, holder);
            }
         }
      }

   }

   protected final int getChunkSize() {
      // Each page is three times the inherited chunk size.
      return super.getChunkSize() * 3;
   }

   protected final KeyHandler createHandle() {
      return this;
   }

   protected final int getFocusIndex() {
      if(this.present == null) {
         return -1;
      } else if(this.gift == null) {
         // Returns 398 with presents, 399 without and 381 in category mode; getOptions has the
         // same three cases.
         return this.present.getPresentCount() > 0?398:399;
      } else {
         return 381;
      }
   }

   protected final String[] getOptions() {
      if(this.present == null) {
         return null;
      } else if(this.gift == null) {
         // List mode gives the name, plus the present count only when it is above zero.
         return this.present.getPresentCount() > 0?new String[]{this.present.getName(), String.valueOf(this.present.getPresentCount())}:new String[]{this.present.getName()};
      } else {
         DeviceRegistry.getInstance();
         CoinOffer offer;
         // Category mode gives the name and the offer price formatted by formatMonths, or an empty
         // string when there is no "c" offer.
         String price = (offer = DeviceRegistry.getFileData("c")) != null?TextUtils.formatMonths(offer.price):"";
         return new String[]{this.present.getName(), price};
      }
   }

   protected final ViewFactory createCursor() {
      return new IconPanel();
   }

   protected final void loadChunk() {
      // Only list mode loads from the server.
      if(this.gift == null) {
         super.loadChunk();
      }

   }

   public final void prefetchIfNeeded() {
      if(this.gift == null && this.enabled && !this.pending) {
         int count;
         // load more once the last row has scrolled into view
         if((count = this.listView.getComponentCount()) > 0 && this.listView.getComponent(count - 1).getBottom() <= this.listView.getScrollY() + this.listView.getViewportHeight()) {
            // pending is set before loading, so further scroll events skip this until it is
            // cleared.
            this.pending = true;
            this.loadingForward = true;
            this.loadChunk();
         }
      }
   }

   protected final boolean canPrefetch(boolean forward) {
      Platform device = Platform.current();
      // threshold is the number of rows per screen. With screen height 320 and row height 40 it is
      // 8: forward prefetch applies once the selection is within the last 8 items, backward
      // prefetch while it is among the first 8.
      int threshold = device.getScreenHeight() / rowHeight;
      return forward?this.selectionModel.getSelectedIndex() >= this.selectionModel.getCount() - threshold:this.selectionModel.getSelectedIndex() < threshold;
   }

   protected final Object[] getPageArgs() {
      // Gives [[chunkSize, offset], profile id] through Messenger.pack.
      return Messenger.pack(this.chunkSize, this.currentOffset(), this.present.id);
   }

   protected final void applyArgs(Object[] args) {
      // args[1] is the total, and more remains while targetCount + 1 < total. For example,
      // targetCount 44 and total 45 give 45 < 45, which is false. The first flag is passed as
      // null.
      int total = (int)((Long)args[1]).longValue();
      super.applyArgs(new Object[]{new Boolean[]{null, new Boolean(this.targetCount + 1 < total)}, args[2]});
   }

   /**
    * A no-op, as is clearLoading.
    */
   public final void reset() {
   }

   public final void clearLoading(long key) {
   }

   protected final Object toItem(ItemList list) {
      return GraphicsContext.readActionTarget(list);
   }

   protected final int pageSize() {
      // Returns 41 in category mode and 45 in list mode.
      return this.gift != null?41:45;
   }

   protected final Component createEmptyItem() {
      AppCore app = AppCore.getInstance();
      WrappedText text = new WrappedText();
      text.setFont(Strings.HINT_FONT);
      Style style = new Style(Strings.HINT_FONT);
      style.setFgColor(46336);
      // The profile's name in the hint font and colour, followed by string 269 in style 1.
      text.appendStyled(this.present.getName() + " ", style);
      text.appendStyled(app.getString(269), (byte)1);
      return text;
   }

   public final boolean isSelectable() {
      if(this.gift != null) {
         return true;
      } else {
         // List mode is selectable only when the present count is at most twice chunkSize, for
         // example at most 90 when chunkSize is 45.
         return this.present.getPresentCount() <= this.chunkSize << 1;
      }
   }

   public final void onCommand(SelectionItem src, ActionItem button) {
      // The first button opens gift categories with a new uploadButton (label 7), which refreshes
      // the overlays when chosen.
      if(button == this.firstButton) {
         this.uploadButton = new ActionItem(7, 1, this);
         ActionMenu.openGiftCategories(this.present, this.uploadButton);
      }

      if(button == this.uploadButton) {
         ScreenNavigator.refreshOverlays();
      }

      if(button == this.giftButton) {
         this.showPresent();
      }

      // sendPresent checks the balance again; while it is still short, it starts the SMS and sends
      // the request with the SMS timestamp.
      if(button == this.smsButton) {
         Messenger.sendPresent(this.present, this.presentId, this.smsText);
         navigateHome();
      }

   }

   private static void navigateHome() {
      // Goes back two screens.
      AppCore.getInstance().callback.goBack(2);
   }

   /**
    * Computed once when the class loads, from the first sprite size and the platform.
    */
   private static final int rowHeight;
   private int count;
   private Profile present;
   private final ByteUtils gift;
   private ActionItem uploadButton;
   private ActionItem firstButton;
   private ActionItem giftButton;
   private ActionItem smsButton;
   private Long presentId;
   private String smsText;

   static int getRowHeight() {
      return rowHeight;
   }

   static {
      // row height: sprite size plus spacing above and below
      int baseSize = DeviceRegistry.spriteSizes[0].getHeight();
      Platform device = Platform.current();
      byte spacing;
      switch(device.getPlatformId()) {
      case 30:
         spacing = 5;
         break;
      default:
         spacing = 4;
      }

      // Spacing is added on both sides: a sprite 32 high gives 32 + 8 = 40, or 42 on platform 30.
      rowHeight = baseSize + (spacing << 1);
   }
}
