import java.io.IOException;

/**
 * Transport for typed requests, where the numeric type ids are wrapped in `Long`. It also sends
 * SMS and supplies the tracking `Dispatcher`.
 */
public interface MessageChannel {
   void write(DataWriter packet) throws IOException;

   byte convert(byte value);

   void setListener(EventSink sink);

   void sendMessage(Long type, Object[] args) throws IOException;

   void sendMessageWithCallback(Long type, Object[] args, Cancellable2 callback) throws IOException;

   void sendSms(String phone, String text, ChunkListener listener) throws IOException;

   void sendSmsDelayed(String phone, String text, ChunkListener listener, long delay) throws IOException;

   Resolver getProfile();

   Dispatcher getTracker();

   void disconnect();
}
