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
		return new PacketWriter(new SocketConnection2());
	}

}
