/**
 * Previews photo bytes as the icon of a label, under a title showing their formatted size, and
 * uploads them. The save command or key 8 starts a thread whose run calls Messenger.uploadPhoto
 * with the progress dialog. On success the screen goes back one level and reloads the ProfilePanel
 * found there. Close goes back and asks the capture form, when one was given, to restart the
 * camera, and detach drops the image and the bytes.
 */
public final class PhotoPreviewScreen extends BaseComponent implements Runnable, Cancellable {
   public PhotoPreviewScreen(byte[] photo, ProgressDialog progress) {
      this(photo, (PhotoCaptureForm)null, progress);
   }

   public PhotoPreviewScreen(byte[] photo, PhotoCaptureForm listener, ProgressDialog progress) {
      super("photo-preview", new Panel(new BorderLayout()), false);
      this.smileItem = new ScrollingLabel();
      this.layout = new Panel();
      this.photoData = photo;
      this.listener = listener;
      this.progress = progress;
      // Without a dialog from the caller a new ProgressDialog is made, so progress is never null.
      if(progress == null) {
         this.progress = new ProgressDialog();
      }

   }

   public final void onShow() {
      this.layout.setFocusable(true);
      this.layout.setScrollable(true);
      this.layout.setLayout(new BorderLayout());
      this.smileItem.setStyleName("SmileItem");
      this.smileItem.setFont(Strings.LABEL_FONT);
      this.smileItem.setFocusedFont(Strings.LABEL_FOCUS_FONT);
      this.smileItem.setColor(Strings.LABEL_COLOR);
      // photoData must be non-null here, because its length is read directly.
      this.smileItem.setIcon(Image2.createImage(this.photoData, 0, this.photoData.length));
      this.layout.add("Center", this.smileItem);
      this.container.add("Center", this.layout);
      byte[] data = this.photoData;

      try {
         this.photoData = data;
         if(data != null) {
            this.smileItem.setIcon(Image2.createImage(data, 0, data.length));
         }
      } catch (Throwable e) {
         // an undecodable image leaves the preview as it is
      }

   }

   public final Component getChildLayer() {
      return this.layout;
   }

   public final void attach() {
      super.attach();
      // Title 413 is formatted with the photo's size, so this also needs photoData.
      this.sizeItem = ActionHandler.buildPageTitle(413, new String[]{ConfigValues.formatSize(this.photoData.length)});
      this.container.add("North", this.sizeItem);
   }

   public final ActionItem[] getCommands() {
      // New buttons are made on each call; onCommand compares by identity against the latest ones.
      this.saveButton = new ActionItem(4, 0, 1, this, (byte)0);
      this.closeButton = new ActionItem(7, 1, this);
      return new ActionItem[]{this.saveButton, this.closeButton};
   }

   public final void onCommand(SelectionItem src, ActionItem button) {
      if(button == this.saveButton) {
         new Thread(this).start();
      }

      if(button == this.closeButton) {
         AppCore.getInstance().callback.goBack(1);
         if(this.listener != null) {
            this.listener.startCamera();
         }
      }

   }

   /**
    * synchronized, so a save from the button and one from key 8 run one after the other. A dialog
    * closed by an earlier upload is replaced with a new one.
    */
   public final synchronized void run() {
      if(this.progress.isClosed()) {
         this.progress = new ProgressDialog();
      }

      if(Messenger.uploadPhoto(this.photoData, this.progress)) {
         // A failed upload leaves this screen shown.
         AppCore.getInstance().callback.goBack(1);
         // The own-profile panel below shows the new photo.
         BaseComponent below = AppCore.getInstance().callback.getCurrentScreen();
         if(below instanceof ProfilePanel) {
            ((ProfilePanel)below).reloadContent();
         }
      }

   }

   public final boolean canEnter(int key) {
      // Key 8 starts the upload and is consumed; other keys go to the base class.
      if(key == 8) {
         new Thread(this).start();
         return true;
      } else {
         return super.canEnter(key);
      }
   }

   public final void detach() {
      this.smileItem.setIcon((Image2)null);
      this.photoData = null;
      super.detach();
   }

   private byte[] photoData;
   private final ScrollingLabel smileItem;
   private final Panel layout;
   private final PhotoCaptureForm listener;
   private ScrollingLabel sizeItem;
   private ProgressDialog progress;
   private ActionItem saveButton;
   private ActionItem closeButton;
}
