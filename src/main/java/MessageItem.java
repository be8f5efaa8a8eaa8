import java.util.Vector;

/**
 * Chat-list row for one message event: plain text, a thumbs up or down mark, or a sent or received
 * gift. The public constructor turns kind and content into one StyledText made of an icon token, a
 * caption, optional text and a formatted timestamp, then applies the highlight font. setKey
 * supplies the key that equals compares, and getIcon picks gift images by giftId.
 */
public class MessageItem extends ChatListItem {
	private Long key;
	public final long timestamp;

	public final boolean incoming;

	/**
	 * Values of kind; the constructor and getIcon branch on them.
	 */
	public static final int MESSAGE = 0x0;
	public static final int MARK_UP = 0x1;
	public static final int MARK_DN = 0x2;
	public static final int SENT_GIFT = 0x3;
	public static final int RECD_GIFT = 0x4;

	public final int kind;

	public final Long giftId;
	// Text attached to a gift message.
	public String text;

	/**
	 * Holds the single StyledText built by the public constructor; the protected constructor
	 * leaves it unset.
	 */
	protected StyledText[] items;

	private boolean highlighted;

	static {
		new Size(0, 0);
	}

	/**
	 * For subclasses: an incoming plain message with no gift, building no text.
	 */
	protected MessageItem(Profile channel, long when) {
		super(channel);

		timestamp = when;
		incoming = true;
		kind = MESSAGE;
		giftId = null;

	}

	/**
	 * content depends on kind: an ItemList whose model yields the gift id and then its text for
	 * SENT_GIFT, a Long gift id for RECD_GIFT, a String for MESSAGE, and it is not read for the
	 * mark kinds.
	 */
	public MessageItem(Profile channel, long timestamp, boolean incoming,
			boolean highlight, int kind, Object content) {
		super(channel);

		this.timestamp = timestamp;

		this.incoming = incoming;
		this.kind = kind;

		Vector styledText;
		switch (kind) {
		case SENT_GIFT:
			styledText = WrappedText.tokenize("*gift*", (byte) 2);
			{
				// Caption 391 is used for incoming gifts and 504 for outgoing ones.
				int caption = incoming ? 391 : 504;
				String header = AppCore.getInstance().getString(caption);

				ConfigValues.appendAll(styledText, WrappedText.tokenize(header,
						(byte) 0));
			}

			// The two next calls must stay in this order, since the model yields the gift id
			// before the attached text.
			Messenger model = ((ItemList) content).getModel();
			giftId = (Long) model.next();
			text = (String) model.next();
			// Blank text adds nothing, so the caption is followed straight by the timestamp line.
			if (!TextUtils.isBlank(text)) {
				styledText.addElement("\n");
				ConfigValues.appendAll(styledText, WrappedText.tokenize(text,
						(byte) 1));
			}

			break;

		case RECD_GIFT: {
			Long id = (Long) content;
			int caption = incoming ? 506 : 505;
			styledText = WrappedText.tokenize(AppCore.getInstance()
					.getString(caption), (byte) 2);
			giftId = id;
			break;
		}

		case MARK_UP:
		case MARK_DN:
			boolean thumbsUp = (kind == MARK_UP);
			String img = thumbsUp ? "*thup*" : "*thdown*";
			styledText = WrappedText.tokenize(img, (byte) 2);

			{
				int caption = thumbsUp ? 389 : 390;
				String header = AppCore.getInstance().getString(caption);

				ConfigValues.appendAll(styledText, WrappedText.tokenize(header,
						(byte) 0));
			}

			giftId = null;
			break;
		case MESSAGE:
			giftId = null;
			String text = (String) content;
			styledText = WrappedText.tokenize(text, (byte) 1);
			break;

		default:

			// An unknown kind shows only the timestamp.
			styledText = new Vector();
			giftId = null;
			break;
		}

		// Every kind ends with a line break and the formatted time; a MESSAGE "hi" becomes the
		// tokens of "hi", then "\n", then the date.
		styledText.addElement("\n");
		styledText.addElement(TextUtils.formatDate(timestamp));
		items = new StyledText[] { new StyledText(ConfigValues
				.toArray(styledText)) };
		setHighlighted(highlight);
	}

	public final StyledText[] getItems() {
		return items;
	}

	public int getWeight() {
		return 0;
	}

	public final void setKey(Long key) {
		this.key = key;
	}

	public final Long getKey() {
		return key;
	}

	public final void setHighlighted(boolean over) {
		highlighted = over;
		// cachedHeight is cleared along with the font switch, since the text may measure
		// differently in the new font.
		cachedHeight = 0;

		TextMetrics font = over ? FontRegistry.getSystemFont(0)
				: FontRegistry.getSystemFont(2);

		for (int i = 0; i < items.length; ++i)
			items[i].setLookup(font);
	}

	public final boolean isHighlighted() {
		return highlighted;
	}

	public boolean equals(Object obj) {
		if (obj == null)
			return false;

		if (this == obj)
			return true;

		if (getClass() != obj.getClass())
			return false;

		MessageItem other = (MessageItem) obj;
		// Items with a key compare by key alone; an item without a key equals only itself.
		if (key != null)
			return key.equals(other.key);

		if (this == obj)
			return true;

		return false;
	}

	public final Image2 getIcon() {
		Image2 icon;
		switch (kind) {
		case SENT_GIFT: {
			icon = DeviceRegistry.getInstance().getImage((byte) 0, giftId);
			Image2 alt = DeviceRegistry.getInstance().getImage((byte) 7,
					giftId);
			// The alternate image replaces the first lookup only when it is wider than 2 pixels;
			// if neither yields an image, icon 39 is used.
			if (alt != null && alt.getWidth() > 2)
				icon = alt;
			break;
		}

		case RECD_GIFT: {
			icon = DeviceRegistry.getInstance().getImage((byte) 1, giftId);
			Image2 alt = DeviceRegistry.getInstance().getImage((byte) 2,
					giftId);
			if (alt != null && alt.getWidth() > 2)
				icon = alt;
			break;
		}

		default:
			return super.getIcon();
		}

		if (icon == null)
			icon = Icons.getIcon(39);

		return icon;
	}

}
