/**
 * Lazily created singleton whose getContainer returns a new CipherHolder on every call.
 */
public final class CodecFactoryHolder
	implements Holder
{
	private static Holder instance;

	private CodecFactoryHolder() {
	}
	public static synchronized Holder getInstance() {
		if (instance == null)
			instance = new CodecFactoryHolder();
		return instance;
	}
	public final Transform getContainer() {
		return new CipherHolder();
	}
}
