import java.util.Vector;

/**
 * The meetings with one Bluetooth device: the rows of the meetings queues (4, 3, 6 and 5, as the
 * meetings page orders them) that stand for this device, each showing when it was met. The rows
 * follow the queues while the screen is shown.
 */
public final class MeetingsScreen extends ChatListScreen implements KeyHandler
{
	private static final int[] QUEUES = { 4, 3, 6, 5 };

	private final BluetoothDeviceInfo device;

	public MeetingsScreen(BluetoothDeviceInfo device)
	{
		super("device-meetings");
		this.device = device;
	}

	/**
	 * The title of the DEVICE_MEETINGS action, with the device's name.
	 */
	protected final int getFocusIndex()
	{
		return ActionMenu.DEVICE_MEETINGS.cols;
	}

	protected final String[] getOptions()
	{
		return new String[] { this.device.name != null ? this.device.name : this.device.address };
	}

	public final void onShow()
	{
		super.onShow();
		this.scrollBar.load(RecordRow.class, NotificationsTab.getStyleTable());
	}

	protected final MixedList createSelectionModel()
	{
		MixedList model = new MixedList();
		for (int q = 0; q < QUEUES.length; q++)
		{
			Vector rows = DeviceRegistry.getQueue(QUEUES[q]);
			for (int i = 0; i < rows.size(); i++)
			{
				Object row = rows.elementAt(i);
				if (isMeeting(row))
					model.add(row);
			}
		}
		return model;
	}

	protected final boolean onItemSelected(Message item, boolean onIcon)
	{
		if (((ChatListItem) item).channel == null)
			return false;
		return ChatListScreen.dispatchPanelAction("device-meetings", (ChatListItem) item, onIcon, false);
	}

	protected final int[] createChannels()
	{
		return new int[] { 3, 4, 5, 6, 17, 19 };
	}

	protected final KeyHandler createHandle()
	{
		return this;
	}

	/**
	 * A row of this device put into a meetings queue joins the list; a row taken out of one
	 * leaves it. A row moving from queue to queue is taken out first and then put in again.
	 */
	public final void onIndexedChange(int vid, int op, int index, Object element)
	{
		if (!isMeeting(element))
			return;
		if (op == 1)
		{
			if (!this.selectionModel.contains(element))
				this.selectionModel.add(element);
		}
		else if (op == 0)
		{
			this.selectionModel.remove(element);
		}
	}

	public final void onDataChanged(int vid, Object data)
	{
		this.selectionModel.update(vid, data);
	}

	/**
	 * A meeting is a row whose device record is this device or has its Bluetooth address.
	 */
	private boolean isMeeting(Object row)
	{
		if (!(row instanceof RecordRow))
			return false;
		BluetoothDeviceInfo info = ((RecordRow) row).source;
		return (info == this.device) || ((this.device.address != null) && (this.device.address.equals(info.address)));
	}
}
