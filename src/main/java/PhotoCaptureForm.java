/*
 * Shows a live camera preview inside a form and turns a snapshot into an upload. startCamera calls
 * NetworkInit.suspend, tries each capture device until one starts, and makes the form current.
 * Back runs stopCamera, which releases the player and calls resume. The snapshot command sets a
 * busy flag and creates a DeferredTask. submitPhoto returns to the canvas, shows a progress dialog
 * and starts SnapshotTask on a new thread. run uploads whatever snapshotData holds and then drops
 * it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class PhotoCaptureForm extends Form implements Runnable, CommandListener {
  private Command snapshotCommand;
  private Command backCommand;
  private Player player;
  private VideoControl videoControl;
  private byte[] snapshotData;
  /**
   * True from a snapshot command until clearCapturing, so repeated presses create only one
   * DeferredTask.
   */
  private boolean capturing = false;
  /**
   * Event started in startCamera and logged in stopCamera.
   */
  private TrackingKey lifecycleHandle;
  /**
   * Event started by submitPhoto; capture errors are logged against it.
   */
  private TrackingKey errorHandle;
  private final static String[] captureDevices = {"image", "devcam1", "devcam0", "video"};
  private static final Dispatcher tracker = AppCore.getInstance().network.getDispatcher();

  public PhotoCaptureForm() {
    super(AppCore.getInstance().getString(311));
    snapshotCommand = new Command(AppCore.getInstance().getString(27), Command.OK, 0);
    addCommand(snapshotCommand);
    backCommand = new Command(AppCore.getInstance().getString(7), Command.BACK, 0);
    addCommand(backCommand);
    setCommandListener(this);
  }

  public final void startCamera() {
    lifecycleHandle = tracker.startEvent(AppCore.PAGE_VISIT_STAT);
    try {
    NetworkInit.getInstance().suspend();
        deleteAll();
        for ( int i = 0; i < captureDevices.length; i++ ) {
        try {
          player = Manager.createPlayer("capture://" + captureDevices[i]);
          // A null player ends the search and leads to the no-device message below.
          if (player == null)
            break;
          try {
            // The player must be realized before its VideoControl can be asked for. If no
            // VideoControl is offered the player still starts, and captureSnapshot then returns
            // null.
            player.realize();
            player.prefetch();
            videoControl = (VideoControl)((Controllable) player).getControl("VideoControl");
            if (videoControl != null) {
              final Item vidItem = (Item)videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
              vidItem.setLayout(Item.LAYOUT_CENTER);
              videoControl.setDisplayFullScreen(true);
              append(vidItem);
            }
            player.start();
            break;
          } catch (final Throwable _t) {
            // Closes and clears the player so the next device is tried, and so the no-device check
            // below sees null.
            try {
              player.close();
            } catch (final Throwable t) {}
            player = null;
          }
        } catch (final Throwable _t) {
          // When createPlayer fails for this device name, the loop moves on to the next one.
          continue;
        }
      }
      // Reached with null when every device failed: the snapshot command is removed and an error
      // message replaces the preview.
      if (player == null) {
        removeCommand(snapshotCommand);
        tracker.logError(errorHandle, "photo-snapshot-init");
        deleteAll();
        final StringItem errorLabel = new StringItem(AppCore.getInstance().getString(0), AppCore.getInstance().getString(312));
        errorLabel.setLayout(Item.LAYOUT_VCENTER);
        append(errorLabel);
      }
    } catch(final Throwable _t) {
      tracker.logError(errorHandle, "photo-snapshot");
    }
    // Runs on success and failure alike, so the form becomes current with either the preview or
    // the error.
    Platform.getInstance().setCurrent(this);
  }

  private void stopCamera() {
    if ( player != null ) {
      // close and deallocate are guarded separately, so a failure in one still runs the other and
      // the player is still cleared.
      try {
        player.close();
      } catch ( final Throwable t ) {}
      try {
        player.deallocate();
      } catch ( final Throwable t ) {}
      player = null;
    }
    // Runs even when no player was open, so each startCamera is matched.
    NetworkInit.getInstance().resume();
    tracker.logEvent(lifecycleHandle, "photo-snapshot");
  }

  public final void commandAction(final Command cmd, final Displayable d) {
    if (cmd == snapshotCommand) {
      if (capturing) return;
      capturing = true;
      new DeferredTask(this, 6);
    } else if (cmd == backCommand) {
      stopCamera();
      Platform.restoreDisplay(AppCore.getInstance().midlet);
      Platform.getInstance().showCanvas();
      AppCore.getInstance().callback.repaint();
    }
  }

  public final void submitPhoto() {
    errorHandle = tracker.startEvent(AppCore.USER_ACTION_STAT);
    Platform.restoreDisplay(AppCore.getInstance().midlet);
    Platform.getInstance().showCanvas();
    final DialogScreen progress = ActionHandler.buildDialog(AppCore.getInstance().getString(314), new ActionItem[0]);
    ActionHandler.presentScreen(progress,false);
    new Thread(new SnapshotTask(this, progress)).start();
  }

  public final void run() {
    final ProgressDialog dialog = new ProgressDialog();
    Messenger.uploadPhoto(snapshotData, dialog);
    // Drops the form's reference to the image bytes once the upload call returns.
    snapshotData = null;
  }

  private byte[] captureSnapshot() {
    // Extra quality and size parameters are appended only when the Platform property contains the
    // substring checked below, ignoring case. An encoding of jpeg then becomes
    // encoding=jpeg&quality=100&width=320&height=240.
    String encoding = "encoding=".concat(ConfigValues.getImageEncoding());
    try {
      String platform = Platform.getInstance().getProperty("Platform", null);
      if (platform != null) {
        platform = platform.toLowerCase();
        if (platform.indexOf("nokia") != -1) {
          encoding += "&quality=100&width=320&height=240";
        }
      }
      byte[] imgData;
      if (videoControl == null)
	return null;

      // A SecurityException and other exceptions are logged under different names. Every failure
      // path returns null, so callers must handle a missing image.
      try {
        imgData = videoControl.getSnapshot(encoding);
      } catch ( SecurityException e ) {
        tracker.logError(errorHandle, "camera-snapshot.security-error");
        return null;
      } catch ( Exception e ) {
        tracker.logError(errorHandle, "camera-snapshot");
        return null;
      }
      return imgData;
    } catch (final Throwable ignored) {}
    return null;
 }

  /* The form's state and steps as SnapshotTask reaches them */

  static byte[] grabSnapshot(final PhotoCaptureForm form) {
    return form.captureSnapshot();
  }

  static void setSnapshotData(final PhotoCaptureForm form, final byte[] data) {
    form.snapshotData = data;
  }

  static byte[] getSnapshotData(final PhotoCaptureForm form) {
    return form.snapshotData;
  }

  static Dispatcher getTracker() {
    return tracker;
  }

  static TrackingKey getErrorHandle(final PhotoCaptureForm form) {
    return form.errorHandle;
  }

  static void clearCapturing(final PhotoCaptureForm form) {
    form.capturing = false;
  }

  static void closeCamera(final PhotoCaptureForm form) {
    form.stopCamera();
  }

}
