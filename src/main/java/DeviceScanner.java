/*
 * Watches Bluetooth inquiry results and moves device entries of DeviceRegistry between its
 * numbered lists. The constructor enables everything only when the javax.bluetooth classes load,
 * and getInstance creates the single instance lazily. startScanning opens a tracking session,
 * schedules a ScanTask at the chosen interval and, when asked, schedules this object every 5
 * seconds. onDeviceFound adds unknown addresses to list 3 and reports them over the network.
 * onDeviceLost records a deadline in lostDevices; processLost later moves expired entries to list
 * 6 or 5 and reports them, over everything from discoveryCompleted and over passed deadlines only
 * from run.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class DeviceScanner implements BtDeviceListener, Runnable
{
	private static final int[] PERIODS = {7, 30, 90};
	private static DeviceScanner instance;
	private BluetoothHelper bluetooth;
	// Address of each lost device mapped to the time after which it counts as gone
	private final Hashtable lostDevices = new Hashtable();
	private final Dispatcher tracker = AppCore.getInstance().network.getTracker();
	private TrackingKey session;
	// The periodic inquiry task, set once scanning starts
	private ScanTask scanTask;

	private DeviceScanner()
	{
		// Bluetooth is only used when the device offers the javax.bluetooth API
		try
		{
			Class.forName("javax.bluetooth.LocalDevice");
			this.bluetooth = new BluetoothHelper();
			// Found and lost devices and completed inquiries then arrive through the
			// BtDeviceListener methods of this object.
			BluetoothScanner.getInstance().setListener(this);
			return;
		}
		catch (Throwable e)
		{
			// Any failure, including a missing class, leaves bluetooth null, and startScanning
			// then does nothing.
			this.bluetooth = null;
			return;
		}
	}

	public static DeviceScanner getInstance()
	{
		if (instance == null)
		{
			instance = new DeviceScanner();
		}
		return instance;
	}

	public final BluetoothHelper getBluetooth()
	{
		return bluetooth;
	}

	public static int getPeriod(int index)
	{
		// Indexes past the end clamp to the last period: getPeriod(1) is 30 and getPeriod(5) is
		// 90.
		return PERIODS[Math.min(index, PERIODS.length - 1)];
	}

	public final void startScanning(long delay, int intervalSeconds, boolean trackLost)
	{
		if (bluetooth == null)
		{
			return;
		}
		session = tracker.startSession(AppCore.SYSTEM_ACTION_STAT);
		AppCore.schedulePeriodic(scanTask = new ScanTask(intervalSeconds), delay, intervalSeconds * 1000);
		if (trackLost)
		{
			// The run method of this object then expires lost devices whose deadline has passed.
			AppCore.schedulePeriodic(this, delay, 5000L);
		}
	}

	/**
	 * Called after the scan setting was saved: the next tick of the scan timer starts a fresh
	 * inquiry, and later ones follow the newly chosen period. Nothing happens before scanning
	 * started.
	 */
	public final void refreshDevices()
	{
		if (scanTask != null)
		{
			scanTask.restart();
		}
	}

	public final void onDeviceFound(BluetoothDeviceInfo device)
	{
		if (session != null)
		{
			this.tracker.logEvent(session, "device-found");
		}
		Account.load();
		// An unregistered account stops here, before the address is cleared from lostDevices.
		if (!Account.isRegistered())
		{
			return;
		}
		String address = device.address;
		// A device seen again before its deadline is no longer treated as lost.
		lostDevices.remove(address);
		// Addresses already in list 4 or list 3 are not added a second time.
		if (!containsAddress(DeviceRegistry.getList(4), address) && !containsAddress(DeviceRegistry.getList(3), address))
		{
			DeviceRegistry.getInstance().add(device);
			RecordRow entry = new RecordRow(device, true);
			DeviceRegistry.getInstance().insert(3, 0, entry);
			try
			{
				// Any failure of the send is swallowed, and the entry stays in list 3.
				AppCore.getInstance().network.send(new Long(4L), new Object[]{new String[]{address, device.name, device.getTypeName()}}, new CommandHandler(new Object[]{entry}));
				return;
			}
			catch (Throwable e)
			{
				return;
			}
		}
	}

	private static boolean removeEntry(int list, RecordRow entry)
	{
		boolean removed = false;
		int index;
		// Repeats until indexOf finds no match, so every occurrence is removed; the result tells
		// whether any was.
		do
		{
			if ((index = DeviceRegistry.getList(list).indexOf(entry)) >= 0)
			{
				DeviceRegistry.getInstance().remove(list, index);
				removed = true;
			}
		}
		while (index != -1);
		return removed;
	}

	private static RecordRow findEntry(int list, String address)
	{
		Vector vector = DeviceRegistry.getList(list);
		for (int index = 0; index < vector.size(); index++)
		{
			RecordRow entry = (RecordRow) vector.elementAt(index);
			if (address.equals(entry.source.address))
			{
				return entry;
			}
		}
		return null;
	}

	public final void onDeviceLost(String address)
	{
		if (session != null)
		{
			tracker.logEvent(session, "device-lost");
		}
		if (!lostDevices.containsKey(address))
		{
			BluetoothDeviceInfo device = DeviceRegistry.getInstance().find(address);
			// The grace is 30 seconds, or 90 for a paired device; a repeated report keeps the
			// first deadline instead of extending it.
			long grace = 30000L;
			if (device != null && device.pairing != null)
			{
				grace = 90000L;
			}
			lostDevices.put(address, new Long(System.currentTimeMillis() + grace));
		}
	}

	public final void discoveryCompleted()
	{
		try
		{
			// Every entry of lists 4 and 3 is marked lost now, and processLost(true) then handles
			// them together with any addresses still pending, whatever their deadlines.
			markLost(DeviceRegistry.getList(4));
			markLost(DeviceRegistry.getList(3));
			processLost(true);
			return;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return;
		}
	}

	private void markLost(Vector entries)
	{
		if (entries.size() == 0)
		{
			return;
		}
		Long now = new Long(System.currentTimeMillis());
		for (int index = 0; index < entries.size(); index++)
		{
			RecordRow entry = (RecordRow) entries.elementAt(index);
			lostDevices.put(entry.source.address, now);
		}
	}

	private void processLost(boolean all)
	{
		synchronized (lostDevices)
		{
			// Expired addresses are collected here and removed after the enumeration ends, so the
			// table is not changed while its keys are enumerated.
			Vector expired = new Vector();
			Enumeration keys = lostDevices.keys();
			while (keys.hasMoreElements())
			{
				String address = (String) keys.nextElement();
				Long deadline = (Long) lostDevices.get(address);
				if (!all && deadline >= System.currentTimeMillis())
				{
					continue;
				}
				expired.addElement(address);
				if (DeviceRegistry.getInstance().find(address) != null)
				{
					RecordRow entry;
					// List 3 is searched first, list 4 only when list 3 has no entry.
					if ((entry = findEntry(3, address)) == null)
					{
						entry = findEntry(4, address);
					}
					if (entry != null)
					{
						removeEntry(3, entry);
						removeEntry(4, entry);
						entry.source.lastSeen = System.currentTimeMillis();
						if (entry.channel != null)
						{
							removeEntry(6, entry);
							DeviceRegistry.getInstance().insert(6, 0, entry);
						}
						else
						{
							removeEntry(5, entry);
							DeviceRegistry.getInstance().insert(5, 0, entry);
						}
						if (entry.source.id != null)
						{
							try
							{
								AppCore.getInstance().network.send(new Long(5L), new Object[]{entry.source.id});
							}
							catch (Throwable e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}
			if (!expired.isEmpty())
			{
				for (int index = 0; index < expired.size(); index++)
				{
					lostDevices.remove(expired.elementAt(index));
				}
			}
		}
	}

	public final void run()
	{
		processLost(false);
	}

	private static boolean containsAddress(Vector entries, String address)
	{
		for (int index = 0; index < entries.size(); index++)
		{
			Object item;
			// Items that are not RecordRow are skipped.
			if ((item = entries.elementAt(index)) instanceof RecordRow && address.equals(((RecordRow) item).source.address))
			{
				return true;
			}
		}
		return false;
	}
}
