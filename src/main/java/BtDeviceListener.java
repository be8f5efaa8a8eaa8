/**
 * Receives device-found details and device-lost notices keyed by identifier.
 */
interface BtDeviceListener {
    void onDeviceFound(BluetoothDeviceInfo info);

    void onDeviceLost(String identifier);
}
