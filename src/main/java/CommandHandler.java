/*
 * Applies the outcome of one server command to the client: the shared registry queues, the current
 * user, open screens, and threads waiting for an answer. A handler is built with a command number
 * (requestCode) and a positional context array (requestArgs). onResponse takes a reply whose code
 * comes in as a parameter. run takes a message for requestCode, and onComplete and update cover
 * the other endings for requestCode, passing codes they do not handle to handleFailure. Payment
 * commands from both onResponse and run end in applyPaymentResult, which reports the status and
 * stores any new balance. The static lastNotified map is shared by every handler and limits how
 * often case 4 raises an alert.
 */
import java.util.Hashtable;
import java.util.Vector;

/**
 * Dispatches replies for one request. onResponse and run switch on a command number, and
 * onComplete and update switch on requestCode. requestArgs holds the context for each command,
 * and each case reads it by position.
 */
public final class CommandHandler implements Job, Cancellable2 {
    /**
     * The command number that onComplete, update and run switch on. onResponse passes it to the
     * login listener. The first two constructors leave it null, and unboxing it in those three
     * methods would then throw a NullPointerException.
     */
    private final Long requestCode; // code
    /**
     * Context whose layout depends on the command. For example, command 2 reads the login at 1,
     * the listener at 2 and the wait screen at 3, while command 31 reads the profile at 0, a
     * boolean array at 1 and a screen that may be null at 2.
     */
    private final Object[] requestArgs; // args
    /**
     * Shared by all handlers. It maps a channel id to the System.currentTimeMillis value of the
     * last alert raised for it in case 4. Nothing here removes entries, so it keeps one entry for
     * each contact that has been alerted.
     */
    private static Hashtable lastNotified = new Hashtable();

    /**
     * With both fields null, only the onResponse cases that read neither can run, such as 26, 36,
     * 42, 72, 73 and 107.
     */
    public CommandHandler() {
        requestCode = null;
        requestArgs = null;
    }

    public CommandHandler(Object[] args) {
        requestCode = null;
        requestArgs = args;
    }

    public CommandHandler(Long code) {
        requestCode = code;
        requestArgs = null;
    }

    public CommandHandler(Long code, Object[] args) {
        requestCode = code;
        requestArgs = args;
    }

