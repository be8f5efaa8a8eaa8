/**
 * Wraps BluetoothScanner calls in timing entries on the network channel's tracker under
 * SYSTEM_ACTION_STAT. Each call starts a key before the scanner call and records a labelled track
 * after it. The two getters return an empty string for a null value or for any throwable, and
 * record a failure in the second case. startInquiry, onInquiryCompleted and reportNetworkDevice
 * let exceptions propagate without recording an entry. The constructor reads
 * AppCore.getInstance(), so init must have run first.
 */
public final class BluetoothHelper
{
	private final Dispatcher dispatcher;
	
	public final String getFriendlyName() {
		final TrackingKey start = dispatcher.start(AppCore.SYSTEM_ACTION_STAT);
		try {
			final String friendlyName = BluetoothScanner.getInstance().getLocalDevice().getFriendlyName();
			dispatcher.track(start, "bluetooth-friendly-name");
			if (friendlyName != null) {
				return friendlyName;
			}
			return "";
		}
		catch (Throwable t) {
			dispatcher.fail(start, "bluetooth-friendly-name");
			return "";
		}
	}
	
	public final String getMacAddress() {
		final TrackingKey start = dispatcher.start(AppCore.SYSTEM_ACTION_STAT);
		try {
			final String bluetoothAddress = BluetoothScanner.getInstance().getLocalDevice().getBluetoothAddress();
			dispatcher.track(start, "bluetooth-MAC");
			if (bluetoothAddress != null) {
				return bluetoothAddress;
			}
			return "";
		}
		catch (Throwable t) {
			dispatcher.fail(start, "bluetooth-MAC");
			return "";
		}
	}
	
	public final void startInquiry() {
		final TrackingKey start = dispatcher.start(AppCore.SYSTEM_ACTION_STAT);
		BluetoothScanner.getInstance().startScan();
		dispatcher.track(start, "bluetooth-inquiry-start");
	}
	
	public static void stopInquiry() {
		try {
			BluetoothScanner.getInstance().stopScan();
		}
		catch (Throwable t) {}
	}
	
	public final void onInquiryCompleted(final int n) {
		final TrackingKey start = dispatcher.start(AppCore.SYSTEM_ACTION_STAT);
		BluetoothScanner.getInstance().inquiryCompleted(0);
		dispatcher.track(start, "bluetooth-inquiry-completed");
	}
	
	public final void reportNetworkDevice(final String address) {
		final TrackingKey start = dispatcher.start(AppCore.SYSTEM_ACTION_STAT);
		BluetoothScanner.getInstance().reportNetworkDevice(address);
		dispatcher.track(start, "bluetooth-network-discovery");
	}
	
	BluetoothHelper() {
		dispatcher = AppCore.getInstance().network.getTracker();
	}
}
