import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The in-memory state of the server stand-in (StandInServer): accounts, contacts, messages,
 * notifications, presents, events, Bluetooth sightings, complaints, broadcast posts, and the small
 * catalogues it serves (regions, gifts, sticker packs, paid offers, ads, text bundles). Nothing is
 * written to disk. Callers lock the instance while they read or change it.
 */
public class StandInState {

	/** Account of the service (support) user, named to the client by command-channel push 8. */
	public static final long SERVICE_ID = 1000L;

	/** Time stamp of the region catalogue (newer than the client's built-in one). */
	public static final long REGIONS_TIME = 1500000000000L;

	// ---- records ------------------------------------------------------------------------------

	/** A registered user. */
	public static final class User {
		public final long id;
		public final String phone;
		public String password;
		public String nick;
		public String firstName = "";
		public String lastName = "";
		public String statusText = "";
		public String city = "";
		public String about = "";
		public String interests = "";
		public String platform = "";
		/** {year, month from 0, day}, null until the profile is edited (command 32). */
		public int[] birth;
		public int age;
		public boolean male;
		/** Profile category (1..5, 0 none), set by command 32. */
		public int category;
		/** Region code (RegionCatalog), from the phone prefix. */
		public String region;
		public final long registered;
		public long lastVisit;
		public int balance;
		public int level = 1;
		public int likes;
		public int dislikes;
		/** Rating points (votes for, paid rating boosts). */
		public int score;
		public byte[] photo;
		public Long photoId;
		public boolean photoUnblocked;
		/** Own Bluetooth address and name, as sent with the last login. */
		public String btAddress = "";
		public String btName = "";
		public boolean notificationsOn = true;
		/** Users this one ignores (44/97). */
		public final List<Long> ignored = new ArrayList<Long>();
		/** Flags set by command 108 and asked by command 107. */
		public final List<Long> flags = new ArrayList<Long>();
		/** Bought sticker packs. */
		public final List<Long> packs = new ArrayList<Long>();
		/** Server-side settings (command 81), code to value. */
		public final Map<Long, String> settings = new HashMap<Long, String>();

		User(long id, String phone, long now) {
			this.id = id;
			this.phone = phone;
			this.registered = now;
			this.lastVisit = now;
		}
	}

	/** "from added to": a friendship request, mutual when the other direction exists too. */
	public static final class Link {
		public final long from;
		public final long to;
		/** The addressee turned the request down (command 46). */
		public boolean rejected;

		Link(long from, long to) {
			this.from = from;
			this.to = to;
		}
	}

	/** A message: type 0 text, 1 vote for, 2 vote against, 3 present, 4 sticker. */
	public static final class Msg {
		public final long id;
		public final long from;
		public final long to;
		public final long time;
		public final int type;
		/** Text (type 0), null (1, 2), Object[]{Long giftId, String text} (3), Long sticker id (4). */
		public final Object payload;
		/** Handed to the recipient already (pushed or listed). */
		public boolean delivered;
		public boolean hiddenForSender;
		public boolean hiddenForRecipient;

