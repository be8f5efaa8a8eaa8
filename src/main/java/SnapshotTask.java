/**
 * Delayed postprocessing of the camera output.
 */
final class SnapshotTask
implements Runnable {

	// === Variables ============================================================

	private final PhotoCaptureForm owner;

	private final DialogScreen progress;

	// === Lifecycle ============================================================

	SnapshotTask( PhotoCaptureForm owner, DialogScreen progress ) {
		this.owner = owner;
		this.progress = progress;
	}

	// === Photo processing -----------------------------------

	/**
	 * Grabs the image and, depending on its size, shows the preview screen, starts the
	 * next step or reports that the image is too large.
	 */
	public final void run() {
		PhotoCaptureForm.setSnapshotData( owner, PhotoCaptureForm.grabSnapshot( owner ) );
		// A null snapshot ends the task early: capturing is cleared, the camera is closed and the
		// screen goes back.
		if ( PhotoCaptureForm.getSnapshotData(owner) == null ) {
			PhotoCaptureForm.getTracker().trackError( PhotoCaptureForm.getErrorHandle(owner),
					"camera-snapshot-empty" );
			PhotoCaptureForm.clearCapturing(owner);
			PhotoCaptureForm.closeCamera(owner);
			AppCore.getInstance().callback.goBack(0);
			ActionHandler.showMessage( AppCore.getInstance().getString( 472 ) );
			progress.close();
			return;
		}
		try {
			// Forces a collection before the size check and the branch that follows.
			System.gc();
			// The snapshot size decides the branch: 1 shows the preview, 2 starts the upload, any
			// other value reports the size limit.
			switch ( PhoneValidator.previewMode( PhotoCaptureForm.getSnapshotData(
					owner ).length ) ) {
				case 1: {
					AppCore.getInstance().callback.showScreen( new PhotoPreviewScreen( PhotoCaptureForm
							.getSnapshotData(owner), owner, null ), false );
					PhotoCaptureForm.getTracker().trackEvent( PhotoCaptureForm.getErrorHandle(
							owner ), "photo-snapshot.preview" );
					break;
				}
				case 2: {
					Platform.flushDisplay( AppCore.getInstance().midlet );
					// Uploads the snapshot at once on a new thread (PhotoCaptureForm.run).
					new Thread( owner ).start();
					PhotoCaptureForm.getTracker().trackEvent( PhotoCaptureForm.getErrorHandle(
							owner ), "photo-snapshot.upload" );
					break;
				}
				default: {
					ActionHandler.showMessage( AppCore.getInstance().getString( 418 ) );
					PhotoCaptureForm.getTracker().trackEvent( PhotoCaptureForm.getErrorHandle(
							owner ), "photo-snapshot.size-limit" );
				}
			}
		}
		finally {
			// Capturing is cleared even if a branch throws; the camera is then left open, because
			// the lines after the block are skipped.
			PhotoCaptureForm.clearCapturing(owner);
		}
		PhotoCaptureForm.closeCamera(owner);
		progress.close();

	}

}
