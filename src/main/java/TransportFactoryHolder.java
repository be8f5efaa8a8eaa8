/**
 * Lazily created singleton. Each create returns a new ValueSerializer.
 */
public final class TransportFactoryHolder
	implements TransportFactory
{
	private static TransportFactory instance;

	private TransportFactoryHolder() {
	}
	public static synchronized TransportFactory getInstance() {
		if (instance == null)
			instance = new TransportFactoryHolder();
		return instance;
	}

	public final Serializer create()
	{
		return new ValueSerializer();
	}
}
