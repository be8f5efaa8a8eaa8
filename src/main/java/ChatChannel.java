/*
 * Keeps a group profile's member ids, an unread counter, notification and mute settings, and one
 * pending mute timer whose firing calls run, which shows message 429. Most of the later methods
 * are aliases: the contact, message and muted queries all go to the member list, the balance reads
 * and writes the same field as the unread count, and the rank is stored as the rating. Removing a
 * member also unselects it in the device registry, drops it from messenger list 13 or else 14, and
 * notifies channel 17 with the user's object.
 */
import java.util.TimerTask;
import java.util.Vector;

public final class ChatChannel extends Profile implements Runnable {

    /**
     * Member ids as Long values, with no duplicates and never this channel's own id, since
     * addMember enforces both.
     */
    private final Vector members = new Vector();
    /**
     * Shared by getUnreadCount/setUnreadCount and getBalance/setBalance, so writing either pair
     * changes what the other returns.
     */
    private int unreadCount = 0;
    private int mutePeriod;
    private boolean notificationsOn = true;
    /**
     * Absolute wall-clock time in ms; mute(30) at time T stores T + 1,800,000, and run does not
     * reset it.
     */
    private long muteEndTime;
    /**
     * At most one live timer: mute cancels the old one before scheduling the new one.
     */
    private TimerTask muteTimer;
    public final String title;

    static {
        new RatingComparator((byte) 3);
    }

    public ChatChannel(Long channelId, String title) {
        super(channelId);
        this.title = title;
        // Every channel made by this constructor is marked as a group.
        setGroup(true);
    }

    public final int getUnreadCount() {
        return unreadCount;
    }

    public final void setUnreadCount(int count) {
        unreadCount = count;
    }

    /**
     * The own-id check comes first, so a channel never lists itself; a null memberId throws at
     * equals.
     */
    public final void addMember(Long memberId) {
        if (memberId.equals(id)) {
            return;
        }
        if (!members.contains(memberId)) {
            members.addElement(memberId);
        }
    }

    public final void removeMember(Long memberId) {
        members.removeElement(memberId);
        DeviceRegistry.getInstance().unselect(memberId);
        // List 14 is tried only when the removal from list 13 returns false.
        if (!Messenger.removeFromList(13, memberId, false)) {
            Messenger.removeFromList(14, memberId, false);
        }
        // Runs even if the id was not a member, so rows for that user are told on channel 17
        // either way.
        DeviceRegistry.getInstance().notifyItem(17,
                DeviceRegistry.getInstance().getUser(memberId));
    }

    public final boolean hasMember(Long memberId) {
        return members.contains(memberId);
    }

    public final int getMemberCount() {
        return members.size();
    }

    public final void setMutePeriod(int period) {
        mutePeriod = period;
    }

    public final int getMutePeriod() {
        return mutePeriod;
    }

    public final void setNotificationsOn(boolean enabled) {
        notificationsOn = enabled;
    }

    public final boolean getNotificationsOn() {
        return notificationsOn;
    }

    public final void mute(int durationMinutes) {
        // The long literal makes the product long, so 60000 minutes gives 3,600,000,000 ms instead
        // of an overflowed int.
        long durationMillis = durationMinutes * 60000L;
        muteEndTime = System.currentTimeMillis() + durationMillis;
        // Cancelling first keeps an earlier, longer mute from firing run after this one is set.
        if (muteTimer != null) {
            muteTimer.cancel();
        }
        // This object is the scheduled Runnable, so run executes once the delay has elapsed.
        muteTimer = AppCore.schedule(this, durationMillis);
    }

    // Runs when the scheduled mute timer fires.
    public final void run() {
        ActionHandler.showMessage(AppCore.getInstance().getString(429));
    }

    public final long getMuteEndTime() {
        return muteEndTime;
    }

    /**
     * The coin balance, held in unreadCount.
     */
    public final int getBalance() {
        return unreadCount;
    }

    public final void setBalance(int balance) {
        unreadCount = balance;
    }

    /**
     * Position in the ranking, shown as the rating.
     */
    public final void setRank(int rank) {
        // The rank goes into the inherited rating field; no separate rank is kept.
        setRating(rank);
    }

    public final Long getUserId() {
        return id;
    }

    /**
     * addContact, removeContact, hasContact, isContact, hasMessage and getContactCount all
     * delegate to the member methods, so the members are the contacts.
     */
    public final void addContact(Long memberId) {
        addMember(memberId);
    }

    public final void removeContact(Long memberId) {
        removeMember(memberId);
    }

    public final boolean hasContact(Long memberId) {
        return hasMember(memberId);
    }

    public final boolean isContact(Long memberId) {
        return hasMember(memberId);
    }

    public final boolean hasMessage(Long memberId) {
        return hasMember(memberId);
    }

    public final int getContactCount() {
        return getMemberCount();
    }

    /**
     * A contact's shown data changed: its rows are told on channel 17.
     */
    public final void updateEntry(Long memberId) {
        // Ids that are not members are ignored, so only rows of members get the update.
        if (hasMember(memberId)) {
            DeviceRegistry.getInstance().notifyItem(17, DeviceRegistry.getInstance().getUser(memberId));
        }
    }

    /**
     * Names of contacts are drawn in the gender colours.
     */
    public final boolean isMuted(Long memberId) {
        // Returns plain membership, the same answer as hasMember.
        return hasMember(memberId);
    }

    /**
     * Default of the search gender choice: the other gender than the user's own.
     */
    public final boolean isNoPhotoDefault() {
        // Returns this channel's own isMale flag.
        return isMale();
    }
}
