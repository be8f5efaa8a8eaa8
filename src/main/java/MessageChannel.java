import java.io.IOException;

/**
 * Transport for typed requests, where the numeric type ids are wrapped in `Long`. It also requests
 * resources and supplies the tracking `Dispatcher`.
 */
public interface MessageChannel {
   void connect(DataWriter address) throws IOException;

   byte getState(byte value);

   void setListener(EventSink sink);

   void sendMessage(Long type, Object[] args) throws IOException;

   void send(Long type, Object[] args) throws IOException;

   void sendMessageWithCallback(Long type, Object[] args, Cancellable2 callback) throws IOException;

   void send(Long type, Object[] args, Cancellable2 callback) throws IOException;

   /**
    * Requests a resource on pipe 1: name is the resource name, version the version the client has;
    * the reply chunks go to the listener.
    */
   void requestResource(String name, String version, ChunkListener listener) throws IOException;

   void requestResource(String name, String version, ChunkListener listener, long timeout) throws IOException;

   Resolver getProfile();

   Dispatcher getTracker();

   Dispatcher getDispatcher();

   void disconnect();
}