    /**
     * Switches on the code argument, not on requestCode, so a handler built without a code can
     * still take replies. Each case reads args by position, and codes with no case are ignored.
     */
    public final void onResponse(Long code, Object[] args) {
        int command;
        // The narrowing cast keeps only the low 32 bits of the long, so a code of 4294967298 (2^32
        // + 2) would be handled as 2.
        switch (command = (int) code.longValue()) {
            // Login reply. args[0] is the success flag, args[1] the profile list, args[2] holds
            // balance and level, and args[3] the elapsed value. On failure only the listener call
            // and the screen close happen.
            case 2: {
                String login = (String) requestArgs[1];
                RequestSink listener = (RequestSink) requestArgs[2];
                BaseScreen screen = (BaseScreen) requestArgs[3];
                try {
                    boolean success;
                    // The flag is kept so that DeferredTask(1) can start only after the listener
                    // has seen the reply.
                    if (success = ((Boolean) args[0]).booleanValue()) {
                        Profile profile = GraphicsContext.readProfile((ItemList) args[1]);
                        ChatChannel user = new ChatChannel(profile.id, login);
                        user.update(profile);
                        // The user is made current first, and its balance and level are filled in
                        // afterwards from indexes 0 and 1 of args[2], each narrowed to int.
                        DeviceRegistry.getInstance().setCurrentUser(user);
                        user.setBalance((int) ((Long[]) args[2])[0].longValue());
                        user.setLevel((int) ((Long[]) args[2])[1].longValue());
                        ((Boolean) args[4]).booleanValue();
                        AppCore.getInstance().setElapsed(((Long) args[3]).longValue());
                        Preferences store = Preferences.getInstance();
                        // sendChoice(0) runs once after registration, and then the flag is cleared
                        // so later logins skip it. It runs before sendChoice(1).
                        if ("yes".equals(store.get("user.", "registered"))) {
                            Messenger.sendChoice(0);
                            store.put("user.", "registered", "no");
                        }
                        Messenger.sendChoice(1);
                        DeviceRegistry.getInstance().startLoaders();
                        // The returned instances are discarded, so each call is made only for what
                        // it does before the static calls on the next lines.
                        RegionCatalog.getInstance();
                        SettingsStore.getInstance();
                        RegionCatalog.selectRegions(SettingsStore.getValue(10L));
                        AppCore.getInstance().callback.showScreen(new DefaultPage(), true);
                    }
                    // Runs on success and on failure alike, and passes this handler's requestCode
                    // rather than the reply's code.
                    listener.onResponse(requestCode, args);
                    if (success) {
                        // Skipped when anything above throws, because the catch returns before
                        // reaching this line.
                        new DeferredTask(1);
                    }
                } catch (Throwable e) {
                    // The error is printed and swallowed. State already set before the failure,
                    // such as the current user, stays in place.
                    e.printStackTrace();
                    return;
                } finally {
                    // Closes the wait screen on every path, including the early return from the
                    // catch.
                    screen.close();
                }
                return;
            }

            // New or changed chat row. requestArgs[0] is filled in place from args[0].
            case 4: {
                RecordRow row = (RecordRow) requestArgs[0];
                GraphicsContext.readRecordRow((ItemList) args[0], row);
                if (row.channel != null) {
                    // The row is taken out of queues 3 to 6, every occurrence each, and then put
                    // at the front of queue 4, so it ends up listed only there.
                    removeFromQueue(3, row);
                    removeFromQueue(4, row);
                    removeFromQueue(5, row);
                    removeFromQueue(6, row);
                    DeviceRegistry.getInstance().insert(4, 0, row);
                    Long lastTime = (Long) lastNotified.get(row.channel.id);
                    long now = System.currentTimeMillis();
                    // alert about the same contact at most once every 15 minutes
                    if (lastTime == null || now - lastTime.longValue() >= 900000L) {
                        NetworkInit.getInstance().signal(1);
                        lastNotified.put(row.channel.id, new Long(now));
                    }
                }
                // Runs whether or not the row has a channel.
                DeviceRegistry.getInstance().setUnreadCount(row.unreadCount);
                return;
            }

            case 8: {
                MessageItem message = (MessageItem) requestArgs[0];
                // args[1] is a result status and args[0] the key that the server gave the sent
                // message.
                int result = (int) ((Long) args[1]).longValue();
                message.setKey((Long) args[0]);
                try {
                    // A tracking failure is swallowed so that the status message below is still
                    // shown.
                    Dispatcher tracker = AppCore.getInstance().network.getTracker();
                    TrackingKey channel = tracker.channel(AppCore.USER_ACTION_STAT);
                    tracker.track(channel, new StringBuffer().append("msg@").append(ConfigValues.getSessionId()).toString());
                } catch (Throwable e) {
                }
                // Statuses 1, 2 and 3 each show their own string, and any other status shows
                // nothing. return and break end the same way here.
                switch (result) {
                    case 1:
                        ActionHandler.showMessage(AppCore.getInstance().getString(489));
                        return;
                    case 2:
                        ActionHandler.showMessage(AppCore.getInstance().getString(490));
                        return;
                    case 3:
                        ActionHandler.showMessage(AppCore.getInstance().getString(491));
                        break;
                    default:
                        break;
                }
                return;
            }

            case 13: {
                // Two slots shared with a waiting thread: slot 0 is the answer and slot 1 is the
                // done flag.
                boolean[] result = (boolean[]) requestArgs[0];
                // The value is written before the waiter is woken. notify wakes a single thread
                // waiting on this same array; result[1] tells it the answer came.
                result[0] = ((Boolean) args[0]).booleanValue();
                synchronized (result) {
                    result[1] = true;
                    result.notify();
                }
                return;
            }

            // Ranking reply. args[1] holds the entries and args[2] holds the user's score and
            // rank.
            case 26: {
                DeviceRegistry registry = DeviceRegistry.getInstance();
                ItemList[] entries = (ItemList[]) args[1];
                Long[] positions = (Long[]) args[2];
                ChatChannel user = registry.getCurrentUser();
                int score = (int) positions[0].longValue();
                // The stored score is only raised, never lowered.
                if (score > user.getScore()) {
                    user.setScore(score);
                }
                user.setRank((int) positions[1].longValue());
                // Queue 7 is emptied and then rebuilt from this reply alone.
                registry.clear(7);
                Vector ranked = new Vector();
                for (int i = 0; i < entries.length; i++) {
                    ItemList entry = entries[i];
                    // Entry 0 is the user's own row. When it is empty it is skipped, and no own
                    // entry is set.
                    if (i == 0 && entry.size() == 0) {
                        continue;
                    }
                    Messenger reader = entry.getModel();
                    Profile contact = GraphicsContext.readProfile((ItemList) reader.next());
                    int points = (int) ((Long) reader.next()).longValue();
                    // The user's own line in the list is not stored as a contact. Its score is
                    // raised only from a listed position (i above 0); other contacts are stored
                    // with their points.
                    if (contact.id.equals(user.id)) {
                        if (points > user.getScore() && i != 0) {
                            user.setScore(points);
                        }
                    } else {
                        contact.setScore(points);
                        registry.putContact(contact);
                    }
                    // For entries [own, A, user, B], A is numbered 1, the user 2 (and setRank(2)),
                    // and B 3, each by its position i.
                    if (i == 0) {
                        registry.setOwnEntry(new NumberedTitle(contact, true, points));
                    } else {
                        if (contact.id.equals(user.id)) {
                            user.setRank(i);
                        }
                        ranked.addElement(new NumberedTitle(contact, false, i));
                    }
                }

                // Nothing is added when every entry was the own row or skipped.
                if (!ranked.isEmpty()) {
                    registry.addAll(7, ConfigValues.toArray(ranked));
                }
                registry.notifyUpdated(17, user);
                return;
            }

            case 27:
                // requestArgs[0] is the index of the queue to append to.
                applyCount(args, ((Integer) requestArgs[0]).intValue());
                return;

            case 31:
                updateContact(args, (Profile) requestArgs[0]);
                return;

            case 36:
                fetchAndSort(args);
                return;

            case 40:
                enqueueContacts(args, (Profile) requestArgs[0], (BaseScreen) requestArgs[1]);
                return;

            case 41:
                addTrackSegments(args, (Profile) requestArgs[0], (ByteUtils) requestArgs[1], (BaseScreen) requestArgs[2]);
                return;

            case 42:
                loadDescriptors(args);
                return;

            // Contact refresh. requestArgs[1] is a Vector of contact ids that are still pending.
            case 51: {
                Profile contact = (Profile) requestArgs[0];
                Vector channels = (Vector) requestArgs[1];
                try {
                    // Listeners are told only when update reports a change, but the contact is
                    // stored either way.
                    if (contact.update(GraphicsContext.readProfile(((ItemList[]) args[1])[0]))) {
                        DeviceRegistry.getInstance().notifyUpdated(17, contact);
                    }
                    DeviceRegistry.getInstance().putContact(contact);
                } finally {
                    // In finally, so the id leaves the pending vector even when reading the reply
                    // throws. handleFailure does the same for this command.
                    channels.removeElement(contact.id);
                }
                return;
            }

            case 54:
                // Status 0 adds a local message to the contact, of kind 1 when the flag is true
                // and kind 2 when it is false, keyed with args[2]. The payment result is applied
                // for every status.
                if ((int) ((Long) args[0]).longValue() == 0) {
                    Long messageId = (Long) args[2];
                    Long contactId = (Long) requestArgs[0];
                    Boolean flag = (Boolean) requestArgs[1];
                    MessageItem message = new MessageItem(DeviceRegistry.getInstance().findContact(contactId), System.currentTimeMillis(), false, true, flag.booleanValue() ? 1 : 2, null);
                    message.setKey(messageId);
                    DeviceRegistry.getInstance().addMessage(message);
                }
                applyPaymentResult(command, args);
                return;

            case 55:
            case 86:
                applyPaymentResult(command, args);
                return;

            case 56:
                // Only status 0 gives the rating reward, and the payment result follows for every
                // status.
                if ((int) ((Long) args[0]).longValue() == 0) {
                    ((RatingScreen) requestArgs[0]).applyRatingReward();
                }
                applyPaymentResult(command, args);
                return;

            case 57:
                // Status 0 adds a kind 3 message that carries an attachment built from the id and
                // text in requestArgs.
                if ((int) ((Long) args[0]).longValue() == 0) {
                    Long messageId = (Long) args[2];
                    Long contactId = (Long) requestArgs[0];
                    Long attachmentId = (Long) requestArgs[1];
                    String text = (String) requestArgs[2];
                    Attachment attachment = new Attachment();
                    attachment.setId(attachmentId);
                    attachment.setText(text);
                    MessageItem message = new MessageItem(DeviceRegistry.getInstance().findContact(contactId), System.currentTimeMillis(), false, true, 3, attachment);
                    message.setKey(messageId);
                    DeviceRegistry.getInstance().addMessage(message);
                }
                applyPaymentResult(command, args);
                return;

            case 62: {
                // Two-slot buffer shared with a waiter. Slot 0 gets the answer, and the failure
                // path stores null there instead.
                Object[] buffer = (Object[]) requestArgs[0];
                buffer[0] = args[0];
                wakeWaiter(buffer);
                return;
            }

            case 72:
                Messenger.applyCount(args);
                return;

            case 73:
                Messenger.applyFlag(args);
                return;

            case 107: {
                // Only element 0 of the list is read. Its first value is skipped, and a false
                // second value brings up the restore prompt.
                Messenger messenger = ((ItemList[]) args[0])[0].getModel();
                messenger.next();
                if (!((Boolean) messenger.next()).booleanValue()) {
                    ActionHandler.showRestorePrompt();
                }
                return;
            }

            case 126:
                loadQueue(args, (DeferredTask) requestArgs[0]);
                return;

            case 127:
                addSegments(args, (StickerPack) requestArgs[0], (DeferredTask) requestArgs[1]);
                return;

            case 128:
                handlePurchase(args, (MessageItem) requestArgs[0], (StickerPack) requestArgs[1]);
                return;

            case 129: {
                StickerPack pack = (StickerPack) requestArgs[0];
                // The SMS path (Messenger.sendStamped) sends no wait dialog.
                BaseScreen screen = requestArgs.length > 1 ? (BaseScreen) requestArgs[1] : null;
                if (screen != null && !screen.isClosed()) {
                    screen.close();
                }
                int status = (int) ((Long) args[0]).longValue();
                // Statuses 0 and 3 activate the first pack in queue 16 with the same packId and
                // report its index. applyPaymentResult then shows the message for that status.
                if (status == 0 || status == 3) {
                    Vector stickerQueue = DeviceRegistry.getQueue(16);
                    for (int stickerIndex = 0; stickerIndex < stickerQueue.size(); stickerIndex++) {
                        StickerPack entry = (StickerPack) stickerQueue.elementAt(stickerIndex);
                        if (entry.packId.equals(pack.packId)) {
                            entry.activate();
                            DeviceRegistry.getInstance().fireChange(16, 2, stickerIndex, entry);
                            break;
                        }
                    }
                }
                applyPaymentResult(command, args);
                return;
            }

            default:
                return;
        }
    }