		Msg(long id, long from, long to, long time, int type, Object payload) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.time = time;
			this.type = type;
			this.payload = payload;
		}
	}

	/** A notification of its owner; mode 0 = the other user asks for friendship, 4 = is a new friend. */
	public static final class Notice {
		public final long id;
		public final long owner;
		public final long other;
		public final int mode;
		public final long time;
		public boolean read;

		Notice(long id, long owner, long other, int mode, long time) {
			this.id = id;
			this.owner = owner;
			this.other = other;
			this.mode = mode;
			this.time = time;
		}
	}

	/** A present (gift) one user gave another. */
	public static final class Present {
		public final long id;
		public final long from;
		public final long to;
		public final long giftId;
		public final String text;
		public final long time;

		Present(long id, long from, long to, long giftId, String text, long time) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.giftId = giftId;
			this.text = text;
			this.time = time;
		}
	}

	/**
	 * An event about a user (the actor), shown to the users who have the actor among their
	 * contacts: kind 1 new friend (subject = the friend's id), 2 new status text (text), 4 new
	 * status value (subject = the value).
	 */
	public static final class Event {
		public final long stamp;
		public final int kind;
		public final long actor;
		public final long subject;
		public final String text;

		Event(long stamp, int kind, long actor, long subject, String text) {
			this.stamp = stamp;
			this.kind = kind;
			this.actor = actor;
			this.subject = subject;
			this.text = text;
		}
	}

	/** An invite a user sent a friend by SMS and reported (command 99); demo: sent by a demo build. */
	public static final class Invite {
		public final long from;
		public final String phone;
		public final boolean demo;
		public final long time;

		Invite(long from, String phone, boolean demo, long time) {
			this.from = from;
			this.phone = phone;
			this.demo = demo;
			this.time = time;
		}
	}

	/** A Bluetooth device one user reported seeing (command 4), lost again by command 5. */
	public static final class Sighting {
		public final long id;
		public final long reporter;
		public final String address;
		public final String name;
		public final String type;
		public final long firstSeen;
		public long lastSeen;
		public int count;
		public boolean lost;

		Sighting(long id, long reporter, String address, String name, String type, long now) {
			this.id = id;
			this.reporter = reporter;
			this.address = address;
			this.name = name;
			this.type = type;
			this.firstSeen = now;
			this.lastSeen = now;
		}
	}

	/** A complaint: command 74 (photo: target user, photo id) or 84 (broadcast post key). */
	public static final class Complaint {
		public final long reporter;
		public final int command;
		public final long target;
		public final Long photoId;
		public final long time;

		Complaint(long reporter, int command, long target, Long photoId, long time) {
			this.reporter = reporter;
			this.command = command;
			this.target = target;
			this.photoId = photoId;
			this.time = time;
		}
	}

	/** A post on the broadcast board of a region (pushes 29 and 43, list 27). */
	public static final class Post {
		public final long key;
		public final long author;
		public final String region;
		public final String text;
		public final long time;

		Post(long key, long author, String region, String text, long time) {
			this.key = key;
			this.author = author;
			this.region = region;
			this.text = text;
			this.time = time;
		}
	}

	/** A node of the region catalogue, with the fields of a command-115 entry. */
	public static final class Region {
		public final String name;
		public final String pattern;
		public final int max;
		public final int min;
		public final boolean required;
		public final boolean editable;
		public final String tag;
		public final String[] options;
		public final List<Region> children = new ArrayList<Region>();

		Region(String name, String pattern, int max, int min, boolean required, boolean editable, String tag, String[] options) {
			this.name = name;
			this.pattern = pattern;
			this.max = max;
			this.min = min;
			this.required = required;
			this.editable = editable;
			this.tag = tag;
			this.options = options;
		}

		Region add(Region child) {
			children.add(child);
			return child;
		}
	}

	/** A sticker pack of the catalogue; a paid pack is usable once bought (command 129). */
	public static final class Pack {
		public final long id;
		public final long icon;
		public final boolean paid;
		public final long[] stickers;

		Pack(long id, long icon, boolean paid, long[] stickers) {
			this.id = id;
			this.icon = icon;
			this.paid = paid;
			this.stickers = stickers;
		}
	}

	/** A text bundle served over pipe 1. */
	public static final class Bundle {
		public final long version;
		public final byte[] data;

		Bundle(long version, byte[] data) {
			this.version = version;
			this.data = data;
		}
	}

	// ---- state --------------------------------------------------------------------------------

	public final Map<Long, User> users = new LinkedHashMap<Long, User>();
	public final Map<String, Link> links = new LinkedHashMap<String, Link>();
	public final List<Msg> messages = new ArrayList<Msg>();
	public final List<Notice> notices = new ArrayList<Notice>();
	public final List<Present> presents = new ArrayList<Present>();
	public final List<Event> events = new ArrayList<Event>();
	public final List<Sighting> sightings = new ArrayList<Sighting>();
	public final List<Invite> invites = new ArrayList<Invite>();
	public final List<Complaint> complaints = new ArrayList<Complaint>();
	public final List<Post> posts = new ArrayList<Post>();
	/** Finished photo uploads, by photo id and by the owner's user id (the latest). */
	public final Map<Long, byte[]> photos = new HashMap<Long, byte[]>();

	// catalogues
	public final Region rootRegion = new Region("", null, 0, 0, true, false, "", null);
	public final Map<Long, long[]> giftCategories = new LinkedHashMap<Long, long[]>();
	public final Map<Long, Pack> packs = new LinkedHashMap<Long, Pack>();
	/** Paid offers: sku, title, name, description, price, SMS text prefix, SMS number. */
	public final List<String[]> offers = new ArrayList<String[]>();
	/** Ads: id, then title, text, link. */
	public final Map<Long, String[]> ads = new LinkedHashMap<Long, String[]>();
	public final Map<String, Bundle> bundles = new HashMap<String, Bundle>();

	private long nextUserId = SERVICE_ID + 1;
	private long nextId = 1;
	private long lastStamp;

	public StandInState() {
		final User service = new User(SERVICE_ID, "", System.currentTimeMillis());
		service.nick = "Support";
		service.password = null;
		service.male = true;
		users.put(Long.valueOf(SERVICE_ID), service);

		final Region europe = rootRegion.add(new Region("1000", null, 0, 1, true, false, "", null));
		final Region russia = europe.add(new Region("0", "7", 12, 2, true, true, "9", new String[] { "1000" }));
		europe.add(new Region("380", "380", 12, 2, false, true, "a", new String[] { "1000" }));
		europe.add(new Region("375", "375", 12, 2, false, true, "a", new String[] { "1000" }));
		russia.add(new Region("77", null, 0, 3, false, true, "a", new String[] { "0" }));
		russia.add(new Region("78", null, 0, 3, false, true, "a", new String[] { "0" }));
		russia.add(new Region("50", null, 0, 3, false, true, "a", new String[] { "0" }));
		final Region america = rootRegion.add(new Region("1004", null, 0, 1, true, false, "", null));
		america.add(new Region("US", "1", 11, 2, false, true, "a", new String[] { "1004" }));

		giftCategories.put(Long.valueOf(1), new long[] { 101, 102, 103 });
		giftCategories.put(Long.valueOf(2), new long[] { 201, 202 });

		packs.put(Long.valueOf(1), new Pack(1, 11, false, new long[] { 1101, 1102, 1103 }));
		packs.put(Long.valueOf(2), new Pack(2, 12, true, new long[] { 1201, 1202 }));

		offers.add(new String[] { "1", "Vote", "Vote for", "A vote for the user", "2", "S", "5555" });
		offers.add(new String[] { "2", "Vote", "Vote against", "A vote against the user", "2", "S", "5555" });
		offers.add(new String[] { "4", "Rating", "Rating boost", "Raise your rating", "10", "S", "5555" });
		offers.add(new String[] { "b", "Photo", "Photo unblock", "Unblock your photo", "3", "S", "5555" });
		offers.add(new String[] { "c", "Present", "Present", "Send a present", "5", "S", "5555" });
		offers.add(new String[] { "f", "Stickers", "Sticker pack", "Buy a sticker pack", "7", "S", "5555" });
		offers.add(new String[] { "7", "Coins", "10 coins", "Buy 10 coins", "10", "S", "5555" });
		offers.add(new String[] { "8", "Coins", "50 coins", "Buy 50 coins", "50", "S", "5555" });

		ads.put(Long.valueOf(1), new String[] { "Messenger", "Invite your friends", "http://localhost/" });

		// The same bundles as the client's package (version 1): nothing newer until a test puts one.
		final String[] names = { "l10nbase_ru", "l10ngifts_ru", "l10nregions_ru" };
		for (int i = 0; i < names.length; i++) {
			bundles.put(names[i], new Bundle(1, readResource("/" + names[i])));
		}
	}

	// ---- ids and times ------------------------------------------------------------------------

	long newId() {
		return nextId++;
	}

	long newUserId() {
		return nextUserId++;
	}

	/** The current time in ms, strictly rising from call to call (event stamps are cursors). */
	long stamp() {
		long now = System.currentTimeMillis();
		if (now <= lastStamp) {
			now = lastStamp + 1;
		}
		lastStamp = now;
		return now;
	}

	// ---- lookups ------------------------------------------------------------------------------

	public User user(long id) {
		return users.get(Long.valueOf(id));
	}

	public User userByPhone(String phone) {
		for (User u : users.values()) {
			if (u.phone.length() > 0 && u.phone.equals(phone)) {
				return u;
			}
		}
		return null;
	}

	public User userByAddress(String address) {
		if (address == null || address.length() == 0) {
			return null;
		}
		for (User u : users.values()) {
			if (address.equals(u.btAddress)) {
				return u;
			}
		}
		return null;
	}

	public Link link(long from, long to) {
		return links.get(from + ":" + to);
	}

	Link addLink(long from, long to) {
		Link l = link(from, to);
		if (l == null) {
			l = new Link(from, to);
			links.put(from + ":" + to, l);
		}
		return l;
	}

	void removeLink(long from, long to) {
		links.remove(from + ":" + to);
	}

	/** Both users added each other. */
	public boolean mutual(long a, long b) {
		return link(a, b) != null && link(b, a) != null;
	}

	/** Users the given one added (its contacts), in the order they were added. */
	public List<Long> contactsOf(long id) {
		final List<Long> out = new ArrayList<Long>();
		for (Link l : links.values()) {
			if (l.from == id) {
				out.add(Long.valueOf(l.to));
			}
		}
		return out;
	}

	/** Users who added the given one, were not added back, and were not turned down. */
	public List<Long> fellowsOf(long id) {
		final List<Long> out = new ArrayList<Long>();
		for (Link l : links.values()) {
			if (l.to == id && !l.rejected && link(id, l.from) == null) {
				out.add(Long.valueOf(l.from));
			}
		}
		return out;
	}

	public boolean ignores(long who, long whom) {
		final User u = user(who);
		return u != null && u.ignored.contains(Long.valueOf(whom));
	}

	/** The most specific region whose phone pattern starts the number, or null. */
	public Region regionForPhone(String phone) {
		return regionForPhone(rootRegion, phone, null);
	}

	private Region regionForPhone(Region r, String phone, Region best) {
		for (Region c : r.children) {
			if (c.pattern != null && phone.startsWith(c.pattern)
					&& (best == null || c.pattern.length() > best.pattern.length())) {
				best = c;
			}
			best = regionForPhone(c, phone, best);
		}
		return best;
	}

	public Region region(String name) {
		return name == null ? rootRegion : region(rootRegion, name);
	}

	private Region region(Region r, String name) {
		for (Region c : r.children) {
			if (c.name.equals(name)) {
				return c;
			}
			final Region found = region(c, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public String[] offer(String sku) {
		for (String[] o : offers) {
			if (o[0].equals(sku)) {
				return o;
			}
		}
		return null;
	}

	public Pack packOfSticker(long sticker) {
		for (Pack p : packs.values()) {
			for (int i = 0; i < p.stickers.length; i++) {
				if (p.stickers[i] == sticker) {
					return p;
				}
			}
		}
		return null;
	}

	public boolean isGift(long id) {
		for (long[] gifts : giftCategories.values()) {
			for (int i = 0; i < gifts.length; i++) {
				if (gifts[i] == id) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isPackIcon(long id) {
		for (Pack p : packs.values()) {
			if (p.icon == id) {
				return true;
			}
		}
		return false;
	}

	// ---- resources ----------------------------------------------------------------------------

	private static byte[] readResource(String name) {
		final InputStream in = StandInState.class.getResourceAsStream(name);
		if (in == null) {
			return new byte[0];
		}
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			return new byte[0];
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/** Sprite names and the sizes (width, height) the client uses for them (DeviceRegistry's table). */
	private static final String[] SPRITE_NAMES = { "gift2", "gift3", "sticker6", "sticker7", "sticker9", "sticker11", "coverA5", "coverE5",
			"photo1", "photo2", "photo4", "photo7" };
	private static final int[][] SPRITE_SIZES = { { 128, 128 }, { 256, 256 }, { 64, 64 }, { 72, 72 }, { 96, 96 }, { 192, 192 }, { 72, 72 },
			{ 72, 72 }, { 40, 40 }, { 60, 60 }, { 160, 120 }, { 296, 296 } };

	/** The size of the sprite name in the client's table, or otherwise for names not listed. */
	private static int[] spriteSize(String spriteName, int[] otherwise) {
		for (int i = 0; i < SPRITE_NAMES.length; i++) {
			if (SPRITE_NAMES[i].equals(spriteName)) {
				return SPRITE_SIZES[i];
			}
		}
		return otherwise;
	}

	/**
	 * A photo as the client asks for it by sprite name: as a list row's icon (photo1, photo2) or a
	 * profile's picture (photo4, photo7) scaled to that sprite's size, for other names as uploaded.
	 */
	public static byte[] photoPng(byte[] photo, String spriteName) throws IOException {
		final int[] size = spriteSize(spriteName, null);
		if (photo == null || size == null) {
			return photo;
		}
		final BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
		final java.awt.Graphics2D g = image.createGraphics();
		g.drawImage(ImageIO.read(new java.io.ByteArrayInputStream(photo)), 0, 0, size[0], size[1], null);
		g.dispose();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * A placeholder PNG (a coloured disc on a transparent square) of the size the client uses for the sprite name
	 * (DeviceRegistry's table), 48 pixels for names not listed.
	 */
	public static byte[] placeholderPng(String spriteName) {
		final int[] size = spriteSize(spriteName, new int[] { 48, 48 });
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			// a disc on a clear ground, so a sticker or gift shows where the client draws it
			final BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_ARGB);
			final java.awt.Graphics2D g = image.createGraphics();
			g.setColor(new java.awt.Color(0xE0A020 ^ (spriteName.hashCode() & 0x3F3F3F)));
			g.fillOval(size[0] / 8, size[1] / 8, size[0] * 3 / 4, size[1] * 3 / 4);
			g.dispose();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
