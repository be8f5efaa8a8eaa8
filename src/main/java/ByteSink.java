/**
 * Contract for a sink that takes byte arrays through write and can be flushed.
 */
public interface ByteSink {

	public abstract void write(byte[] data);

	public abstract void flush();

}