    /**
     * Switches on requestCode, so that field must not be null.
     */
    public final void onComplete() {
        int command;
        switch (command = (int) requestCode.longValue()) {
            // Unlike update, this also tells the login listener that the request is over.
            case 2:
                ((BaseScreen) requestArgs[3]).close();
                ((RequestSink) requestArgs[2]).onComplete();
                ActionHandler.showStartup();
                return;

            case 31:
                // When slot 0 of the flag array is set, the same command is sent again with this
                // handler as callback, so its answer comes back to onResponse case 31 with the
                // same requestArgs.
                if (((boolean[]) requestArgs[1])[0]) {
                    Profile contact = (Profile) requestArgs[0];
                    try {
                        AppCore.getInstance().network.sendMessageWithCallback(requestCode, new Object[]{contact.id}, this);
                        return;
                    } catch (Exception ex) {
                        // If sending fails, an open screen is closed, the view steps back once,
                        // and the startup view is shown.
                        BaseScreen screen;
                        if ((screen = (BaseScreen) requestArgs[2]) != null && !screen.isClosed()) {
                            screen.close();
                            AppCore.getInstance().callback.goBack(1);
                        }
                        ActionHandler.showStartup();
                        return;
                    }
                }
                return;

            default:
                handleFailure(command);
                return;
        }
    }

