/**
 * Lazily created shared ResourceProvider; each getResource call returns a new PacketWriter over a
 * new SocketConnection2.
 */
public final class SingletonFactory implements ResourceProvider {

	private SingletonFactory() {
	}

	private static ResourceProvider instance;

	public static synchronized ResourceProvider getInstance() {
		if (instance == null) {
			instance = new SingletonFactory();
		}
		return instance;
	}

	public final Connection2 getResource() {
		return new PacketWriter(new SocketConnection2());
	}

}
