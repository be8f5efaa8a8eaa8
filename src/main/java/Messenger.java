/*
 * Static helpers that pack Object arrays of Longs, strings and flags and send them as typed
 * messages over AppCore's network channel, often with a CommandHandler as callback. They also
 * adjust the current chat's balance and the DeviceRegistry queues to match. Purchases go through
 * sendPresent, sendStamped or reduceBalance, which send request 57 or 129 and either deduct the
 * price locally or start a paid SMS through sendSmsByType. uploadStream blocks its thread on each
 * chunk until the callback fills a shared reply array. Most send failures are caught and dropped,
 * and an instance only wraps an Enumeration.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class Messenger {
   /**
    * Set only by the public constructor; the private one leaves it null.
    */
   private Enumeration items;

   private Messenger() {
   }

   /**
    * Builds [[count, offset]] or [[count, offset], channel] with Longs; for example pack(45, 90,
    * id) gives [[45, 90], id]. A null channel is left out rather than sent as null.
    */
   public static Object[] pack(int count, int offset, Object channel) {
      return channel != null?new Object[]{new Long[]{new Long(count), new Long(offset)}, channel}:new Object[]{new Long[]{new Long(count), new Long(offset)}};
   }

   public static void sendChoice(int choice) {
      // Without a logged-in uid nothing is sent.
      Long myid = AppCore.getInstance().uid;
      if(myid == null) {
         return;
      }

      // Type 106 payload: one Long pair of the own uid and the choice.
      Object[] outgoing = new Object[]{new Long[]{myid, new Long(choice)}};

      try {
         AppCore.getInstance().network.sendMessage(new Long(106L), outgoing);
      } catch (Exception e) {
         ;
      }

   }

   public static void sendStatus(Long partner, int presence) {
      // Type 105 wraps the partner and presence pair in one more array than sendChoice does: a
      // list holding a single entry.
      Object[] outgoing = new Object[]{new Object[]{new Long[]{partner, new Long(presence)}}};

      try {
         AppCore.getInstance().network.sendMessage(new Long(105L), outgoing);
      } catch (Exception e) {
         ;
      }

   }

   public static void sendLogin(String phone, String password, RequestSink sink) {
      // The waiting dialog goes up before the request, and it is handed to the callback handler
      // along with the credentials and the sink.
      BaseScreen dialog = ActionHandler.buildDialog(AppCore.getInstance().getString(430), new ActionItem[]{ActionFactory.createCancel()});
      ActionHandler.presentScreen(dialog, false);

      try {
         // The optional "from" property must parse as an int; anything else is dropped and the
         // request is sent without it.
         String magStr = AppCore.getAppProperty("from");
         Long magId = null;
         if(!TextUtils.isBlank(magStr)) {
            try {
               magId = new Long(Integer.valueOf(magStr).intValue());
            } catch (Throwable ignored) {
               ;
            }
         }

         BluetoothHelper btDevice = DeviceScanner.getInstance().getBluetooth();
         // Without Bluetooth the address and the name are sent as empty strings.
         String btAddress = btDevice == null?"":btDevice.getMacAddress();
         String btName = btDevice == null?"":btDevice.getFriendlyName();
         String osVersion = TextUtils.getPropertyOr("microedition.platform", "");
         String[] reqArgs = new String[]{phone, password, btAddress, btName, osVersion};
         long reqId = 2L;
         CommandHandler handler = new CommandHandler(new Long(reqId), new Object[]{phone, password, sink, dialog});
         // Login is type 2: [[phone, password, address, name, platform]], plus magId when present.
         AppCore.getInstance().network.sendMessageWithCallback(new Long(reqId), magId != null?new Object[]{reqArgs, magId}:new Object[]{reqArgs}, handler);
      } catch (Throwable e) {
         // Any failure on the way to the send closes the dialog and shows help.
         e.printStackTrace();
         dialog.close();
         ActionHandler.showHelp();
      }

   }

   public static boolean uploadPhoto(byte[] data, ProgressDialog progress) {
      // Null or empty data returns false without showing the progress dialog.
      return data != null && data.length != 0?uploadStream(data.length, new ByteArrayInputStream(data), progress):false;
   }

   public static boolean uploadStream(long size, InputStream input, ProgressDialog dialog) {
      // The chunk size comes from configuration, with 64512 as the default.
      int chunkSize = ConfigValues.getInt("image.upload.chunksize", 64512);
      Dispatcher tracker = AppCore.getInstance().network.getTracker();
      TrackingKey uploadHandle = tracker.startEvent(AppCore.SYSTEM_ACTION_STAT);
      // Rounds up. For size 150000 and chunk 64512 the division gives 2; then 2*64512 = 129024 <
      // 150000 makes it 3, and the last chunk holds 20976 bytes.
      int chunkCount = (int)(size / chunkSize);
      if(chunkCount * chunkSize < size) {
         ++chunkCount;
      }

      dialog.show();

      try {
         int offset = 0;
         boolean[] stopped = new boolean[]{false};
         int chunkIndex = 0;
         while(chunkIndex < chunkCount && !stopped[0] && offset < size) {
            byte[] chunk;
            // Full chunks are used until the remainder, which gets an array of exactly the bytes
            // left.
            if(offset + chunkSize <= size) {
               chunk = new byte[chunkSize];
            } else {
               chunk = new byte[(int)(size - offset)];
            }

            offset += chunk.length;
            StreamUtils.readFully(input, chunk);
            Object[] sink = new Object[2];
            Object[] payload = new Object[]{new Long[]{new Long(chunkIndex), new Long(chunkCount)}, chunk};
            // Type 62 sends [[index, count], bytes]; the handler gets sink to report the reply
            // into.
            AppCore.getInstance().network.sendMessageWithCallback(new Long(62L), payload, new CommandHandler(new Long(62L), new Object[]{sink}));
            synchronized(sink) {
               // Cancellation is checked only after a chunk has been sent; a cancelled upload
               // closes the dialog and returns false.
               if(dialog.isCancelled()) {
                  dialog.close();
                  return false;
               }

               dialog.updateProgress(chunkIndex + 1, chunkCount, (chunkIndex + 1) * chunkSize, size);
               // the callback stores the server reply in sink[0], sets sink[1] and wakes this
               // thread; a reply that came before the wait has already set sink[1]
               while(sink[1] == null) {
                  sink.wait();
               }
               boolean accepted = true;
               // No reply value, or the error code, counts as rejection: the failure is logged,
               // the dialog cancelled and false returned.
               if(sink[0] == null) {
                  accepted = false;
               } else if(((Long)sink[0]).equals(LongConstants.ERROR_CODE)) {
                  accepted = false;
               }

               if(!accepted) {
                  tracker.logFailure(uploadHandle, "photo-upload");
                  dialog.cancel();
                  return false;
               }

               // Only an accepted chunk advances the index, so the loop ends after the last chunk
               // is acknowledged.
               ++chunkIndex;
            }
         }

         tracker.logEvent(uploadHandle, "photo-upload");
         dialog.close();
         return true;
      } catch (Throwable e) {
         tracker.logFailure(uploadHandle, "photo-upload");
         dialog.cancel();
         return false;
      }
   }

   public static void sendPresent(Profile to, Long note, String msgText) {
      DeviceRegistry.getInstance();
      CoinOffer offer;
      // Without a "c" offer the about screen is shown and nothing is sent.
      if((offer = DeviceRegistry.getFileData("c")) == null) {
         ActionHandler.showAbout();
      } else {
         Long timestamp = null;
         int price = offer.price;
         ChatChannel track = DeviceRegistry.getInstance().getCurrentChat();
         // If the balance cannot cover the price, the present is paid by SMS. With balance 10 and
         // price 15, a timestamp is made and the SMS text is shortCode, "c", the chat id, a space
         // and that timestamp. With balance 20 the timestamp stays null.
         if(track.getUnreadCount() - price < 0) {
            timestamp = new Long(System.currentTimeMillis());
            String smsKey = offer.shortCode.concat("c").concat(DeviceRegistry.getInstance().getCurrentChat().id.toString()).concat(" ").concat(timestamp.toString());
            sendSmsByType(offer, smsKey);
         }

         try {
            Long channel = new Long(57L);
            // Type 57 sends [[recipient, note], text, timestamp]. The timestamp is the same one
            // that appears in the SMS text, or null for a balance payment.
            Object[] args = new Object[]{new Long[]{to.id, note}, msgText, timestamp};
            CommandHandler handler = new CommandHandler(channel, new Object[]{to.id, note, msgText});
            AppCore.getInstance().network.sendMessageWithCallback(channel, args, handler);
            // Only a balance payment deducts the price locally, through updateCount (for example
            // 20 - 15 leaves 5), and logs present-wallet.
            if(timestamp == null) {
               updateCount("c");
               Dispatcher tracker = AppCore.getInstance().network.getTracker();
               TrackingKey presentKey = tracker.startEvent(AppCore.PAYMENT_STAT);
               tracker.logEvent(presentKey, "present-wallet");
            }
         } catch (Throwable e) {
            e.printStackTrace();
         }
      }

   }

   public static void reduceBalance(StickerPack pack, int cost, BaseScreen dialog) {
      // The request goes out before the local deduction, which clamps at zero: balance 3 and cost
      // 5 leave 0.
      sendRequest(pack, dialog, (Long)null);
      ChatChannel chatItem = DeviceRegistry.getInstance().getCurrentChat();
      int unreadCount = chatItem.getUnreadCount() - cost;
      if(unreadCount < 0) {
         unreadCount = 0;
      }

      chatItem.setUnreadCount(unreadCount);
   }

   public static void sendStamped(StickerPack pack, CoinOffer variant) {
      // One timestamp is used both in request 129 and in the SMS text, which carries the "f"
      // marker instead of "c".
      Long timestamp = new Long(System.currentTimeMillis());
      sendRequest(pack, (BaseScreen)null, timestamp);
      String smsKey = variant.shortCode.concat("f").concat(DeviceRegistry.getInstance().getCurrentChat().id.toString()).concat(" ").concat(timestamp.toString());
      sendSmsByType(variant, smsKey);
   }

   /**
    * Request 129 sends [packId, timestamp], with the timestamp null when paid from the balance.
    * The dialog goes to the handler only when given, and send failures are ignored.
    */
   private static void sendRequest(StickerPack pack, BaseScreen dialog, Long customTimestamp) {
      try {
         Long typeId = new Long(129L);
         CommandHandler handler;
         if(dialog != null) {
            handler = new CommandHandler(typeId, new Object[]{pack, dialog});
         } else {
            handler = new CommandHandler(typeId, new Object[]{pack});
         }

         AppCore.getInstance().network.sendMessageWithCallback(typeId, new Object[]{pack.packId, customTimestamp}, handler);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Expects an offer stored under code; deducts its price from the current chat's balance, never
    * going below zero.
    */
   public static void updateCount(String code) {
      DeviceRegistry.getInstance();
      CoinOffer offer = DeviceRegistry.getFileData(code);
      ChatChannel chat = DeviceRegistry.getInstance().getCurrentChat();
      int balance = chat.getUnreadCount() - offer.price;
      if(balance < 0) {
         balance = 0;
      }

      chat.setUnreadCount(balance);
   }

   public static void sendSmsByType(CoinOffer offerVariant, String text) {
      // Demo builds show prompt 480 and send nothing.
      if(AppCore.isDemoVersion()) {
         ActionHandler.showUpdatePrompt(480);
      } else {
         Dispatcher tracker = AppCore.getInstance().network.getTracker();
         String prefix;
         // The sku picks the tracking prefix; any sku not listed falls back to broadcast-.
         if("5".equals(offerVariant.sku)) {
            prefix = "vote-";
         } else if("4".equals(offerVariant.sku)) {
            prefix = "rating-";
         } else if("b".equals(offerVariant.sku)) {
            prefix = "unblock-photo-";
         } else if("c".equals(offerVariant.sku)) {
            prefix = "present-";
         } else if("7".equals(offerVariant.sku)) {
            prefix = "charge-small-";
         } else if("8".equals(offerVariant.sku)) {
            prefix = "charge-big-";
         } else if("f".equals(offerVariant.sku)) {
            prefix = "stickers-";
         } else {
            prefix = "broadcast-";
         }

         TrackingKey trackingKey = tracker.startEvent(AppCore.PAYMENT_STAT);
         // The send runs in an SmsSender handed to a PriorityThread, together with the tracker,
         // the payment event already started and the prefix.
         new PriorityThread(new SmsSender(offerVariant, text, tracker, trackingKey, prefix), "SMS send");
      }
   }

   /**
    * Searches the queue from the end and removes only the last entry whose channel id equals
    * marker; returns whether one was removed.
    */
   public static boolean removeFromList(int queue, Long marker, boolean silent) {
      Vector entries = DeviceRegistry.queueOf(queue);

      for(int i = entries.size() - 1; i >= 0; --i) {
         if(((ChatListItem)entries.elementAt(i)).channel.id.equals(marker)) {
            DeviceRegistry.getInstance().removeQueueItem(queue, i);
            return true;
         }
      }

      return false;
   }

   public static void applyCount(Object[] params) {
      if(params.length >= 1 && params[0] != null) {
         // The Long count is cut to an int before it is passed to mute. An empty array or a null
         // first entry does nothing.
         int count = (int)((Long)params[0]).longValue();
         DeviceRegistry.getInstance().getCurrentChat().mute(count);
      }

   }

   public static void applyFlag(Object[] params) {
      if(params.length >= 1 && params[0] != null) {
         // Expects a Boolean first entry; an empty array or a null entry leaves the setting
         // unchanged.
         boolean visible = ((Boolean)params[0]).booleanValue();
         DeviceRegistry.getInstance().getCurrentChat().setNotificationsOn(visible);
      }

   }

   public static void removeMark(FriendshipLayout mark, int flags) {
      Long partner;
      // Only a non-null, non-negative key is reported to the server, as type 112 with [key, 1].
      // The mark is removed from queue 11 in every case, if it is there.
      if((partner = mark.getKey()) != null && partner.longValue() >= 0L) {
         Object[] args = new Object[]{partner, new Long(1L)};

         try {
            AppCore.getInstance().network.sendMessage(new Long(112L), args);
         } catch (Throwable e) {
            e.printStackTrace();
         }
      }

      Vector marks = DeviceRegistry.getQueue(11);
      int index;
      if((index = marks.indexOf(mark)) >= 0) {
         DeviceRegistry.getInstance().removeQueueItem(11, index);
      }

   }

   public static void requestMeetList() {
      try {
         // Asks for the first page, [[count, 0], false], with count taken from configuration
         // (default 10).
         int count = ConfigValues.getInt("bt-meet.count", 10);
         Object[] request = new Object[]{new Long[]{new Long(count), new Long(0L)}, new Boolean(false)};
         AppCore.getInstance().network.sendMessageWithCallback(new Long(36L), request, new CommandHandler());
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }

   public static void sendAck(Long frameId) {
      try {
         // Type 15 acknowledges one frame id; failures are ignored.
         AppCore.getInstance().network.sendMessage(new Long(15L), new Object[]{frameId});
      } catch (Exception e) {
         ;
      }

   }

   public static void switchList(Long userId, boolean vipFlag) {
      int targetQueue;
      int sourceQueue;
      // true moves the user's item from queue 14 to 13; false moves it from 13 to 14.
      if(vipFlag) {
         targetQueue = 13;
         sourceQueue = 14;
      } else {
         targetQueue = 14;
         sourceQueue = 13;
      }

      Profile user = DeviceRegistry.getInstance().getUser(userId);
      ChatListItem item = null;
      Vector queue = DeviceRegistry.queueOf(sourceQueue);

      try {
         for(int i = 0; i < queue.size(); ++i) {
            ChatListItem candidate;
            // Only the first matching item is removed.
            if((candidate = (ChatListItem)queue.elementAt(i)).channel.equals(user)) {
               DeviceRegistry.getInstance().removeQueueItem(sourceQueue, i);
               item = candidate;
               break;
            }
         }
      } finally {
         // When no item in the source queue matches, a new ToggleItem for the user takes its
         // place.
         if(item == null) {
            item = new ToggleItem(user);
         }

      }

      // The item is posted to the target queue, and the user's change is then announced with event
      // 17.
      DeviceRegistry.getInstance().postQueueEvent(targetQueue, 0, item);
      DeviceRegistry.getInstance().notifyItem(17, user);
   }

   public static void sendGift(Profile to, ItemKey gift, StickerPack stickerPack) {
      // The gift id is recorded before the try, so it stays recorded even when the request fails.
      StickerCategoriesScreen.ratingStickersKey.add(gift.id);

      try {
         MessageItem message = new MessageItem(to, System.currentTimeMillis(), false, true, 4, gift.id);
         // The local dialog shows the gift before request 128, [[recipient, gift]], is sent; the
         // handler gets the message and the sticker pack.
         DeviceRegistry.getInstance().updateDialog(message);
         Long requestId = new Long(128L);
         Long[] ids = new Long[]{to.id, gift.id};
         Object[] args = new Object[]{ids};
         CommandHandler handler = new CommandHandler(requestId, new Object[]{message, stickerPack});
         AppCore.getInstance().network.sendMessageWithCallback(requestId, args, handler);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * hasMore and next forward to the wrapped Enumeration.
    */
   public final boolean hasMore() {
      return this.items.hasMoreElements();
   }

   public final Object next() {
      return this.items.nextElement();
   }

   public Messenger(Enumeration items) {
      this.items = items;
   }
}
