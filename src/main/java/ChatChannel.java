import java.util.TimerTask;
import java.util.Vector;

/**
 * Group profile with a member id list, an unread count and a mute timer.
 */
public final class ChatChannel extends Profile implements Runnable {

    private final Vector members = new Vector();
    private int unreadCount = 0;
    private int mutePeriod;
    private boolean notificationsOn = true;
    private long muteEndTime;
    private TimerTask muteTimer;
    public final String title;

    static {
        // The instance is discarded; only the effects of constructing it remain.
        new RatingComparator((byte) 3);
    }

    public ChatChannel(Long channelId, String title) {
        super(channelId);
        this.title = title;
        setGroup(true);
    }

    public final int getUnreadCount() {
        return unreadCount;
    }

    public final void setUnreadCount(int count) {
        unreadCount = count;
    }

    public final void addMember(Long memberId) {
        // The channel's own id is never added, and duplicates are ignored.
        if (memberId.equals(id)) {
            return;
        }
        if (!members.contains(memberId)) {
            members.addElement(memberId);
        }
    }

    public final void removeMember(Long memberId) {
        members.removeElement(memberId);
        DeviceRegistry.getInstance().removeSelected(memberId);
        // List 14 is tried only when removal from list 13 returns false.
        if (!Messenger.removeFromList(13, memberId, false)) {
            Messenger.removeFromList(14, memberId, false);
        }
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
        // Example: 15 minutes gives 900000 ms.
        long durationMillis = durationMinutes * 60000;
        muteEndTime = System.currentTimeMillis() + durationMillis;
        // A previous timer is cancelled, so only the latest mute fires and muteEndTime tracks it.
        if (muteTimer != null) {
            muteTimer.cancel();
        }
        muteTimer = AppCore.schedule(this, durationMillis);
    }

    // Runs when the scheduled mute timer fires.
    public final void run() {
        // muteEndTime is not reset when the message is shown.
        ActionHandler.showMessage(AppCore.getInstance().getString(429));
    }

    public final long getMuteEndTime() {
        return muteEndTime;
    }
}
