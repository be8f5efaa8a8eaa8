import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * A user as the server describes it: the short or full profile list (GraphicsContext.readProfile)
 * fills the names, status flags, age and texts; the details reply (command 31) adds the rest.
 * Profiles are equal by id. A profile whose data has not arrived yet (only the id is known) is
 * expired, and DeviceRegistry.getUser requests it again.
 */
public class Profile {

    /**
     * Bits of the status value (the second Long of a profile list).
     */
    public static final int STATUS_MALE = 1;
    public static final int STATUS_VERIFIED = 2;
    public static final int STATUS_ANONYMOUS = 4;
    public static final int STATUS_CONFERENCE = 8;
    public static final int STATUS_PHOTO = 16;
    public static final int STATUS_FRIEND = 32;

    /**
     * Category labels: string ids from CATEGORY_BASE, the male and the female form of each
     * category side by side. Category ids start at 1; 0 is none and -1 not loaded yet.
     */
    private static final int CATEGORY_BASE = 54;
    private static final int CATEGORY_COUNT = 5;

    /**
     * Id of the service account that the server names on the command channel (sub-command 8):
     * the sender of local service messages and the recipient of feedback.
     */
    private static Long serviceId;

    public final Long id;

    private int status;
    private int onlineStatus = -1;
    private String nickname;
    private String firstName;
    private String lastName;
    private String statusText;
    private String location;
    private String about;
    private String interests;
    private String regionCode;
    private int age;
    private int[] dateParts;
    private int cityId = -1;
    private Long photoId;
    private Long lastSeen;
    private Long registrationDate;
    private int likes;
    private int dislikes;
    private int rating;
    private int score;
    private int mutualState;
    private int presentCount;

    public Profile(Long id) {
        this.id = id;
    }

    public static void setServiceId(Long id) {
        serviceId = id;
    }

