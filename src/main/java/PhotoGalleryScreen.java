import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * The photo gallery: walks the phone's file system through FileBrowser, which lists folders first
 * and keeps only pictures. Choosing a folder opens it and Back goes up again. Choosing a picture
 * sends it as the user's photo: its size decides, as for a camera snapshot, whether it is shown
 * in PhotoPreviewScreen first (1), uploaded at once (2) or refused as too large (418).
 */
public final class PhotoGalleryScreen extends ListScreen2 implements Runnable, Cancellable {

	private final FileBrowser browser;

	private ActionItem selectCommand;
	private ActionItem backCommand;

	// The picture chosen last, as a file:/// URL
	private String pictureUrl;

	public PhotoGalleryScreen() {
		super("photo-gallery");
		browser = FileBrowser.getInstance();
	}

	/**
	 * Shows the folder the browser is in: the roots on the first visit, later the folder left
	 * last time.
	 */
	public final void onShow() {
		super.onShow();
		showEntries(0);
	}

	/**
	 * Fills the list from the browser's current folder and selects the row at position.
	 */
	private void showEntries(int position) {
		final MixedList items = new MixedList();
		final Vector entries = browser.getEntries();
		for (int i = 0; i < entries.size(); i++) {
			items.add(entries.elementAt(i));
		}
		if (position >= 0 && position < items.size()) {
			items.setSelectedIndex(position);
		}
		list.setModel(items);
	}

	public final ActionItem[] getCommands() {
		selectCommand = new ActionItem(14, 0, this);
		backCommand = new ActionItem(7, 1, this);
		return new ActionItem[] { selectCommand, backCommand };
	}

	public final void onCommand(SelectionItem source, ActionItem action) {
		if (action == selectCommand) {
			onSelectionChanged();
		}
		if (action == backCommand) {
			// Back leaves the gallery from the roots; inside a folder it goes up one level and
			// selects the folder that was opened.
			if (browser.isAtRoot()) {
				AppCore.getInstance().callback.goBack(1);
				return;
			}
			final int position = browser.getLastPosition();
			browser.goBack();
			showEntries(position);
		}
	}

	final Image2 iconOf(Object item) {
		return Icons.getIcon(FileBrowser.isFolder((String) item) ? Icons.FOLDER : Icons.PHOTO);
	}

	final String labelOf(Object item) {
		return (String) item;
	}

	final void bindItem(Object item, int index) {
		final String entry;
		if ((entry = (String) item) == null) return;

		if (FileBrowser.isFolder(entry)) {
			try {
				browser.enter(entry, index);
				showEntries(0);
			} catch (IOException e) {
				ActionHandler.showMessage(AppCore.getInstance().getString(472));
			}
			return;
		}
		// The file is read and sent on a thread of its own.
		pictureUrl = browser.getUrl().concat(entry);
		new Thread(this).start();
	}

	/**
	 * Reads the chosen picture. synchronized, so two pictures are never sent at once.
	 */
	public final synchronized void run() {
		FileConnection file = null;
		InputStream input = null;
		try {
			file = (FileConnection) Connector.open(pictureUrl, Connector.READ);
			final long size = file.fileSize();
			switch (PhoneValidator.previewMode(size)) {
				case 1: {
					final byte[] data = new byte[(int) size];
					input = file.openInputStream();
					StreamUtils.readFully(input, data);
					new DeferredTask(new PhotoPreviewScreen(data, null));
					break;
				}
				case 2: {
					input = file.openInputStream();
					Messenger.uploadStream(size, input, new ProgressDialog());
					break;
				}
				default: {
					ActionHandler.showMessage(AppCore.getInstance().getString(418));
				}
			}
		} catch (Throwable e) {
			ActionHandler.showMessage(AppCore.getInstance().getString(472));
		} finally {
			FileStore.getInstance().closeQuietly(input);
			FileStore.getInstance().closeQuietly(file);
		}
	}
}
