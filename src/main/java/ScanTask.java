/**
 * Runs on the scan timer, one tick every `seconds` seconds. A tick starts a Bluetooth inquiry when
 * the period chosen in the scan setting (DeviceScanner.getPeriod of setting 3) has passed since
 * the last one and no inquiry is running; the first tick starts one at once.
 */
final class ScanTask implements Runnable {
	private final int seconds;
	// Seconds left until the next inquiry; zero or less starts one on this tick.
	private int remaining;

	ScanTask(int seconds) {
		this.seconds = seconds;
	}

	public final void run() {
		remaining -= seconds;
		if (remaining > 0) {
			return;
		}
		final BluetoothHelper helper = DeviceScanner.getInstance().getBluetooth();
		// While an inquiry is still running, the next tick tries again.
		if (helper == null || BluetoothScanner.getInstance().isScanning()) {
			return;
		}
		remaining = DeviceScanner.getPeriod(SettingsStore.getInstance().getLimit());
		helper.startInquiry();
	}

	/**
	 * Makes the next tick start an inquiry, e.g. after the scan setting changed.
	 */
	final void restart() {
		remaining = 0;
	}
}