    public static Long getServiceId() {
        return serviceId;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Profile)) {
            return false;
        }
        return id != null && id.equals(((Profile) obj).id);
    }

    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    /**
     * True while nothing but the id is known.
     */
    public boolean isExpired() {
        return nickname == null;
    }

    /**
     * Copies the data of a freshly read profile of the same user. Returns whether anything shown
     * in the lists changed. Values the other profile does not carry (-1 city, null texts) keep
     * the present ones.
     */
    public boolean update(Profile other) {
        if (other == null || other == this) {
            return false;
        }
        boolean changed = status != other.status || onlineStatus != other.onlineStatus || age != other.age
                || !same(nickname, other.nickname) || !same(statusText, other.statusText);
        status = other.status;
        onlineStatus = other.onlineStatus;
        age = other.age;
        nickname = other.nickname;
        statusText = other.statusText;
        if (other.firstName != null) firstName = other.firstName;
        if (other.lastName != null) lastName = other.lastName;
        if (other.location != null) location = other.location;
        if (other.about != null) about = other.about;
        if (other.interests != null) interests = other.interests;
        if (other.regionCode != null) regionCode = other.regionCode;
        if (other.dateParts != null) dateParts = other.dateParts;
        if (other.photoId != null) {
            changed |= !other.photoId.equals(photoId);
            photoId = other.photoId;
        }
        if (other.lastSeen != null) lastSeen = other.lastSeen;
        if (other.registrationDate != null) registrationDate = other.registrationDate;
        // The details reply (command 31) always carries the category; its counters come with it.
        if (other.cityId != -1) {
            cityId = other.cityId;
            likes = other.likes;
            dislikes = other.dislikes;
            rating = other.rating;
            mutualState = other.mutualState;
        }
        if (other.score != 0) score = other.score;
        return changed;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /* Names */

    public String getName() {
        return nickname;
    }

    public String getDisplayName() {
        return getName();
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String name) {
        firstName = name;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String name) {
        lastName = name;
    }

    /**
     * The name row of list entries; null while the name is not known.
     */
    public StyledText[] getTitleRows() {
        if (nickname == null) {
            return null;
        }
        return new StyledText[] {
            new StyledText(ConfigValues.toArray(WrappedText.tokenize(nickname, (byte) 0)), FontRegistry.getSystemFont(2)),
        };
    }

    /* Status flags */

    public void setStatus(Long value) {
        status = value == null ? 0 : (int) value.longValue();
    }

    private boolean hasStatus(int bit) {
        return (status & bit) != 0;
    }

    private void setStatusBit(int bit, boolean on) {
        status = on ? status | bit : status & ~bit;
    }

    public boolean isMale() {
        return hasStatus(STATUS_MALE);
    }

    public void setMale(boolean male) {
        setStatusBit(STATUS_MALE, male);
    }

    /**
     * 0 male, 1 female.
     */
    public int getGender() {
        return isMale() ? 0 : 1;
    }

    public boolean isVerified() {
        return hasStatus(STATUS_VERIFIED);
    }

    public boolean isAnonymous() {
        return hasStatus(STATUS_ANONYMOUS);
    }

    public boolean isConference() {
        return hasStatus(STATUS_CONFERENCE);
    }

    public void setGroup(boolean group) {
        setStatusBit(STATUS_CONFERENCE, group);
    }

    public boolean isFriend() {
        return hasStatus(STATUS_FRIEND);
    }

    /**
     * True unless this is the logged-in user: a present from or to this user is incoming.
     */
    public boolean isIncoming() {
        ChatChannel self = DeviceRegistry.getInstance().getCurrentChat();
        return self == null || !self.equals(this);
    }

    /**
     * -1 unknown, 0 offline, 1 online.
     */
    public int getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnline(boolean online) {
        onlineStatus = online ? 1 : 0;
    }

    /* Texts */

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String text) {
        statusText = text;
    }

    /**
     * Body text of plain user rows: the status text, empty when there is none.
     */
    public String getDescription() {
        return statusText == null ? "" : statusText;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String text) {
        about = text;
    }

    public String getInterests() {
        return interests;
    }

    public void setInterests(String text) {
        interests = text;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String text) {
        location = text;
    }

    /**
     * The city of the full profile list; shown as the location.
     */
    public void setCity(String text) {
        location = text;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(String code) {
        regionCode = code;
    }

    /* Age and dates */

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    /**
     * {year, month from 0, day}.
     */
    public int[] getDateParts() {
        return dateParts;
    }

    public void setDateParts(int[] parts) {
        dateParts = parts;
    }

    public void setBirthDate(int[] parts) {
        dateParts = parts;
    }

    /**
     * The birth date, or null when it is not known.
     */
    public Date getBirthday() {
        if (dateParts == null || dateParts.length < 3 || dateParts[0] <= 0) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, dateParts[0]);
        calendar.set(Calendar.MONTH, dateParts[1]);
        calendar.set(Calendar.DAY_OF_MONTH, dateParts[2]);
        return calendar.getTime();
    }

    public Long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Long time) {
        lastSeen = time;
    }

    public Long getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(Long time) {
        registrationDate = time;
    }

    /* Photo */

    /**
     * The photo id from the details, else the user's own id when the status says the user has a
     * photo, else null.
     */
    public Long getPhotoId() {
        if (photoId != null) {
            return photoId;
        }
        return hasStatus(STATUS_PHOTO) ? id : null;
    }

    /**
     * A numeric avatar id becomes the photo id; anything else leaves it.
     */
    public void setAvatar(String avatar) {
        try {
            if (!TextUtils.isBlank(avatar)) {
                photoId = new Long(Long.parseLong(avatar.trim()));
            }
        } catch (NumberFormatException e) {
        }
    }

    /* Counters */

    public int getLikes() {
        return likes;
    }

    public void setLevel(int value) {
        likes = value;
    }

    public int getDislikes() {
        return dislikes;
    }

    public void setDislikes(int value) {
        dislikes = value;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int value) {
        rating = value;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int value) {
        score = value;
    }

    /**
     * 1 when the friendship is mutual, 0 otherwise.
     */
    public int getMutualState() {
        return mutualState;
    }

    public void setMutual(boolean mutual) {
        mutualState = mutual ? 1 : 0;
    }

    public int getPresentCount() {
        return presentCount;
    }

    public void setPresentCount(int count) {
        presentCount = count;
    }

    /* Category */

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int id) {
        cityId = id;
    }

    public void setRegion(int id) {
        cityId = id;
    }

    public int getCategory() {
        return cityId;
    }

    /**
     * Labels of all categories in the given gender's form, for category ids 1 and up.
     */
    public static Vector cityList(boolean male) {
        Vector labels = new Vector();
        for (int i = 1; i <= CATEGORY_COUNT; i++) {
            labels.addElement(label(i, male));
        }
        return labels;
    }

    /**
     * Label of a category in the logged-in user's form; null for an unknown id.
     */
    public static String cityName(int categoryId) {
        ChatChannel self = DeviceRegistry.getInstance().getCurrentChat();
        return label(categoryId, self == null || self.isMale());
    }

    public static String categoryName(int categoryId) {
        return cityName(categoryId);
    }

    /**
     * Category id of a label in either form; 0 when it names none.
     */
    public static int cityIdOf(String label) {
        for (int i = 1; i <= CATEGORY_COUNT; i++) {
            if (label(i, true).equals(label) || label(i, false).equals(label)) {
                return i;
            }
        }
        return 0;
    }

    private static String label(int categoryId, boolean male) {
        if (categoryId < 1 || categoryId > CATEGORY_COUNT) {
            return null;
        }
        return AppCore.getInstance().getString(CATEGORY_BASE + (categoryId - 1) * 2 + (male ? 0 : 1));
    }
}
