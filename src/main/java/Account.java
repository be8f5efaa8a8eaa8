/**
 * The account state the Bluetooth meetings check: devices found nearby are reported to the server
 * only while a user is logged in. load() takes the current user from the registry and
 * isRegistered() tells whether there was one.
 */
final class Account {
	private static ChatChannel user;

	private Account() {
	}

	static void load() {
		user = DeviceRegistry.getInstance().getCurrentChat();
	}

	static boolean isRegistered() {
		return user != null;
	}
}