    /**
     * Switches on requestCode. Commands other than 2 and 31 go to handleFailure, just as they do
     * from onComplete.
     */
    public final void update(long timeout) {
        int command;
        switch (command = (int) requestCode.longValue()) {
            // Closes the wait screen and shows startup without calling the listener.
            case 2:
                ((BaseScreen) requestArgs[3]).close();
                ActionHandler.showStartup();
                return;

            case 31:
                // Unlike onComplete, an error status does not re-send. It only leaves the screen and
                // shows startup.
                if (((boolean[]) requestArgs[1])[0]) {
                    BaseScreen screen;
                    if ((screen = (BaseScreen) requestArgs[2]) != null && !screen.isClosed()) {
                        screen.close();
                        AppCore.getInstance().callback.goBack(1);
                    }
                    ActionHandler.showStartup();
                }
                return;

            default:
                handleFailure(command);
                return;
        }
    }

    /**
     * Used by onComplete and update for commands they do not handle themselves. Codes without a
     * case here do nothing.
     */
    private void handleFailure(int command) {
        switch (command) {
            case 13:
                // Sets the done flag and wakes one waiter. Slot 0 is not written, so the waiter
                // sees whatever it held before.
                synchronized (requestArgs[0]) {
                    ((boolean[]) requestArgs[0])[1] = true;
                    requestArgs[0].notify();
                }
                return;

            case 40: {
                BaseScreen screen;
                // The error message appears only while the screen is still open. If it was already
                // closed, nothing is shown.
                if (!(screen = (BaseScreen) requestArgs[1]).isClosed()) {
                    screen.close();
                    ActionHandler.showMessage(AppCore.getInstance().getString(384));
                }
                return;
            }

            case 41: {
                BaseScreen screen;
                if (!(screen = (BaseScreen) requestArgs[2]).isClosed()) {
                    screen.close();
                    ActionHandler.showMessage(AppCore.getInstance().getString(386));
                }
                return;
            }

            case 51: {
                Profile contact = (Profile) requestArgs[0];
                ((Vector) requestArgs[1]).removeElement(contact.id);
                return;
            }

            // A null answer lets the waiter tell a failure apart from a reply that put a non-null
            // value in slot 0.
            case 62:
                ((Object[]) requestArgs[0])[0] = null;
                wakeWaiter(requestArgs[0]);
                return;

            // Failures confirm the deferred task, while the reply path calls onCancelled instead.
            case 126:
                ((DeferredTask) requestArgs[0]).onConfirmed();
                return;

            case 127:
                ((DeferredTask) requestArgs[1]).onConfirmed();
                return;

            case 129: {
                BaseScreen screen;
                // The length check skips the path without a wait screen, where requestArgs holds
                // only the pack.
                if (requestArgs.length > 1 && !(screen = (BaseScreen) requestArgs[1]).isClosed()) {
                    screen.close();
                    ActionHandler.showStartup();
                }
                return;
            }

            default:
                return;
        }
    }

