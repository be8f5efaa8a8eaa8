/*
 * Shows the gift categories held in queue 15 for one recipient profile. Choosing a category opens
 * the presents screen at once if its items are already loaded. Otherwise it sends request 41 with
 * the gifts.count setting (default 50), 0 and the category id. The handler for that request gets
 * the user, the category and a cancellable loading dialog. On compact platforms only Back is
 * offered, and key 8 stands in for refresh.
 */
import java.util.Enumeration;

public final class GiftCategoriesForm extends ListScreen2 implements EventHandler, Cancellable {
	
	private final Profile user;
	
	private ActionItem cancelCommand;
	private DialogScreen loadingDialog;

	private ActionItem refreshCommand;

	public GiftCategoriesForm(final Profile user) {
		super("gift-categories");
		this.user = user;
	}
	
	public final int getFocusIndex() {
		return 382;
	}
	
	public final void onShow() {
		super.onShow();

		final MixedList items = new MixedList();
		// The list model is rebuilt from the queue on every show, so queue changes appear on
		// return.
		for (final Enumeration e = DeviceRegistry.getQueue(15).elements(); e.hasMoreElements();) {
			items.add(e.nextElement());
		}
		list.setModel(items);
	}
	
	public final ActionItem[] getCommands() {
		if (Platform.getInstance().isCompact()) {
			// Compact platforms get only Back. Key 8 still opens the selected category.
			return new ActionItem[] { ActionFactory.createBack() };
		} else {
			refreshCommand = new ActionItem(9, 0, this);
			return new ActionItem[] { refreshCommand, ActionFactory.createBack() };
		}
	}
	
	public final void onCommand(SelectionItem source, ActionItem action) {
		if (action == refreshCommand) {
			onSelectionChanged();
		}
		if (action == cancelCommand) {
			// Cancel only closes the dialog.
			loadingDialog.close();
		}
	}
	
	public final boolean canEnter(int keyValue) {
		// Key 8 is consumed here. Every other key goes to the superclass.
		if (keyValue == 8) {
			onSelectionChanged();
			return true;
		}
		return super.canEnter(keyValue);
	}

	final Image2 iconOf(Object item) {
		return Icons.getIcon(12);
	}
	
	final String labelOf(Object item) {
		return AppCore.getInstance().getGiftName(((ByteUtils) item).id.toString());
	}

	final void bindItem(Object item, int index) {
		final ByteUtils category;
		// A null item does nothing.
		if ((category = (ByteUtils) item) == null) return;
		
		if (!category.items.isEmpty()) {
			// gifts of this category already loaded
			AppCore.getInstance().callback.showScreen(new PresentsScreen(user, category), false);
			return;
		}
		
		final AppCore app = AppCore.getInstance();
		cancelCommand = new ActionItem(7, 1, this);
		loadingDialog = ActionHandler.buildDialog(app.getString(385), new ActionItem[]{ cancelCommand });
		
		try {
			app.network.send(new Long(41L), new Object[] { new Long[] { 
				new Long(ConfigValues.getInt("gifts.count", 50)), new Long(0L) }, 
						category.id }, new CommandHandler(new Long(41L), new Object[] { user, category, loadingDialog }));		
			// The loading dialog is shown only after send returns without throwing.
			ActionHandler.presentScreen(loadingDialog, false);
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

}
