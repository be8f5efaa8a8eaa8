import java.io.IOException;

/**
 * Transport for typed requests, where the numeric type ids are wrapped in `Long`. It also sends
 * SMS and supplies the tracking `Dispatcher`.
 */
public interface MessageChannel {
   void sendPacket(DataWriter packet) throws IOException;

   byte getState(byte value);

   void setListener(EventSink sink);

   void sendMessage(Long type, Object[] args) throws IOException;

   void send(Long type, Object[] args) throws IOException;

   void sendMessageWithCallback(Long type, Object[] args, Cancellable2 callback) throws IOException;

   void send(Long type, Object[] args, Cancellable2 callback) throws IOException;

   /**
    * Requests a resource on pipe 1: phone is the resource name, text the version the client has;
    * the reply chunks go to the listener.
    */
   void sendSms(String phone, String text, ChunkListener listener) throws IOException;

   void sendSmsDelayed(String phone, String text, ChunkListener listener, long delay) throws IOException;

   Resolver getProfile();

   Dispatcher getTracker();

   Dispatcher getDispatcher();

   void disconnect();
}
