/**
 * Builds a `MessageChannel` from raw bytes and session storage.
 */
public interface ChannelFactory {
   MessageChannel create(byte[] data, SessionStorage storage);
}
