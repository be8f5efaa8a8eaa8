/**
 * Keeps one static array of theme images, indexed by the int constants declared here, that
 * loadIcons and loadProgressIcons fill and getIcon reads. Each load asks the given ThemeFile for a
 * named image and stores it in the matching slot. A missing or failing image only prints a stack
 * trace, so its slot stays null or keeps what an earlier load put there, and getIcon can return
 * null. Both load methods have to run before anything reads a slot, because loadIcons leaves the
 * two progress slots alone.
 */
public final class Icons {

	public static final int MALE = 0;
	public static final int FEMALE = 1;
	public static final int ONLINE = 2;
	public static final int OFFLINE = 3;
	public static final int PLACE = 4;
	public static final int MSG_NEW = 5;
	public static final int LOGO = 6;

	public static final int MSG = 9;
	public static final int ADD = 10;
	public static final int REMOVE = 11;
	public static final int GIFT_SMALL = 12;
	public static final int PROFILE = 13;
	public static final int SMS = 14;
	public static final int GLOBE = 15;
	public static final int THUMB_DOWN = 16;
	public static final int THUMB_UP = 17;

	public static final int PROGRESS_BLOCK = 18;
	public static final int PROGRESS_INDETERMINANTE = 19;

	public static final int COIN = 20;
	public static final int CHAT = 21;
	public static final int AVATAR_CHANGE = 22;
	public static final int AVATAR_BLOCK = 23;
	public static final int MSG_REMOVE = 24;
	public static final int MSG_IGNORE = 25;
	public static final int MSG_ENCOUNTER = 26;
	public static final int NOTES_OPEN = 27;
	public static final int NOTE_WRITE = 28;
	public static final int PHONE = 29;
	public static final int PHONE_SMART = 30;
	public static final int PC = 31;
	public static final int PHONE_WIN = 32;
	public static final int NOTEBOOK = 33;

	public static final int SLIDER_BUTTON = 35;
	public static final int STAR = 36;
	public static final int CHECKMARK = 37;

	public static final int MENUBAR_LINE = 38;

	public static final int ARROW = 39;
	public static final int NOTE = 40;
	public static final int SPINNER_1 = 41;
	public static final int SPINNER_2 = 42;

	public static final int UP_ARROW = 43;
	public static final int UP_ARROW_DARK = 44;

	public static final int ADS = 45;
	public static final int GIFT_BIG = 46;
	public static final int PHOTO = 47;

	public static final int FOLDER = 48;
	public static final int SOUND_OFF = 49;
	public static final int SOUND_ON = 50;

	public static final int GIFT = 51;

	public static final int BIRTHDAY = 52;

	public static final int STICKER = 53;

	public static final int ASTERISK = 54;

	public static final int STICKER_LIST_ICON = 55;

    /**
     * One more than the highest index, so STICKER_LIST_ICON (55) fits and the array has 56 slots;
     * a constant added above 55 needs this bound raised too.
     */
    private static final int ARRAY_SIZE = STICKER_LIST_ICON + 1;

	/**
	 * Cache for commonly used icons.
	 */
	private static final LazyImage[] icons = new LazyImage[ARRAY_SIZE];


	/**
	 * Gets the icon at an index <code>index</code>.
	 * <p/>
	 * 
	 * @param index
	 *            The icon index. This should be one of the enumerated
	 *            values described in the constants in this class, e.g.
	 *            <code>Icons.PROGRESS_BLOCK</code>.
	 */
	public static Image2 getIcon( int index ) {
		// The index is not checked: a value outside 0..55 throws ArrayIndexOutOfBoundsException,
		// and a slot whose load failed or has not run yet returns null.
		return icons[ index ];
	}

	/**
	 * Fills only PROGRESS_BLOCK and PROGRESS_INDETERMINANTE, the two slots that loadIcons skips,
	 * so both methods are needed for a full set.
	 */
	public static void loadProgressIcons( ThemeFile theme ) {
		loadIcon( icons, PROGRESS_BLOCK, theme, "progressbarBlock" );
		loadIcon( icons, PROGRESS_INDETERMINANTE, theme, "progressbarIndeterminate" );
	}
	