    /**
     * obj must be a two-slot Object array that a waiting thread also locks.
     */
    private static void wakeWaiter(Object obj) {
        synchronized (obj) {
            // buffer[1] tells the waiter the answer came, also when it came before the wait
            ((Object[]) obj)[1] = Boolean.TRUE;
            obj.notify();
        }
    }

    /**
     * Maps a payment command to its success string. Any other code returns before status or
     * balance are read.
     */
    private static void applyPaymentResult(int code, Object[] args) {
        int resId;
        switch (code) {
            case 54:
                resId = 220;
                break;
            case 55:
                resId = 476;
                break;
            case 56:
                resId = 252;
                break;
            case 57:
                resId = 380;
                break;
            case 86:
                resId = 140;
                break;
            case 129:
                resId = 498;
                break;
            default:
                return;
        }
        int status = (int) ((Long) args[0]).longValue();
        Dispatcher tracker = AppCore.getInstance().network.getTracker();
        TrackingKey channel = tracker.channel(AppCore.PAYMENT_STAT);
        // Status 0 shows the success string, 1 is only tracked, 2 is tracked and opens help, and 3
        // shows string 511. Other values are neither tracked nor shown.
        switch (status) {
            case 0:
                ActionHandler.showMessage(AppCore.getInstance().getString(resId));
                tracker.track(channel, "payment-success");
                break;
            case 1:
                tracker.track(channel, "payment-wait-sms");
                break;
            case 2:
                tracker.track(channel, "payment-error");
                ActionHandler.showHelp();
                break;
            case 3:
                ActionHandler.showMessage(AppCore.getInstance().getString(511));
                tracker.track(channel, "payment-repeat");
                break;
            default:
                break;
        }
        // An optional new balance is stored. Example: command 55 with args {0, 150} shows string
        // 476, tracks a success and sets the balance to 150.
        if (args.length >= 2 && args[1] != null) {
            int balance = (int) ((Long) args[1]).longValue();
            DeviceRegistry.getInstance().getCurrentUser().setBalance(balance);
        }
    }

    /**
     * Looks the queue up again on each pass, because removeAt shifts the indexes. The loop stops
     * only when indexOf returns -1, so every occurrence goes.
     */
    private static void removeFromQueue(int tag, RecordRow recordRow) {
        int index;
        do {
            if ((index = DeviceRegistry.getQueue(tag).indexOf(recordRow)) >= 0) {
                DeviceRegistry.getInstance().removeAt(tag, index);
            }
        } while (index != -1);
    }

    private static void enqueueContacts(Object[] fields, Profile contact, BaseScreen screen) {
        Vector categories;
        // The categories from args[1] are loaded only into an empty queue 15. A later reply leaves
        // an already filled queue as it is.
        if ((categories = DeviceRegistry.getQueue(15)).isEmpty()) {
            Long[] tagsArray = (Long[]) fields[1];
            for (int i = 0; i < tagsArray.length; i++) {
                categories.addElement(new ByteUtils(tagsArray[i]));
            }
        }
        // The gift form opens only while the wait screen is still open.
        if (!screen.isClosed()) {
            screen.close();
            new DeferredTask(new GiftCategoriesForm(contact));
        }
    }

