/*
 * Runs the start-up synchronisation with the server and afterwards a periodic poll. The first run
 * sends a batch of one-off requests, queues paged list requests in tasks, sends the first of them,
 * sets the static initialized flag and schedules itself to repeat; every later run sends only one
 * request. Replies addressed to this object come back through onResponse, which registers offers,
 * stores settings and advances a sequence of local messages kept in setting 15. The static
 * accessors let code outside the instance reach the queue, send the next queued request and read
 * the stored references.
 */
import java.io.IOException;
import java.util.TimerTask;
import java.util.Vector;

public final class SyncTask extends TimerTask implements Runnable,Cancellable2
{
    // local data store
    private final DeviceRegistry database;

    // application core
    private final AppCore service;

    // current chat properties
    private final ChatChannel listStore;

    // task list
    private final Vector tasks;

    // total friends count
    private final static int friendsCount = ConfigValues.getInt("friends.count",150);

    // application initialized
    private static boolean initialized;

    // cached class references
    static Class firstCachedClass;
    static Class secondCachedClass;

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
     * same message, so callers need no try block.
     */
    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    /**
     * SyncTask constructor
     */
    public SyncTask()
    {
        // The value read here is discarded; run reads chunk.size again for its batch size.
        ConfigValues.getInt("chunk.size",10);
        database = DeviceRegistry.getInstance();
        service = AppCore.getInstance();
        tasks = new Vector();
        // The current chat is captured once, so listStore keeps the channel that was current when
        // this task was built.
        listStore = database.getCurrentChat();
    }

