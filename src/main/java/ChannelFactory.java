/**
 * Creates a MessageChannel from a version byte array and a SessionStorage.
 */
public interface ChannelFactory {
   MessageChannel create(byte[] version, SessionStorage storage);
}
