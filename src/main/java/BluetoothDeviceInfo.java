/**
 * A Bluetooth device seen nearby or known from the server: its address, name and type (1 phone,
 * 2 smartphone, 3 computer, 4 handheld, 5 notebook), when it was seen, and, once the server
 * answered command 4, its ids and owner.
 */
public class BluetoothDeviceInfo {

    /**
     * First string id of the type names (type 1); the others follow in type order.
     */
    private static final int TYPE_NAME_BASE = 88;

    public final String address;

    /**
     * The address again, the key of the registry's device cache.
     */
    public final String url;

    public String name;

    /**
     * The type as sent to the server with command 4; null when it is not known.
     */
    public String type;

    /**
     * Second text of the server's record, shown as the device's phone.
     */
    public String phone;

    /**
     * When the device was first seen, in local time.
     */
    public long time;

    /**
     * When the device was last seen, 0 while it is in range.
     */
    public long lastSeen;

    /**
     * Set while the device is paired.
     */
    public Object pairing;

    public Long id;
    public Long parentId;
    public Long ownerId;
    public Profile owner;

    /**
     * A device found by the scanner, with its type code.
     */
    public BluetoothDeviceInfo(String address, String name, int type, long time) {
        this(address, name, String.valueOf(type), time);
    }

    /**
     * A device with a type given as text, or null when unknown (the server's record, or an address
     * reported from the net).
     */
    public BluetoothDeviceInfo(String address, String name, String type, long time) {
        this.address = address;
        this.url = address;
        this.name = name;
        this.type = type;
        this.phone = name;
        this.time = time;
    }

    /**
     * Takes the newer data of the same device.
     */
    public void update(BluetoothDeviceInfo info) {
        if (info.name != null) {
            name = info.name;
        }
        if (info.type != null) {
            type = info.type;
        }
        if (info.phone != null) {
            phone = info.phone;
        }
        lastSeen = info.lastSeen;
        if (info.pairing != null) {
            pairing = info.pairing;
        }
        if (info.id != null) {
            id = info.id;
            parentId = info.parentId;
            ownerId = info.ownerId;
            owner = info.owner;
        }
    }

    /**
     * The type sent to the server; "" when unknown.
     */
    public String getTypeName() {
        return type != null ? type : "";
    }

    /**
     * The type code, 0 when unknown.
     */
    public int getType() {
        try {
            return type != null ? Integer.parseInt(type) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * String id of a type's name; unknown types are named as computers.
     */
    public static int typeNameId(int type) {
        if (type < 1 || type > 5) {
            type = 3;
        }
        return TYPE_NAME_BASE + type - 1;
    }
}
