/**
 * Receiver of raw bytes and of the end of the stream.
 */
public interface DataSink
{
    void onData(final byte[] data);
    
    void onClose();
}