	/**
	 * Calling this again with another theme overwrites each slot whose image loads and keeps the
	 * old image wherever the new load fails with an exception.
	 */
	public static void loadIcons( ThemeFile theme ) {
		// load icons, ignoring errors
		loadIcon( icons, MALE, theme, "male" );
		loadIcon( icons, FEMALE, theme, "female" );
		loadIcon( icons, ONLINE, theme, "friendOnline" );
		loadIcon( icons, OFFLINE, theme, "friendOffline" );
		loadIcon( icons, PLACE, theme, "peopleNear" );
		loadIcon( icons, MSG_NEW, theme, "msgUnread" );
		loadIcon( icons, LOGO, theme, "menubarLogo" );
		loadIcon( icons, MSG, theme, "msg" );
		loadIcon( icons, ADD, theme, "add" );
		loadIcon( icons, REMOVE, theme, "remove" );
		loadIcon( icons, GIFT_SMALL, theme, "giftSmall" );
		loadIcon( icons, GIFT_BIG, theme, "giftBig" );
		loadIcon( icons, GIFT, theme, "gift" );
		loadIcon( icons, PROFILE, theme, "profile" );
		loadIcon( icons, SMS, theme, "sms" );
		loadIcon( icons, GLOBE, theme, "globe" );
		loadIcon( icons, THUMB_UP, theme, "thumbUp" );
		loadIcon( icons, THUMB_DOWN, theme, "thumbDown" );
		// progress icons are loaded by loadProgressIcons

		loadIcon( icons, COIN, theme, "coin" );
		loadIcon( icons, CHAT, theme, "chat" );
		loadIcon( icons, AVATAR_CHANGE, theme, "photoChange" );
		loadIcon( icons, AVATAR_BLOCK, theme, "photoBlock" );
		loadIcon( icons, MSG_REMOVE, theme, "msgRemove" );
		loadIcon( icons, MSG_IGNORE, theme, "msgIgnore" );
		loadIcon( icons, MSG_ENCOUNTER, theme, "encounter" );
		loadIcon( icons, NOTES_OPEN, theme, "noteRead" );
		loadIcon( icons, NOTE_WRITE, theme, "noteWrite" );
		loadIcon( icons, PHONE, theme, "phone" );
		loadIcon( icons, PHONE_SMART, theme, "smartPhone" );
		loadIcon( icons, PC, theme, "computer" );
		loadIcon( icons, PHONE_WIN, theme, "winMobile" );
		loadIcon( icons, NOTEBOOK, theme, "notebook" );

		loadIcon( icons, SLIDER_BUTTON, theme, "sliderThumb" );
		loadIcon( icons, STAR, theme, "star" );
		loadIcon( icons, CHECKMARK, theme, "check" );

		loadIcon( icons, MENUBAR_LINE, theme, "menubarLine" );

		loadIcon( icons, ARROW, theme, "arrowCircle" );
		loadIcon( icons, NOTE, theme, "note" );
		loadIcon( icons, SPINNER_1, theme, "spinnerFrame1" );
		loadIcon( icons, SPINNER_2, theme, "spinnerFrame2" );

		loadIcon( icons, UP_ARROW, theme, "upArrow" );
		loadIcon( icons, UP_ARROW_DARK, theme, "upArrowDark" );

		loadIcon( icons, ADS, theme, "ads" );
		loadIcon( icons, PHOTO, theme, "photo" );

		loadIcon( icons, FOLDER, theme, "folder" );
		loadIcon( icons, SOUND_OFF, theme, "soundOff" );
		loadIcon( icons, SOUND_ON, theme, "soundOn" );

		loadIcon(icons, BIRTHDAY, theme, "birthday");

		loadIcon( icons, STICKER, theme, "sticker");
		loadIcon(icons, ASTERISK, theme, "asterisk");
		//Get same icon as in the sticker list title
		loadIcon(icons, STICKER_LIST_ICON, theme, "stickerSmall");
	}


	/**
	 * Get icon from the theme, printing the error if it is missing.
	 * 
	 * @param images
	 *            The local array.
	 * @param idx
	 *            The icon index in the array.
	 * @param theme
	 *            The theme.
	 * @param name
	 *            The icon name in the theme.
	 */
	private static void loadIcon( LazyImage[] images, int idx, ThemeFile theme, String name ) {
		try {
			// If the theme returns an image that is not a LazyImage, the cast throws before the
			// assignment and the slot keeps its previous value.
			images[ idx ] = (LazyImage) theme.getImage( name );
			if ( images[ idx ] == null ) {
				// A null image is turned into an exception so that it goes through the same report
				// as any other failure.
				throw new NullPointerException();
			}
		}
		catch ( Throwable rare ) {
			// Throwable also catches errors. Loading goes on with the next icon and the failed
			// slot is left as described above.
			rare.printStackTrace();
		}
	}
}
