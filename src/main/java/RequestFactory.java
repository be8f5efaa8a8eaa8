/**
 * Lazily created singleton whose create builds a new SessionTask each time, wiring in the
 * singleton, codec and transport holders with the given storage and version bytes.
 */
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

	public final MessageChannel create(byte[] version, SessionStorage storage)
	{
		return new SessionTask(SingletonFactory.getInstance(), CodecFactoryHolder.getInstance(), TransportFactoryHolder.getInstance(), storage, version);
	}
}