    private static void loadQueue(Object[] data, DeferredTask task) {
        Vector packs;
        // Queue 16 is filled only when empty. Each entry holds six numbers (packId, groupId, mode,
        // stuff, start, end) and then a flag array.
        if ((packs = DeviceRegistry.getQueue(16)).isEmpty()) {
            ItemList[] root = (ItemList[]) data[1];
            for (int idx = 0; idx < root.length; idx++) {
                Messenger holder = root[idx].getModel();
                Long[] tags = (Long[]) holder.next();
                Long packId = tags[0];
                Long groupId = tags[1];
                int mode = (int) tags[2].longValue();
                int stuff = (int) tags[3].longValue();
                long start;
                // Only a start above zero is converted to local time, and an end only when it is
                // not zero, so 0 stays 0 in both.
                if ((start = tags[4].longValue()) > 0L) {
                    start = ConfigValues.toLocalTime(start);
                }
                long end;
                if ((end = tags[5].longValue()) != 0L) {
                    end = ConfigValues.toLocalTime(end);
                }
                Boolean[] flags = (Boolean[]) holder.next();
                flags[0].booleanValue();
                boolean flag2 = flags[1].booleanValue();
                StickerPack pack = new StickerPack(packId, groupId, mode, stuff, start);
                pack.setExpiresAt(end);
                pack.setActive(flag2);
                packs.addElement(pack);
            }
        }
        // Called whether or not the queue was filled.
        task.onCancelled();
    }

    private static void addSegments(Object[] data, StickerPack pack, DeferredTask task) {
        Long[] segments = (Long[]) data[1];
        // Stickers are loaded into the pack only once. A pack that already has stickers keeps
        // them.
        if (pack.stickers.isEmpty()) {
            for (int idx = 0; idx < segments.length; idx++) {
                pack.stickers.addElement(new ItemKey(segments[idx]));
            }
        }
        task.onCancelled();
    }

    private static void handlePurchase(Object[] data, MessageItem todoItem, StickerPack pack) {
        todoItem.setKey((Long) data[0]);
        // Only status 4 changes anything beyond the key. It deactivates the pack, reports its
        // index in queue 16 (found with equals), and opens the payment prompt.
        switch ((int) ((Long) data[1]).longValue()) {
            case 4: {
                pack.setActive(false);
                Vector vectorItem4 = DeviceRegistry.getQueue(16);
                for (int index = 0; index < vectorItem4.size(); index++) {
                    if (vectorItem4.elementAt(index).equals(pack)) {
                        DeviceRegistry.getInstance().fireChange(16, 2, index, pack);
                        break;
                    }
                }
                ActionHandler.showPaymentPrompt(pack);
                break;
            }
            default:
                break;
        }
    }

    private static void addTrackSegments(Object[] data, Profile contact, ByteUtils category, BaseScreen screen) {
        Long[] tracks = (Long[]) data[1];
        // As with enqueueContacts, the list is filled only when empty, and the screen only opens
        // while the wait screen is open.
        if (category.items.isEmpty()) {
            for (int idx = 0; idx < tracks.length; idx++) {
                category.items.addElement(new ActionTarget(tracks[idx]));
            }
        }
        if (!screen.isClosed()) {
            screen.close();
            new DeferredTask(new PresentsScreen(contact, category));
        }
    }

    private static void applyCount(Object[] data, int queue) {
        try {
            ItemList[] results = (ItemList[]) data[1];
            for (int idx = 0; idx < results.length; idx++) {
                // Each entry is appended at the current end of the queue. Entries inserted before
                // a failure stay in place.
                DeviceRegistry.getInstance().insert(queue, DeviceRegistry.getQueue(queue).size(), GraphicsContext.readLongKeyedEntry(results[idx]));
            }
            return;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return;
        }
    }

    private static void fetchAndSort(Object[] data) {
        try {
            ItemList[] items = (ItemList[]) data[1];
            for (int i = 0; i < items.length; i++) {
                // Each row goes to queue 6 when it has a channel and to queue 5 when it does not,
                // one addAll per row. An error ends the loop silently, and earlier rows remain.
                ChatListItem item = GraphicsContext.readRecordRow(items[i], null);
                Vector withContact = new Vector();
                Vector withoutContact = new Vector();
                if (item.channel != null) {
                    withContact.addElement(item);
                } else {
                    withoutContact.addElement(item);
                }
                if (withContact.size() > 0) {
                    DeviceRegistry.getInstance().addAll(6, ConfigValues.toArray(withContact));
                }
                if (withoutContact.size() > 0) {
                    DeviceRegistry.getInstance().addAll(5, ConfigValues.toArray(withoutContact));
                }
            }
            return;
        } catch (Throwable ignored) {
            return;
        }
    }

