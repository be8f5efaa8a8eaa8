/**
 * The user's notes on one Bluetooth device, newest first, each with the time it was written.
 * Notes stay on the phone: addNote keeps them in the object store entry "device-notes" as a flat
 * list of device key, time and text. The command writes a new note through the note editor.
 */
public final class DeviceNotesPage extends ChatListScreen implements Cancellable
{
	private static final String STORE = "device-notes";

	private final BluetoothDeviceInfo device;
	private ActionItem writeCommand;

	public DeviceNotesPage(BluetoothDeviceInfo device)
	{
		super("device-notes", false);
		this.device = device;
	}

	/**
	 * The title of the DEVICE_NOTES action, with the device's name.
	 */
	protected final int getFocusIndex()
	{
		return ActionMenu.DEVICE_NOTES.cols;
	}

	protected final String[] getOptions()
	{
		return new String[] { this.device.name != null ? this.device.name : this.device.address };
	}

	protected final MixedList createSelectionModel()
	{
		MixedList model = new MixedList();
		Object[] notes = loadNotes();
		String key = keyOf(this.device);
		for (int i = 0; i + 2 < notes.length; i += 3)
		{
			if (key.equals(notes[i]))
				model.add(rowOf((Long) notes[i + 1], (String) notes[i + 2]));
		}
		return model;
	}

	public final ActionItem[] getCommands()
	{
		this.writeCommand = new ActionItem(ActionMenu.WRITE_NOTE.rows, 0, 1, this, (byte) 0);
		return new ActionItem[] { this.writeCommand, ActionFactory.createBack() };
	}

	public final void onCommand(SelectionItem source, ActionItem command)
	{
		if (command == this.writeCommand)
			ActionHandler.showNoteEditor(this.device);
	}

	/**
	 * Keeps a note on the device, ahead of the older ones. A notes page of the device that is
	 * showing is rebuilt. Blank text is not kept.
	 */
	public static void addNote(BluetoothDeviceInfo device, String text)
	{
		if (TextUtils.isBlank(text))
			return;
		Object[] notes = loadNotes();
		Object[] updated = new Object[notes.length + 3];
		updated[0] = keyOf(device);
		updated[1] = new Long(System.currentTimeMillis());
		updated[2] = text;
		System.arraycopy(notes, 0, updated, 3, notes.length);
		ObjectStore.save(STORE, updated);

		BaseComponent current = AppCore.getInstance().callback.getCurrentScreen();
		if ((current instanceof DeviceNotesPage) && (keyOf(((DeviceNotesPage) current).device).equals(updated[0])))
		{
			((DeviceNotesPage) current).selectionModel.insert(0, rowOf((Long) updated[1], text));
		}
	}

	/**
	 * A note row: the time on its own line, then the text with its smileys.
	 */
	private static Component rowOf(Long time, String text)
	{
		WrappedText row = new WrappedText();
		row.appendStyled(TextUtils.formatFullDateTime(time.longValue()).concat("\n"), (byte) 0);
		row.appendStyled(text, (byte) 1);
		return row;
	}

	/**
	 * Notes are filed under the device's Bluetooth address, or its name when the address is not
	 * known.
	 */
	private static String keyOf(BluetoothDeviceInfo device)
	{
		return device.address != null ? device.address : String.valueOf(device.name);
	}

	private static Object[] loadNotes()
	{
		Object notes = ObjectStore.load(STORE);
		return notes instanceof Object[] ? (Object[]) notes : new Object[0];
	}
}
