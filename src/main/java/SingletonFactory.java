public final class SingletonFactory implements ResourceProvider {

	private SingletonFactory() {
	}

	private static ResourceProvider pr;

	public static synchronized ResourceProvider getInstance() {
		if (pr == null) {
			pr = new SingletonFactory();
		}
		return pr;
	}

	public final Connection2 getResource() {
		Connection2 connection = new PacketWriter(new SocketConnection2());
		return connection;
	}

}