    private static void loadDescriptors(Object[] data) {
        ItemList[] items = (ItemList[]) data[1];
        Object[] descriptors = new Object[items.length];
        // Each item holds an id and three texts. All descriptors are added to queue 12 in one
        // call, so a bad item means none are added.
        for (int i = 0; i < items.length; i++) {
            Messenger reader = items[i].getModel();
            Long id = (Long) reader.next();
            String[] texts = (String[]) reader.next();
            descriptors[i] = new Descriptor(id, texts[0], texts[1], texts[2]);
        }
        DeviceRegistry.getInstance().addAll(12, descriptors);
    }

    private static void updateContact(Object[] data, Profile currentProfile) {
        Profile menuitem = GraphicsContext.readProfile((ItemList) data[0]);
        String[] texts = (String[]) data[1];
        menuitem.setNickname(texts[0]);
        menuitem.setLocation(texts[1]);
        menuitem.setAvatar(texts[2]);
        menuitem.setRegionCode(texts[3]);
        Long[] times = (Long[]) data[2];
        // Last seen is converted to local time, but the registration date is stored as received.
        menuitem.setLastSeen(new Long(ConfigValues.toLocalTime(times[0].longValue())));
        menuitem.setRegistrationDate(new Long(times[1].longValue()));
        Long[] numbers = (Long[]) data[3];
        menuitem.setLevel((int) numbers[0].longValue());
        menuitem.setRating((int) numbers[1].longValue());
        menuitem.setRegion((int) numbers[2].longValue());
        menuitem.setDislikes((int) numbers[3].longValue());
        boolean mutual = ((Boolean) data[4]).booleanValue();
        // Must run before setMutual and update, because it compares the old mutual state with the
        // new one. == and != bind tighter than &, so it means hasContact and (old state is 1) !=
        // mutual. Example: a listed contact with old state 1 and mutual false gives true, which
        // moves it to the other list.
        boolean mutualChanged = DeviceRegistry.getInstance().getCurrentUser().hasContact(currentProfile.id)
                & currentProfile.getMutualState() == 1 != mutual;
        menuitem.setMutual(mutual);
        currentProfile.update(menuitem);
        DeviceRegistry.getInstance().putContact(currentProfile);
        DeviceRegistry.getInstance().notifyUpdated(17, currentProfile);
        if (mutualChanged) {
            Messenger.switchList(currentProfile.id, currentProfile.getMutualState() == 1);
        }
    }