    /**
     * dispatch all synchronization commands to the server
     */
    public final void run()
    {
        // после инициализации отправляем только периодический запрос
        if(initialized)
        {
            // Because initialized is static, this short path applies to every SyncTask once any
            // instance has finished a full run; a failed send is only printed, and the next period
            // tries again.
            try
            {
                AppCore.getInstance().network.sendMessageWithCallback(new Long(26),new Object[0],new CommandHandler());
            }
            catch(Throwable err)
            {
                err.printStackTrace();
            }

            return;
        }

        // статистика инициализации приложения
        Dispatcher tracker = AppCore.getInstance().network.getTracker();
        // Tracking starts before any request and ends at the end of run, so the tracked span
        // covers the whole start-up sequence.
        TrackingKey key = tracker.startTracking(AppCore.SYSTEM_ACTION_STAT);
        
        // запрашиваем стартовые данные с сервера
        try
        {
            SyncTask sync = this;
            // The replies to 60 and 135 come back to onResponse below, where 60 registers coin
            // offers and 135 sets the current offer tag.
            service.network.sendMessageWithCallback(new Long(60),new Object[0],sync);

            // запрос платежной информации, если она включена
            if(ConfigValues.getString("payment-info.activated","true").equalsIgnoreCase("true"))
            {
                // Sent only when the config string equals true, ignoring case; a missing key
                // defaults to true.
                sync.service.network.sendMessageWithCallback(new Long(135),new Object[0],sync);
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        // ставим в очередь запрос списка друзей
        int friendsBatch = ConfigValues.getInt("frinds.chunk.size",50);
        // With the defaults this queues a friends request with a total of 150 and a batch size of
        // 50.
        tasks.addElement(new PagedRequest(this,17,friendsCount, friendsBatch,"friends"));

        // получаем входящие и исходящие сообщения
        int batchSize = ConfigValues.getInt("chunk.size",10);
        int totalMessages = ConfigValues.getInt("msg.count",20);
        Vector converstationIds = new Vector();
        // The incoming and outgoing requests and the notifications request share one
        // converstationIds vector; sendNextTask turns the name into the incoming flag for command
        // 10.
        tasks.addElement(new PagedRequest(this,10,totalMessages,batchSize,"incoming",new Object[]{converstationIds}));
        tasks.addElement(new PagedRequest(this,10,totalMessages,batchSize,"outgoing",new Object[]{converstationIds}));

        // request for notifications
        int totalNotifications = ConfigValues.getInt("notifications.count",20);
        tasks.addElement(new PagedRequest(this,111,totalNotifications,batchSize,"notifications",new Object[]{converstationIds}));

        // request for events
        int totalEvents = ConfigValues.getInt("events.count", 10);
        // No extra args are given; for command 23, sendNextTask reads args[0] only when offset is
        // non-zero.
        tasks.addElement(new PagedRequest(this,23,totalEvents,batchSize,"events"));

        try
        {
            // The reply goes to a new CommandHandler, not to this task.
            AppCore.getInstance().network.sendMessageWithCallback(new Long(72),new Object[0],new CommandHandler());
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        try
        {
            // The reply reaches onResponse case 73, which passes the payload to
            // Messenger.applyFlag.
            AppCore.getInstance().network.sendMessageWithCallback(new Long(73),new Object[0],this);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        // запрашиваем настройки с сервера
        try
        {
            // The reply to the settings request (0x51, which is 81) is written into SettingsStore
            // by onResponse case 81; an IOException here is dropped without output.
            requestSettings();
        }
        catch (IOException ex)
        {
            // ignore any exception
        }

        try
        {
            // The reply drives the setting-15 message sequence in onResponse case 107.
            AppCore.getInstance().network.sendMessageWithCallback(new Long(107),new Object[]{new Object[]{new Long[]{new Long(0),new Long(4)}}},this);
        }
        catch (IOException ex)
        {
            // ignore any exception
        }

        // запрашиваем профайлы для просмотра
        int totalFellows = ConfigValues.getInt("fellow.count",10);
        // The queue now holds, in order, friends, incoming, outgoing, notifications, events and
        // fellows.
        tasks.addElement(new PagedRequest(this,104,totalFellows,batchSize,"fellows"));

        // перейти к загрузке сообщений
        Messenger.requestMeetList();
        // Only the head of the queue is sent here; each later task waits until sendNextTask runs
        // again, directly or through runNextTask.
        sendNextTask();

        // запрос рекламы
        if(ConfigValues.getInt("ad.count", 0) > 0)
        {
            try
            {
                // The ad request is built only when ad.count is above zero, which the default of 0
                // never is; it carries the count, a zero and the locale.
                String locale = AppCore.getLocale();
                AppCore.getInstance().network.sendMessageWithCallback(new Long(42),new Object[]{
                    new Long[]
                    {
                        new Long(ConfigValues.getInt("ad.count",0)),
                        new Long(0)
                    },
                    locale
                },new CommandHandler());
            }
            catch(IOException err)
            {
                err.printStackTrace();
            }
        }

        // теперь приложение инициализировано
        SyncTask.initialized = true;

        // configure new periodic task
        AppCore.schedulePeriodic(this,1000,60000 * 60);

        // остановить статистику
        tracker.track(key,"init@"+ConfigValues.getTimestamp());
    }

    /**
     * flush task queue
     */
    private void sendNextTask()
    {
        // An empty queue ends the chain of paged requests.
        if(tasks.isEmpty())
            return;

        // вынимаем задачу из начала очереди
        PagedRequest task = (PagedRequest)tasks.elementAt(0);
        // The task is removed before sending, so a send that throws drops this list and the next
        // one starts, as after an error reply or a timeout.
        tasks.removeElementAt(0);

        try
        {

            Long cookie;
            switch(task.command)
            {
                // Messages use Messenger.pack with a Boolean: true when the name is incoming,
                // false for any other name such as outgoing.
                case 10: // request for some messages included converstationId field
                    Boolean incomingIndicator = null;
                    if(task.command == 10)
                        incomingIndicator = new Boolean("incoming".equals(task.name));
                    
                    AppCore.getInstance().network.sendMessageWithCallback(new Long(task.command),Messenger.pack(task.count,task.offset,incomingIndicator),task);
                    break;
                case 12:
                    // Case 12 expects args[0] to hold a Long, which is sent after count and offset
                    // in one Long array.
                    cookie = (Long)task.args[0];
                    AppCore.getInstance().network.sendMessageWithCallback(new Long(task.command),new Object[]{new Long[]
                    {
                        new Long(task.count),
                        new Long(task.offset),
                        cookie
                    }},task);
                    break;
                case 23: // events
                    // The first page, at offset 0, sends a null second value; later pages send
                    // args[0].
                    cookie = task.offset == 0 ? null : (Long)task.args[0];
                    AppCore.getInstance().network.sendMessageWithCallback(new Long(23),new Object[]{new Long(task.count),cookie},task);
                    break;
                default:
                    // The other commands queued by run (17, 111 and 104) take this branch with no
                    // incoming flag.
                    AppCore.getInstance().network.sendMessageWithCallback(new Long(task.command),Messenger.pack(task.count,task.offset,null),task);
                    break;
            }
        }
        catch (Exception ex)
        {
            // Each failure consumes one task before recursing, so the recursion is at most as deep
            // as the queue is long.
            sendNextTask();
        }
    }

    /**
     * запросить у сервера настройки пользователя
     * @throws IOException
     */
    private void requestSettings()
        throws IOException
    {
        // read settings
        SettingsStore.getInstance();
        // Settings codes are the keys of the preference group with the settings. prefix.
        ItemList store = Preferences.getInstance().getGroup("settings.");

        store.contains(String.valueOf(15L));

        // собираем коды настроек
        Long[] codes = new Long[store.size()];
        // codes is sized by store.size() and filled from the iterator; each key must be decimal
        // text, or parseLong throws NumberFormatException.
        Messenger inputStream = store.getModel();
        for(int n = 0;inputStream.hasMore();n++)
        {
            codes[n] = new Long(Long.parseLong((String)inputStream.next()));
        }

        // запрашиваем сами даннные
        AppCore.getInstance().network.sendMessageWithCallback(new Long(0x51),new Object[]{codes},this);
    }

    /**
     * handle server responses
     * @param commandCode - received command unique code
     * @param payload - decoded command arguments
     */
    public final void onResponse(Long commandCode,Object[] payload)
    {
        // Reply codes with no case below are ignored.
        switch((int)commandCode.longValue())
        {
            case 73:
                Messenger.applyFlag(payload);
                break;
            case 135:
                CoinOffer.setCurrentTag((String)payload[0]);
                break;
            case 60:
                // Each offer must be a String array of at least seven entries, and entry 4 must
                // parse as an int; the offer is registered under entry 0, its tag.
                Object rawOffers[] = (Object[])payload[0];
                for(int offerIndex = 0;offerIndex < rawOffers.length; offerIndex++)
                {
                    String offerDetails[] = (String[])rawOffers[offerIndex];
                    String offerTag = offerDetails[0];
                    CoinOffer current = new CoinOffer
                    (
                        offerTag,
                        offerDetails[1],
                        offerDetails[2],
                        offerDetails[3],
                        Integer.parseInt(offerDetails[4]),
                        offerDetails[5],
                        offerDetails[6]
                    );

                    CoinOffer.register(offerTag,current);
                }

                break;
            case 81:
                // Malformed replies are ignored rather than partly applied.
                if(payload.length < 2 || payload[0] == null || payload[1] == null)
                {
                    return;
                }

                // codes and values are parallel arrays, so values needs at least as many entries
                // as codes.
                Long codes[] = (Long[])payload[0];
                String values[] = (String[])payload[1];
                for(int comCodeIndex = 0; comCodeIndex < codes.length; comCodeIndex++)
                {
                    long comCode = codes[comCodeIndex].longValue();
                    String value = values[comCodeIndex];
                    SettingsStore.getInstance().setValue(comCode,value,true);

                    // задан регион по умолчанию
                    if(comCode == 10)
                    {
                        RegionCatalog.getInstance();
                        // Setting 10 also reselects regions from its value.
                        RegionCatalog.selectRegions(value);
                    }

                    // сервер коннекта изменен
                    if(comCode == 11)
                    {
                        try
                        {
                            // Setting 11 sets the volume from its value; a non-numeric value or
                            // any other error is swallowed, leaving the setting stored anyway.
                            NetworkInit.getInstance().setVolume(Integer.parseInt(value));
                        }
                        catch(Throwable err)
                        {
                            // ignore
                        }
                    }
                }

                break;
            case 107:
                ItemList attributes[] = (ItemList[])payload[0];
                Messenger iter = attributes[0].getModel();
                // The first attribute value is skipped; the second is read as a Boolean and
                // auto-unboxed.
                iter.next();
                boolean momentsFetcher = (Boolean)iter.next();

                if(!momentsFetcher)
                {

                    String state;
                    SettingsStore.getInstance();
                    // Setting 15 steps through states, one per reply whose flag is false: null
                    // queues 82 and 83 and stores 2, then 2 queues 84 and stores 3, then 3 queues
                    // 85 and 86, stores an empty value, sends 108 and sets mode 0. Any other
                    // value, including the empty one, does nothing, so the sequence stops after
                    // the third step.
                    state = SettingsStore.getValue(15L);

                    // (null, first time init)
                    if(state.equalsIgnoreCase("null"))
                    {
                        queueCommand(82);
                        queueCommand(83);
                        SettingsStore.getInstance().setValue(15L,"2",true);
                        break;
                    }

                    // 2
                    if(state.equals("2"))
                    {
                        queueCommand(84);
                        SettingsStore.getInstance().setValue(15L,"3",true);
                        break;
                    }

                    // 3
                    if(state.equals("3"))
                    {
                        queueCommand(85);
                        queueCommand(86);
                        SettingsStore.getInstance().setValue(15L,"",true);
                        try
                        {
                            // Sent without a callback, with the same argument shape as request
                            // 107.
                            AppCore.getInstance().network.sendMessage(new Long(108),new Object[]{new Object[]{new Long[]{new Long(0),new Long(4)}}});
                        }
                        catch (IOException ex)
                        {
                            // ignore any exception
                        }

                        NetworkInit.getInstance().setMode(0);
                    }
                }

                break;

        }
    }

    /**
     * Добавляет локальное сообщение с текстом ресурса
     * @param messageCode код строки ресурса
     */
    private void queueCommand(int messageCode)
    {
        Profile sharedView = database.getUser(Profile.getServiceId());
        // The message is attributed to the user with the service id, and its text is the resource
        // string for messageCode.
        MessageItem item = new MessageItem(sharedView,System.currentTimeMillis(),true,false,0,AppCore.getInstance().getString(messageCode));
        // The key is the negated resource code, so, for example, resource 82 gives key -82.
        item.setKey(new Long(-messageCode));
        database.addMessage(item);
    }

    /**
     * idle handler
     */
    public final void onComplete()
    {

    }

    /**
     * periodic handler
     * @param millis
     */
    public final void update(long millis)
    {

    }

    // access to internal fields
    static Vector getTasks(SyncTask sync)
    {
        // The static accessors below expose private state to code outside the instance.
        return sync.tasks;
    }

    // send next task request method
    static void runNextTask(SyncTask sync)
    {
        // Lets the handler of a finished paged request start the next queued one.
        sync.sendNextTask();
    }

    static ChatChannel getListStore(SyncTask sync)
    {
        return sync.listStore;
    }

    static int getFriendsCount()
    {
        // The friends total is read from config once, when the class loads.
        return friendsCount;
    }
    
    static DeviceRegistry getDatabase(SyncTask sync)
    {
        return sync.database;
    }
}
