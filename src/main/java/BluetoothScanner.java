/*
 * Runs Bluetooth device discovery through JSR-82 and keeps a list of nearby devices current for
 * one BtDeviceListener. The singleton gets the local adapter once. startScan hands the scanner to
 * a PriorityThread, whose run starts a general inquiry; the stack then calls deviceDiscovered for
 * each device and inquiryCompleted at the end. The parallel addresses and names vectors persist
 * across inquiries. seenAddresses is cleared by each run and lets inquiryCompleted report and drop
 * devices that did not answer. startScan sets the scanning flag, and it is cleared when the
 * inquiry ends or fails to start, so a new scan can only begin after that.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

final class BluetoothScanner implements Runnable, DiscoveryListener {
    /**
     * Characters removed from friendly names before they are stored or reported; a name holding
     * any of them is rebuilt without them.
     */
    private static final char[] SEPARATORS = { '\n', '\r', '|' };

    private static BluetoothScanner INSTANCE;
    /**
     * Volatile because run and inquiryCompleted write it while callers of isScanning and startScan
     * may read it from other threads.
     */
    private volatile boolean scanning;
    /**
     * Addresses known across inquiries; names holds the name at the same index, so both vectors
     * are always added to and removed from together.
     */
    private final Vector addresses;
    private final Vector names;
    /**
     * Addresses reported during the current inquiry; cleared at the start of each run so a device
     * is reported at most once per inquiry.
     */
    private final Vector seenAddresses;
    /**
     * Null when the adapter could not be obtained or an inquiry failed to start; startScan, run
     * and stopScan do nothing with Bluetooth while it is null.
     */
    private LocalDevice localDevice;
    private BtDeviceListener listener;

    /**
     * Catching Throwable means errors as well as exceptions leave the scanner disabled with
     * localDevice null; the tracker records either outcome under the session info stat.
     */
    private BluetoothScanner() {
        this.scanning = false;
        this.addresses = new Vector();
        this.names = new Vector();
        this.seenAddresses = new Vector();
        this.localDevice = null;

        Dispatcher tracker = AppCore.getInstance().network
                .getTracker();
        TrackingKey event = tracker
                .keyFor(AppCore.SESSION_INFO_STAT);
        try {
            localDevice = LocalDevice.getLocalDevice();
            tracker.recordDuration(event,
                    "bt using.true");
        } catch (Throwable t) {
            localDevice = null;
            tracker.recordDuration(event,
                    "bt using.false");
        }
    }

    /**
     * Synchronized so concurrent first calls create only one scanner.
     */
    public static synchronized BluetoothScanner getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BluetoothScanner();
        }
        return INSTANCE;
    }

    public final boolean isScanning() {
        return scanning;
    }

    /**
     * Does nothing without an adapter or while an inquiry is running; the flag is set before the
     * thread is created so later calls see it at once.
     */
    public final void startScan() {
        if (localDevice != null && !scanning) {
            scanning = true;
            new PriorityThread(this, "Bluetooth inquiry");
        }
    }

    public final void run() {
        // Clearing here makes seenAddresses describe only the inquiry about to start, which
        // inquiryCompleted relies on for pruning.
        seenAddresses.removeAllElements();
        if (localDevice != null) {
            try {
                localDevice.getDiscoveryAgent().startInquiry(
                        DiscoveryAgent.GIAC, this);
            } catch (Throwable e) {
                // After a failed start the adapter is dropped for good, so later startScan calls
                // do nothing.
                localDevice = null;
                scanning = false;
            }
        }
    }

    /**
     * Called by the discovery agent for each response; turns the device into a cleaned name and a
     * type code, then updates the lists and notifies the listener.
     */
    public final void deviceDiscovered(RemoteDevice btDevice,
            DeviceClass deviceClass) {
        int major = deviceClass.getMajorDeviceClass();
        int minor = deviceClass.getMinorDeviceClass();

        String name;
        // getFriendlyName(false) may answer from the stack's cache; only if that yields nothing or
        // fails is the device asked directly with true.
        try {
            name = btDevice.getFriendlyName(false);
        } catch (IOException e) {
            name = null;
        }

        if (TextUtils.isEmpty(name)) {
            try {
                name = btDevice.getFriendlyName(true);
            } catch (IOException e) {
                name = null;
            }
        }

        // Null becomes an empty string so the separator check and the later fallback both see an
        // empty name.
        if (name == null)
            name = "";

        if (!TextUtils.isEmpty(name)) {
            // Scans first so a name with no separators keeps its original string without copying.
            boolean hasSeparator = false;
            for (int i = 0; i < SEPARATORS.length; i++) {
                if (name.indexOf(SEPARATORS[i]) != -1) {
                    hasSeparator = true;
                    break;
                }
            }

            if (hasSeparator) {
                int len = name.length();
                StringBuffer cleaned = new StringBuffer(len);
                // The labeled continue skips a character as soon as it matches any separator; for
                // example "Phone|A\n" becomes "PhoneA".
                outer: for (int i = 0; i < len; i++) {
                    char c = name.charAt(i);
                    for (int j = 0; j < SEPARATORS.length; j++) {
                        if (c == SEPARATORS[j]) {
                            continue outer;
                        }
                    }
                    cleaned.append(c);
                }
                name = cleaned.toString();
            }
        }

        String address = btDevice.getBluetoothAddress();
        // Resulting type codes: computer with minor 12 gives 5, minor 20 gives 4, other computers
        // 3; phone with minor 12 gives 2, other phones 1; any other major class 3.
        int deviceType;
        // Bluetooth major classes: 256 is computer, 512 is phone
        switch (major) {
        case 256:
            switch (minor) {
            case 4:
                deviceType = 3;
                break;
            case 12:
                deviceType = 5;
                break;
            case 20:
                deviceType = 4;
                break;
            default:
                deviceType = 3;
                break;
            }
            break;
        case 512:
            switch (minor) {
            case 12:
                deviceType = 2;
                break;
            default:
                deviceType = 1;
                break;
            }
            break;
        default:
            deviceType = 3;
            break;
        }

        // A name still empty after cleaning, such as one made only of separators, is replaced by
        // the localized name of its type.
        if (TextUtils.isEmpty(name)) {
            name = AppCore.getInstance().getString(
                    BluetoothDeviceInfo.typeNameId(deviceType));
        }

        // The first sighting in an inquiry either adds a new address or refreshes the stored name
        // of a known one, then notifies; repeats within the same inquiry are ignored entirely.
        if (!seenAddresses.contains(address)) {
            seenAddresses.addElement(address);
            if (!addresses.contains(address)) {
                addresses.addElement(address);
                names.addElement(name);
            } else {
                int idx = addresses.indexOf(address);
                if (idx >= 0 && idx < names.size()) {
                    String existing = (String) names.elementAt(idx);
                    if (!existing.equals(name)) {
                        names.setElementAt(name, idx);
                    }
                }
            }

            if (listener != null) {
                listener.onDeviceFound(new BluetoothDeviceInfo(address,
                        name, deviceType, System.currentTimeMillis()));
            }
        }
    }

    /**
     * Reached whenever the inquiry ends, including cancellation through stopScan; discType is not
     * consulted, so a cancelled inquiry also drops every known address not yet seen.
     */
    public final void inquiryCompleted(int discType) {
        try {
            // drop devices that were not seen during this inquiry
            for (int i = 0; i < addresses.size(); i++) {
                String addr = (String) addresses.elementAt(i);
                if (!seenAddresses.contains(addr)) {
                    if (listener != null) {
                        listener.onDeviceLost(addr);
                    }
                    addresses.removeElementAt(i);
                    names.removeElementAt(i);
                    // Stepping back re-examines the slot the removal shifted the next element
                    // into; removing index 1 of three moves the old index 2 to 1.
                    i--;
                }
            }
        } finally {
            // In finally so an exception from the listener still ends the scan and allows the next
            // startScan.
            scanning = false;
        }
    }

    public final void servicesDiscovered(int transId, ServiceRecord[] records) {
    }

    public final void serviceSearchCompleted(int transId, int discType) {
    }

    public final LocalDevice getLocalDevice() {
        return localDevice;
    }

    /**
     * Cancelling does not clear scanning itself; that happens when inquiryCompleted runs.
     */
    public final void stopScan() {
        if (localDevice != null) {
            localDevice.getDiscoveryAgent().cancelInquiry(this);
        }
    }

    public final void setListener(BtDeviceListener listener) {
        this.listener = listener;
    }

    /**
     * Reports an address learned outside discovery only if it is not known; it is not added to the
     * lists, so each call reports it again and it is never reported lost.
     */
    public final void reportNetworkDevice(String address) {
        if (listener != null && !seenAddresses.contains(address)
                && !addresses.contains(address)) {
            listener.onDeviceFound(new BluetoothDeviceInfo(address,
                    "FromNet ", null, System.currentTimeMillis()));
        }
    }
}