    /**
     * Switches on requestCode, with args shaped by that command.
     */
    public final void run(Object[] args) {
        int command;
        switch (command = (int) requestCode.longValue()) {
            case 9: {
                MessageItem message = GraphicsContext.readMessageItem((ItemList) args[0]);
                DeviceRegistry.getInstance().addMessage(message);
                NetworkInit.getInstance().signal(0);
                return;
            }

            case 18: {
                Long contactId = (Long) args[0];
                boolean flag = ((Boolean) args[1]).booleanValue();
                DeviceRegistry.getInstance().getCurrentUser().addContact(contactId);
                DeviceRegistry.getInstance().markContact(contactId, flag);
                Messenger.switchList(contactId, flag);
                return;
            }

            case 21: {
                BluetoothHelper basehelper;
                // No Bluetooth helper means the device report is dropped.
                if ((basehelper = DeviceScanner.getInstance().getBluetooth()) != null) {
                    basehelper.reportNetworkDevice((String) args[0]);
                }
                return;
            }

            case 22: {
                ChatItem dialog;
                // A dialog is skipped only when it is both the current user's own and of type 2.
                // Any other dialog goes to the front of queue 2.
                if (!(dialog = GraphicsContext.readChatItem((ItemList) args[0], true)).channel.id.equals(
                        DeviceRegistry.getInstance().getCurrentUser().id) || dialog.type != 2) {
                    DeviceRegistry.getInstance().insert(2, 0, dialog);
                    NetworkInit.getInstance().signal(2);
                }
                return;
            }

            case 29: {
                String region = (String) args[1];
                // The region string in args[1] chooses the queue that takes the new entry.
                int queue = RegionCatalog.classifyRegion(region);
                DeviceRegistry.getInstance().insert(queue, 0, GraphicsContext.readLongKeyedEntry((ItemList) args[0]));
                RegionCatalog.getInstance().addRegion(RegionCatalog.getInstance().getRegion(region));
                NetworkInit.getInstance().signalUpdate();
                return;
            }

            case 34: {
                Long contactId = (Long) args[0];
                DeviceRegistry.getInstance().getCurrentUser().removeContact(contactId);
                Messenger.removeFromList(1, contactId, false);
                return;
            }

            // Friendship answer. The contact is recorded and marked, and its pending request is
            // replaced with a toggle entry in queue 13 when accepted or queue 14 when declined.
            case 35: {
                Profile currentProfile = GraphicsContext.readProfile((ItemList) args[0]);
                boolean accepted = ((Boolean) args[1]).booleanValue();
                DeviceRegistry.getInstance().getCurrentUser().addContact(currentProfile.id);
                DeviceRegistry.getInstance().markContact(currentProfile.id, accepted);
                currentProfile.setMutual(accepted);
                Messenger.removeFromList(1, currentProfile.id, false);
                Vector pendingQueue = DeviceRegistry.getQueue(11);
                int targetIndex = -1;
                for (int scan = 0; scan < pendingQueue.size(); scan++) {
                    Object candidate;
                    // Exact class match, so subclasses are not considered. Only the first mode 3
                    // entry for this profile is removed.
                    if ((candidate = pendingQueue.elementAt(scan)).getClass() == FriendshipLayout.class) {
                        FriendshipLayout entry = (FriendshipLayout) candidate;
                        if (entry.mode == 3 && entry.channel.equals(currentProfile)) {
                            targetIndex = scan;
                            break;
                        }
                    }
                }
                if (targetIndex >= 0) {
                    DeviceRegistry.getInstance().removeAt(11, targetIndex);
                }
                DeviceRegistry.getInstance().insert(accepted ? 13 : 14, 0, new ToggleItem(currentProfile));
                DeviceRegistry.getInstance().notifyUpdated(17, currentProfile);
                return;
            }

            case 43: {
                Long key = (Long) args[0];
                // Queues 8, 9 and 10 are searched in that order, and the method returns after the
                // first entry with this key is removed.
                int[] queues = {8, 9, 10};
                for (int node = 0; node < queues.length; node++) {
                    int queue = queues[node];
                    if (!DeviceRegistry.getQueue(queue).isEmpty()) {
                        Vector entries = DeviceRegistry.queueOf(queue);
                        for (int index = 0; index < entries.size(); index++) {
                            if (key.equals(((LongKeyedEntry) entries.elementAt(index)).key)) {
                                DeviceRegistry.getInstance().removeAt(queue, index);
                                return;
                            }
                        }
                    }
                }
                return;
            }

            case 53: {
                ChatChannel user = DeviceRegistry.getInstance().getCurrentUser();
                int balance = (int) ((Long) args[0]).longValue();
                // A message is shown only when the balance actually changed.
                if (user.getBalance() != balance) {
                    DeviceRegistry.getInstance().getCurrentUser().setBalance(balance);
                    ActionHandler.showMessage(AppCore.getInstance().getString(473));
                }
                return;
            }

            case 54:
            case 55:
            case 56:
            case 57:
            case 86:
                applyPaymentResult(command, args);
                return;

            case 72: {
                Messenger.applyCount(args);
                String text = AppCore.getInstance().getString(433);
                // The text goes to a download prompt only when the config value "ua.enable" equals
                // "true", ignoring case.
                if (ConfigValues.getString("ua.enable", "false").equalsIgnoreCase("true")) {
                    ActionHandler.showDownloadPrompt(text);
                    return;
                }
                ActionHandler.showMessage(text);
                return;
            }

            case 73:
                Messenger.applyFlag(args);
                return;

            case 110: {
                FriendshipLayout badge = GraphicsContext.readFriendshipLayout((ItemList) args[0]);
                ChatListItem item = badge;
                // Mode 4 first removes the channel from list 1. The badge then goes to the front
                // of queue 11 in every mode.
                if (badge.mode == 4) {
                    Messenger.removeFromList(1, item.channel.id, false);
                }
                DeviceRegistry.getInstance().insert(11, 0, item);
                NetworkInit.getInstance().signal(0);
                return;
            }

            case 129: {
                // Unlike onResponse case 129, the pack matching args[2] is activated whatever the
                // status.
                Long stickerId = (Long) args[2];
                Vector stickerQueue = DeviceRegistry.getQueue(16);
                for (int stickerIndex = 0; stickerIndex < stickerQueue.size(); stickerIndex++) {
                    StickerPack entry;
                    if ((entry = (StickerPack) stickerQueue.elementAt(stickerIndex)).packId.equals(stickerId)) {
                        entry.activate();
                        DeviceRegistry.getInstance().fireChange(16, 2, stickerIndex, entry);
                        break;
                    }
                }
                applyPaymentResult(command, args);
                return;
            }

            default:
                return;
        }
    }
}
