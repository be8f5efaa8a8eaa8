public final class RequestFactory
	implements ChannelFactory
{
	private static ChannelFactory instance;

	private RequestFactory()
	{
	}

	public static synchronized ChannelFactory getInstance()
	{
		if (instance == null) {
			instance = new RequestFactory();
		}
		return instance;
	}

	/**
	 * Each call builds a new SessionTask from the shared protocol, codec and transport singletons
	 * plus the given bytes and storage.
	 */
	public final MessageChannel create(byte[] paramArrayOfByte, SessionStorage paramSessionStorage)
	{
		ResourceProvider localProtocol = SingletonFactory.getInstance();
		Holder localCodecFactory = CodecFactoryHolder.getInstance();
		TransportFactory localTransportFactory = TransportFactoryHolder.getInstance();
		return new SessionTask(localProtocol, localCodecFactory, localTransportFactory, paramSessionStorage, paramArrayOfByte);
	}
}
