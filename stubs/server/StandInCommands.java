import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * The commands of the server stand-in (StandInServer), each working on the stand-in's own state
 * (StandInState). Argument and reply shapes are the ones the client's senders and handlers use
 * (CommandHandler, SyncTask/PagedRequest, RegionCatalog, LocaleBundleLoader, ResourceLoadCallback
 * and the screens). handle runs with the state locked and returns the reply's arguments, or null
 * when the command has no reply; Refused becomes the error reply 238.
 */
final class StandInCommands {

	/** The request is refused: error reply [0, seq, 238, cmd, code]. */
	static final class Refused extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final long code;

		Refused(long code) {
			super("refused " + code);
			this.code = code;
		}
	}

	/** Refusal codes: unknown command or item, not logged in. */
	static final long UNKNOWN = 1;
	static final long NOT_LOGGED_IN = 2;

	/** Payment statuses the client knows: 0 done, 2 error (help shown). */
	static final int PAID = 0;
	static final int NOT_PAID = 2;

	/** Bytes per pipe-1 chunk (a frame holds at most 65534). */
	static final int CHUNK = 32768;

	private final StandInServer server;
	private final StandInState state;
	private final Random random = new Random();

	StandInCommands(StandInServer server, StandInState state) {
		this.server = server;
		this.state = state;
	}

	Object[] handle(StandInServer.Session s, int cmd, Object[] a) {
		switch (cmd) {
		case 2:
			return login(s, (String[]) a[0]);
		case 3:
			logout(s);
			return null;
		case 6:
			return registration((String[]) a[0], num(a[1]), ((Boolean) a[2]).booleanValue());
		case 13:
			return relogin(s, num(a[0]), (String) a[1]);
		case 115:
			return regions((Long[]) a[0], (String) a[1]);
		default:
			break;
		}
		final StandInState.User me = me(s);
		switch (cmd) {
		// messages
		case 8:
			return sendText(me, a);
		case 10:
			return messagePage(me, (Long[]) a[0], ((Boolean) a[1]).booleanValue());
		case 123:
			clearHistory(me, num(a[0]));
			return null;
		// contacts
		case 15:
			requestFriendship(me, num(a[0]));
			return null;
		case 105: {
			final Long[] status = (Long[]) ((ItemList) a[0]).toArray()[0];
			if (status[1].longValue() == 0) {
				removeContact(me, status[0].longValue());
			} else {
				requestFriendship(me, status[0].longValue());
			}
			return null;
		}
		case 46:
			rejectFriendship(me, num(a[0]));
			return null;
		case 112:
			markNoticeRead(me, num(a[0]));
			return null;
		case 17:
			return friendsPage(me, (Long[]) a[0]);
		case 104:
			return profilePage(state.fellowsOf(me.id), (Long[]) a[0]);
		case 16:
			return profilePage(search(me, ((ItemList) a[1]).toArray()), (Long[]) a[0]);
		case 111:
			return noticePage(me, (Long[]) a[0]);
		case 44:
			ignore(me, num(a[0]), true);
			return null;
		case 97:
			ignore(me, num(a[0]), false);
			return null;
		case 78:
			return profilePage(new ArrayList<Long>(me.ignored), (Long[]) a[0]);
		case 74: {
			final Long[] target = (Long[]) a[0];
			state.complaints.add(new StandInState.Complaint(me.id, 74, target[0].longValue(), target[1], System.currentTimeMillis()));
			return null;
		}
		case 84:
			state.complaints.add(new StandInState.Complaint(me.id, 84, num(a[0]), null, System.currentTimeMillis()));
			return null;
		// profiles
		case 31:
			return details(me, num(a[0]));
		case 32:
			return saveProfile(me, (Long[]) a[0], (String[]) a[1], ((Boolean) a[2]).booleanValue());
		case 51:
			return profiles((Long[]) a[0]);
		case 45:
			return presentPage((Long[]) a[0], num(a[1]));
		case 62:
			return upload(s, me, (Long[]) a[0], (byte[]) a[1]);
		// events, rating, broadcasts, ads
		case 23:
			return eventPage(me, (int) num(a[0]), (Long) a[1]);
		case 26:
			return ranking(me);
		case 27:
			return boardPage(s, (int) num(a[0]), (String) a[1]);
		case 42:
			return adPage((Long[]) a[0]);
		// gifts and stickers
		case 40:
			return giftCategories((Long[]) a[0]);
		case 41:
			return gifts((Long[]) a[0], num(a[1]));
		case 126:
			return packs(me, (Long[]) a[0]);
		case 127:
			return stickers((Long[]) a[0], num(a[1]));
		case 128:
			return sendSticker(me, (Long[]) a[0]);
		// payments
		case 54:
			return vote(me, num(a[0]), ((Boolean) a[1]).booleanValue(), (Long) a[2]);
		case 55:
			return unblockPhoto(me, (Long) a[0]);
		case 56:
			return boostRating(me, (Long) a[0]);
		case 57:
			return sendPresent(me, (Long[]) a[0], (String) a[1], (Long) a[2]);
		case 129:
			return buyPack(me, num(a[0]), (Long) a[1]);
		case 60:
			return new Object[] { state.offers.toArray(new String[0][]) };
		// Bluetooth meetings
		case 4:
			return deviceSeen(me, (String[]) a[0]);
		case 5:
			deviceLost(me, num(a[0]));
			return null;
		case 36:
			return meetingPage(me, (Long[]) a[0]);
		// invite a friend by SMS: [String phone, Boolean demo], no reply
		case 99:
			state.invites.add(new StandInState.Invite(me.id, (String) a[0], ((Boolean) a[1]).booleanValue(), System.currentTimeMillis()));
			return null;
		// the user's flags and settings
		case 73:
			return new Object[] { Boolean.valueOf(me.notificationsOn) };
		case 81:
			return settings(me, (Long[]) a[0]);
		case 107: {
			final Long flag = ((Long[]) ((ItemList) a[0]).toArray()[0])[1];
			return new Object[] { new ItemList[] { list(new Object[] { flag, Boolean.valueOf(me.flags.contains(flag)) }) } };
		}
		case 108: {
			final Long flag = ((Long[]) ((ItemList) a[0]).toArray()[0])[1];
			if (!me.flags.contains(flag)) {
				me.flags.add(flag);
			}
			return null;
		}
		default:
			throw new Refused(UNKNOWN);
		}
	}

	// ---- accounts -----------------------------------------------------------------------------

	private StandInState.User me(StandInServer.Session s) {
		final Long id = s.user;
		final StandInState.User u = id == null ? null : state.user(id.longValue());
		if (u == null) {
			throw new Refused(NOT_LOGGED_IN);
		}
		return u;
	}

	/**
	 * Login: [String[]{phone, password, btAddress, btName, platform}(, Long from)]. The reply is
	 * [false] for an unknown phone or a wrong password, else [true, profile, {balance, level},
	 * server time, whether messages wait].
	 */
	private Object[] login(StandInServer.Session s, String[] a) {
		final StandInState.User u = state.userByPhone(digits(a[0]));
		if (u == null || u.password == null || !u.password.equals(a[1])) {
			return new Object[] { Boolean.FALSE };
		}
		s.user = Long.valueOf(u.id);
		u.btAddress = a.length > 2 && a[2] != null ? a[2].trim() : "";
		u.btName = a.length > 3 && a[3] != null ? a[3] : "";
		u.platform = a.length > 4 && a[4] != null ? a[4] : "";
		final long now = System.currentTimeMillis();
		u.lastVisit = now;
		boolean waiting = false;
		for (StandInState.Msg m : state.messages) {
			waiting |= m.to == u.id && !m.delivered && !m.hiddenForRecipient;
		}
		return new Object[] { Boolean.TRUE, profile(u), new Long[] { Long.valueOf(u.balance), Long.valueOf(u.level) }, Long.valueOf(now),
				Boolean.valueOf(waiting) };
	}

	/** Re-login after a reconnect: [Long userId, String password] -> [Boolean]. */
	private Object[] relogin(StandInServer.Session s, long id, String password) {
		final StandInState.User u = state.user(id);
		final boolean ok = u != null && u.password != null && u.password.equals(password);
		if (ok) {
			s.user = Long.valueOf(id);
			u.lastVisit = System.currentTimeMillis();
		}
		return new Object[] { Boolean.valueOf(ok) };
	}

	private void logout(StandInServer.Session s) {
		final Long id = s.user;
		s.user = null;
		if (id != null && state.user(id.longValue()) != null) {
			state.user(id.longValue()).lastVisit = System.currentTimeMillis();
		}
	}

	void disconnected(StandInServer.Session s) {
		synchronized (state) {
			logout(s);
			s.upload = null;
		}
	}

	/**
	 * Registration (RegistrationScreen): [String[]{nick, phone, city, platform}, Long age, Boolean
	 * male] -> [Long status]: 0 registered, 1 the phone has an account, 2 not a phone number of a
	 * known region, 3 other error. The password would go out by SMS; the stand-in prints it.
	 */
	private Object[] registration(String[] a, long age, boolean male) {
		final String raw = a[1] == null ? "" : a[1].trim();
		final String phone = digits(raw);
		if (phone.length() < 7 || phone.length() > 15 || !phone.equals(raw.startsWith("+") ? raw.substring(1) : raw)
				|| state.regionForPhone(phone) == null) {
			return new Object[] { Long.valueOf(2) };
		}
		if (state.userByPhone(phone) != null) {
			return new Object[] { Long.valueOf(1) };
		}
		if (a[0] == null || a[0].trim().length() == 0 || age < 1 || age > 120) {
			return new Object[] { Long.valueOf(3) };
		}
		final String password = String.valueOf(100000 + random.nextInt(900000));
		final StandInState.User u = register(phone, password, a[0].trim(), a[2] == null ? "" : a[2].trim(), a[3], (int) age, male);
		System.out.println("Server stand-in: registered +" + phone + " as user " + u.id + ", password " + password);
		return new Object[] { Long.valueOf(0) };
	}

	StandInState.User register(String phone, String password, String nick, String city, String platform, int age, boolean male) {
		if (state.userByPhone(phone) != null) {
			throw new IllegalArgumentException("phone has an account: " + phone);
		}
		final StandInState.User u = new StandInState.User(state.newUserId(), phone, System.currentTimeMillis());
		u.password = password;
		u.nick = nick;
		u.city = city;
		u.platform = platform == null ? "" : platform;
		u.age = age;
		u.male = male;
		final StandInState.Region region = state.regionForPhone(phone);
		u.region = region == null ? "" : region.name;
		state.users.put(Long.valueOf(u.id), u);
		return u;
	}

	// ---- profiles -----------------------------------------------------------------------------

	/** Status bits of a profile list: 1 male, 16 has a photo. */
	static long statusBits(StandInState.User u) {
		return (u.male ? 1 : 0) | (u.photo != null ? 16 : 0);
	}

	/**
	 * The profile list (GraphicsContext.readProfile): the full form once the birth date is
	 * known, else the short form.
	 */
	ItemList profile(StandInState.User u) {
		final Boolean online = Boolean.valueOf(server.isOnline(u.id));
		final Long id = Long.valueOf(u.id);
		final Long status = Long.valueOf(statusBits(u));
		if (u.birth != null) {
			return list(new Object[] {
					new Long[] { id, status, Long.valueOf(u.birth[0]), Long.valueOf(u.birth[1]), Long.valueOf(u.birth[2]) },
					new String[] { u.nick, u.firstName, u.lastName, u.statusText, u.city, u.about }, online });
		}
		return list(new Object[] { new Long[] { id, status, Long.valueOf(u.age) }, new String[] { u.nick, u.statusText }, online });
	}

	private StandInState.User known(long id) {
		final StandInState.User u = state.user(id);
		if (u == null) {
			throw new Refused(UNKNOWN);
		}
		return u;
	}

	/**
	 * Details (31): [profile, {nick, location, photo id, region}, {last visit, registered},
	 * {likes, rating, category, dislikes}, mutual friendship with the asker].
	 */
	private Object[] details(StandInState.User me, long id) {
		final StandInState.User u = known(id);
		return new Object[] { profile(u),
				new String[] { u.nick, u.city, u.photoId == null ? "" : u.photoId.toString(), u.region },
				new Long[] { Long.valueOf(u.lastVisit), Long.valueOf(u.registered) },
				new Long[] { Long.valueOf(u.likes), Long.valueOf(u.score), Long.valueOf(u.category), Long.valueOf(u.dislikes) },
				Boolean.valueOf(state.mutual(me.id, u.id)) };
	}

	/**
	 * Own profile (32): [{year, month, day, category}, {nick, first name, last name, status, "", "",
	 * about, interests}, Boolean male] -> [Boolean saved]. The names (the edit form's first and last
	 * name fields) go back in the profile list's name slots. A new status text is an event (kind 2)
	 * for the user's followers.
	 */
	private Object[] saveProfile(StandInState.User me, Long[] numbers, String[] texts, boolean male) {
		if (texts.length < 8 || texts[0] == null || texts[0].trim().length() == 0) {
			return new Object[] { Boolean.FALSE };
		}
		final int year = (int) numbers[0].longValue();
		if (year > 0) {
			me.birth = new int[] { year, (int) numbers[1].longValue(), (int) numbers[2].longValue() };
			me.age = age(me.birth);
		}
		me.category = (int) numbers[3].longValue();
		me.nick = texts[0].trim();
		me.firstName = nonNull(texts[1]);
		me.lastName = nonNull(texts[2]);
		final String oldStatus = me.statusText;
		me.statusText = nonNull(texts[3]);
		me.about = nonNull(texts[6]);
		me.interests = nonNull(texts[7]);
		me.male = male;
		if (!me.statusText.equals(oldStatus)) {
			event(2, me.id, 0, me.statusText);
		}
		return new Object[] { Boolean.TRUE };
	}

	/** Profiles (51): [Long[] ids] -> [flags, ItemList[] profiles] of the known ones. */
	private Object[] profiles(Long[] ids) {
		final List<ItemList> out = new ArrayList<ItemList>();
		for (int i = 0; i < ids.length; i++) {
			final StandInState.User u = state.user(ids[i].longValue());
			if (u != null) {
				out.add(profile(u));
			}
		}
		if (out.isEmpty()) {
			throw new Refused(UNKNOWN);
		}
		return new Object[] { flags(false, false), out.toArray(new ItemList[0]) };
	}

	/**
	 * Photo upload (62): [{index, count}, byte[] chunk] -> [Long r], r = 1 refuses the chunk.
	 * Chunks come one at a time from index 0; after the last one the photo is the user's avatar,
	 * served over pipe 1 under its photo id and the user's id, and its followers get an event.
	 */
	private Object[] upload(StandInServer.Session s, StandInState.User me, Long[] position, byte[] chunk) {
		final int index = (int) position[0].longValue();
		final int count = (int) position[1].longValue();
		if (index == 0) {
			s.upload = new ByteArrayOutputStream();
			s.uploadNext = 0;
			s.uploadCount = count;
		}
		if (s.upload == null || count < 1 || index != s.uploadNext || count != s.uploadCount) {
			s.upload = null;
			return new Object[] { Long.valueOf(1) };
		}
		s.upload.write(chunk, 0, chunk.length);
		s.uploadNext++;
		if (s.uploadNext == count) {
			me.photo = s.upload.toByteArray();
			me.photoId = Long.valueOf(1000000L + state.newId());
			state.photos.put(me.photoId, me.photo);
			state.photos.put(Long.valueOf(me.id), me.photo);
			s.upload = null;
			event(4, me.id, statusBits(me), null);
		}
		return new Object[] { Long.valueOf(0) };
	}

	private Object[] settings(StandInState.User me, Long[] codes) {
		final List<Long> found = new ArrayList<Long>();
		final List<String> values = new ArrayList<String>();
		for (int i = 0; i < codes.length; i++) {
			final String value = me.settings.get(codes[i]);
			if (value != null) {
				found.add(codes[i]);
				values.add(value);
			}
		}
		return new Object[] { found.toArray(new Long[0]), values.toArray(new String[0]) };
	}

	// ---- messages -----------------------------------------------------------------------------

	/**
	 * A message list (GraphicsContext.readMessageItem) as the viewer sees it: {id, the other party,
	 * time, type}, {read, incoming}, payload.
	 */
	private ItemList messageItem(StandInState.Msg m, long viewer) {
		final boolean incoming = m.to == viewer;
		Object payload = m.payload;
		if (m.type == 3) {
			payload = list((Object[]) m.payload);
		}
		return list(new Object[] {
				new Long[] { Long.valueOf(m.id), Long.valueOf(incoming ? m.from : m.to), Long.valueOf(m.time), Long.valueOf(m.type) },
				new Boolean[] { Boolean.valueOf(!incoming || m.delivered), Boolean.valueOf(incoming) }, payload });
	}

	/** Stores a message and pushes it (9) to the recipient if online and not ignoring the sender. */
	private StandInState.Msg store(long from, long to, int type, Object payload) {
		final StandInState.Msg m = new StandInState.Msg(state.newId(), from, to, state.stamp(), type, payload);
		m.hiddenForRecipient = state.ignores(to, from);
		state.messages.add(m);
		if (!m.hiddenForRecipient && server.isOnline(to)) {
			server.push(to, 9, new Object[] { messageItem(m, to) });
			m.delivered = true;
		}
		return m;
	}

	/** Text (8): [Long recipient, String text] -> [Long message id, Long result 0]. */
	private Object[] sendText(StandInState.User me, Object[] a) {
		final StandInState.User to = known(num(a[0]));
		final String text = (String) a[1];
		if (to.id == me.id || text == null) {
			throw new Refused(UNKNOWN);
		}
		final StandInState.Msg m = store(me.id, to.id, 0, text);
		return new Object[] { Long.valueOf(m.id), Long.valueOf(0) };
	}

	/** Messages page (10): [{count, offset}, Boolean incoming] -> [flags, messages], newest first. */
	private Object[] messagePage(StandInState.User me, Long[] window, boolean incoming) {
		final List<StandInState.Msg> mine = new ArrayList<StandInState.Msg>();
		for (StandInState.Msg m : state.messages) {
			if (incoming ? m.to == me.id && !m.hiddenForRecipient : m.from == me.id && !m.hiddenForSender) {
				mine.add(0, m);
			}
		}
		final List<StandInState.Msg> slice = slice(mine, window);
		final ItemList[] items = new ItemList[slice.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = messageItem(slice.get(i), me.id);
			if (incoming) {
				slice.get(i).delivered = true;
			}
		}
		return new Object[] { pageFlags(mine.size(), window), items };
	}

	/** Clear history (123): the conversation with that user disappears for the asker. */
	private void clearHistory(StandInState.User me, long other) {
		for (StandInState.Msg m : state.messages) {
			if (m.from == me.id && m.to == other) {
				m.hiddenForSender = true;
			} else if (m.to == me.id && m.from == other) {
				m.hiddenForRecipient = true;
			}
		}
	}

	// ---- contacts -----------------------------------------------------------------------------

	/**
	 * Friendship request (15, or 105 with a non-zero status): the asker adds the other. If the
	 * other asked first, this accepts: the other gets the answer (35) and the asker the contact
	 * as mutual (18) and a new friend notification (110, mode 4), which takes off the pending
	 * row (queue 1) its client files for a request from a contact row. Otherwise the other gets
	 * a notification (110).
	 */
	private void requestFriendship(StandInState.User me, long otherId) {
		final StandInState.User other = known(otherId);
		if (other.id == me.id || state.link(me.id, other.id) != null) {
			return;
		}
		state.addLink(me.id, other.id);
		final StandInState.Link back = state.link(other.id, me.id);
		if (back != null) {
			back.rejected = false;
			for (StandInState.Notice n : state.notices) {
				if (n.owner == me.id && n.other == other.id && n.mode == 0) {
					n.read = true;
				}
			}
			server.push(other.id, 35, new Object[] { profile(me), Boolean.TRUE });
			server.push(me.id, 18, new Object[] { Long.valueOf(other.id), Boolean.TRUE });
			final StandInState.Notice friend = new StandInState.Notice(state.newId(), me.id, other.id, 4, state.stamp());
			state.notices.add(friend);
			server.push(me.id, 110, new Object[] { badge(friend) });
			event(1, me.id, other.id, null);
			event(1, other.id, me.id, null);
		} else {
			if (!state.ignores(other.id, me.id)) {
				final StandInState.Notice n = new StandInState.Notice(state.newId(), other.id, me.id, 0, state.stamp());
				state.notices.add(n);
				server.push(other.id, 110, new Object[] { badge(n) });
			}
			// The asker's client keeps the request as pending (queue 1) until the answer (35)
			// files the contact; a push 18 now would list the contact twice.
		}
	}

	/** Reject (46): the other's request is turned down; the other gets the answer (35, false). */
	private void rejectFriendship(StandInState.User me, long otherId) {
		final StandInState.Link request = state.link(otherId, me.id);
		if (request == null || state.link(me.id, otherId) != null) {
			return;
		}
		request.rejected = true;
		for (StandInState.Notice n : state.notices) {
			if (n.owner == me.id && n.other == otherId && n.mode == 0) {
				n.read = true;
			}
		}
		server.push(otherId, 35, new Object[] { profile(me), Boolean.FALSE });
	}

	/** Remove (105 with status 0): both directions go; both sides get push 34. */
	private void removeContact(StandInState.User me, long otherId) {
		final boolean had = state.link(me.id, otherId) != null || state.link(otherId, me.id) != null;
		state.removeLink(me.id, otherId);
		state.removeLink(otherId, me.id);
		if (had) {
			server.push(me.id, 34, new Object[] { Long.valueOf(otherId) });
			server.push(otherId, 34, new Object[] { Long.valueOf(me.id) });
		}
	}

	private void markNoticeRead(StandInState.User me, long id) {
		for (StandInState.Notice n : state.notices) {
			if (n.id == id && n.owner == me.id) {
				n.read = true;
			}
		}
	}

	private void ignore(StandInState.User me, long otherId, boolean on) {
		final Long other = Long.valueOf(known(otherId).id);
		me.ignored.remove(other);
		if (on) {
			me.ignored.add(other);
		}
	}

	/** Notification list (GraphicsContext.readFriendshipLayout): {id, mode, time}, profile, read. */
	private ItemList badge(StandInState.Notice n) {
		return list(new Object[] { new Long[] { Long.valueOf(n.id), Long.valueOf(n.mode), Long.valueOf(n.time) }, profile(state.user(n.other)),
				Boolean.valueOf(n.read) });
	}

	private Object[] friendsPage(StandInState.User me, Long[] window) {
		final List<Long> contacts = state.contactsOf(me.id);
		final List<Long> slice = slice(contacts, window);
		final ItemList[] items = new ItemList[slice.size()];
		for (int i = 0; i < items.length; i++) {
			final long id = slice.get(i).longValue();
			items[i] = list(new Object[] { profile(state.user(id)), Boolean.valueOf(state.mutual(me.id, id)) });
		}
		return new Object[] { pageFlags(contacts.size(), window), items };
	}

	/**
	 * People search (16), the filter SearchFilterScreen builds: {phone, nick, first name, last
	 * name, Boolean male, status, -, -, interests, region, Boolean, Long minAge, Long maxAge}. A
	 * null or empty entry does not filter; texts match as parts, ignoring case; the age range
	 * takes the lower bound and leaves out the upper one. The other users who match, in order of
	 * registration.
	 */
	private List<Long> search(StandInState.User me, Object[] f) {
		final List<Long> found = new ArrayList<Long>();
		for (StandInState.User u : state.users.values()) {
			if (u.id == me.id || u.id == StandInState.SERVICE_ID || u.password == null) {
				continue;
			}
			final boolean match = part(u.phone, f[0]) && part(u.nick, f[1]) && part(u.firstName, f[2]) && part(u.lastName, f[3])
					&& (f[4] == null || ((Boolean) f[4]).booleanValue() == u.male) && part(u.statusText, f[5])
					&& part(u.interests, f[8]) && (f[9] == null || ((String) f[9]).length() == 0 || f[9].equals(u.region))
					&& (f[11] == null || u.age >= ((Long) f[11]).longValue()) && (f[12] == null || u.age < ((Long) f[12]).longValue());
			if (match) {
				found.add(Long.valueOf(u.id));
			}
		}
		return found;
	}

	private static boolean part(String value, Object wanted) {
		final String w = wanted == null ? "" : ((String) wanted).trim().toLowerCase();
		return w.length() == 0 || (value != null && value.toLowerCase().indexOf(w) >= 0);
	}

	private Object[] profilePage(List<Long> ids, Long[] window) {
		final List<Long> slice = slice(ids, window);
		final ItemList[] items = new ItemList[slice.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = profile(state.user(slice.get(i).longValue()));
		}
		return new Object[] { pageFlags(ids.size(), window), items };
	}

	private Object[] noticePage(StandInState.User me, Long[] window) {
		final List<StandInState.Notice> mine = new ArrayList<StandInState.Notice>();
		for (StandInState.Notice n : state.notices) {
			if (n.owner == me.id && !state.ignores(me.id, n.other)) {
				mine.add(0, n);
			}
		}
		final List<StandInState.Notice> slice = slice(mine, window);
		final ItemList[] items = new ItemList[slice.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = badge(slice.get(i));
		}
		return new Object[] { pageFlags(mine.size(), window), items };
	}

	// ---- events, rating, broadcast boards, ads ------------------------------------------------

	/**
	 * A new event, pushed (22) to the online users who have the actor among their contacts.
	 */
	private void event(int kind, long actor, long subject, String text) {
		final StandInState.Event e = new StandInState.Event(state.stamp(), kind, actor, subject, text);
		state.events.add(e);
		for (StandInState.User u : state.users.values()) {
			if (sees(u.id, e)) {
				server.push(u.id, 22, new Object[] { eventItem(e) });
			}
		}
	}

	private boolean sees(long viewer, StandInState.Event e) {
		return viewer != e.actor && !(e.kind == 1 && viewer == e.subject) && state.link(viewer, e.actor) != null
				&& !state.ignores(viewer, e.actor);
	}

	/** An event list (GraphicsContext.readChatItem): {kind, actor, stamp}, body by kind. */
	private ItemList eventItem(StandInState.Event e) {
		final ItemList body;
		if (e.kind == 1) {
			body = list(new Object[] { profile(state.user(e.subject)) });
		} else if (e.kind == 2) {
			body = list(new Object[] { e.text });
		} else {
			body = list(new Object[] { Long.valueOf(e.subject) });
		}
		return list(new Object[] { new Long[] { Long.valueOf(e.kind), Long.valueOf(e.actor), Long.valueOf(e.stamp) }, body });
	}

	/** Events page (23): [Long count, Long cursor or null] -> events older than the cursor. */
	private Object[] eventPage(StandInState.User me, int count, Long cursor) {
		final List<StandInState.Event> mine = new ArrayList<StandInState.Event>();
		for (int i = state.events.size() - 1; i >= 0; i--) {
			final StandInState.Event e = state.events.get(i);
			if (sees(me.id, e) && (cursor == null || e.stamp < cursor.longValue())) {
				mine.add(e);
			}
		}
		final int n = Math.min(Math.max(count, 0), mine.size());
		final ItemList[] items = new ItemList[n];
		for (int i = 0; i < n; i++) {
			items[i] = eventItem(mine.get(i));
		}
		return new Object[] { flags(cursor != null, n < mine.size()), items };
	}

	/**
	 * Rating (26): [flags, entries, {score, rank}]; entry 0 is the asker's own, then the ten best
	 * by rating points.
	 */
	private Object[] ranking(StandInState.User me) {
		final List<StandInState.User> ranked = new ArrayList<StandInState.User>();
		for (StandInState.User u : state.users.values()) {
			if (u.id != StandInState.SERVICE_ID) {
				ranked.add(u);
			}
		}
		Collections.sort(ranked, new Comparator<StandInState.User>() {
			public int compare(StandInState.User x, StandInState.User y) {
				return x.score != y.score ? y.score - x.score : (x.id < y.id ? -1 : x.id == y.id ? 0 : 1);
			}
		});
		final List<ItemList> entries = new ArrayList<ItemList>();
		entries.add(list(new Object[] { profile(me), Long.valueOf(me.score) }));
		for (int i = 0; i < ranked.size() && i < 10; i++) {
			entries.add(list(new Object[] { profile(ranked.get(i)), Long.valueOf(ranked.get(i).score) }));
		}
		return new Object[] { flags(false, false), entries.toArray(new ItemList[0]),
				new Long[] { Long.valueOf(me.score), Long.valueOf(ranked.indexOf(me) + 1) } };
	}

	/** A post as the board shows it (GraphicsContext.readLongKeyedEntry): author, text, {time, key}. */
	private ItemList binding(StandInState.Post p) {
		return list(new Object[] { profile(state.user(p.author)), p.text, new Long[] { Long.valueOf(p.time), Long.valueOf(p.key) } });
	}

	/** Board (27): [Long count, String region, null] -> [flags, posts] newest first. */
	private Object[] boardPage(StandInServer.Session s, int count, String region) {
		synchronized (s.regions) {
			s.regions.add(region);
		}
		final List<StandInState.Post> found = new ArrayList<StandInState.Post>();
		for (StandInState.Post p : state.posts) {
			if (p.region.equals(region)) {
				found.add(0, p);
			}
		}
		final int n = Math.min(Math.max(count, 0), found.size());
		final ItemList[] items = new ItemList[n];
		for (int i = 0; i < n; i++) {
			items[i] = binding(found.get(i));
		}
		return new Object[] { flags(false, n < found.size()), items };
	}

	long post(long author, String region, String text) {
		if (state.user(author) == null || state.region(region) == null) {
			throw new IllegalArgumentException("unknown author or region");
		}
		final StandInState.Post p = new StandInState.Post(state.newId(), author, region, text, state.stamp());
		state.posts.add(p);
		toBoard(region, new Object[] { Long.valueOf(29), null, binding(p), region });
		return p.key;
	}

	boolean unpost(long key) {
		for (StandInState.Post p : state.posts) {
			if (p.key == key) {
				state.posts.remove(p);
				toBoard(p.region, new Object[] { Long.valueOf(43), null, Long.valueOf(key) });
				return true;
			}
		}
		return false;
	}

	private void toBoard(String region, Object[] message) {
		for (StandInServer.Session s : server.allSessions()) {
			final boolean shows;
			synchronized (s.regions) {
				shows = s.regions.contains(region);
			}
			if (shows && s.user != null) {
				s.sendQuietly(message);
			}
		}
	}

	private Object[] adPage(Long[] window) {
		final List<Long> ids = new ArrayList<Long>(state.ads.keySet());
		final List<Long> slice = slice(ids, window);
		final ItemList[] items = new ItemList[slice.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = list(new Object[] { slice.get(i), state.ads.get(slice.get(i)) });
		}
		return new Object[] { pageFlags(ids.size(), window), items };
	}

	// ---- regions (115) ------------------------------------------------------------------------

	/**
	 * [{count, offset, client cache time}, code or null (root)] -> [flags, regions or null,
	 * catalogue time]; nothing is listed when the client's catalogue is as new as the stand-in's.
	 */
	private Object[] regions(Long[] window, String code) {
		final long clientTime = window.length > 2 && window[2] != null ? window[2].longValue() : 0;
		final Long time = Long.valueOf(StandInState.REGIONS_TIME);
		if (clientTime >= StandInState.REGIONS_TIME) {
			return new Object[] { flags(false, false), null, time };
		}
		final StandInState.Region parent = state.region(code);
		final List<StandInState.Region> children = parent == null ? new ArrayList<StandInState.Region>() : parent.children;
		final List<StandInState.Region> slice = slice(children, window);
		final ItemList[] items = new ItemList[slice.size()];
		for (int i = 0; i < items.length; i++) {
			final StandInState.Region r = slice.get(i);
			final Object[] fields = { new String[] { r.name, r.pattern, r.tag }, new Long[] { Long.valueOf(r.max), Long.valueOf(r.min) },
					new Boolean[] { Boolean.valueOf(r.required), Boolean.valueOf(r.editable) }, r.options };
			items[i] = list(r.options == null ? new Object[] { fields[0], fields[1], fields[2] } : fields);
		}
		return new Object[] { pageFlags(children.size(), window), items, time };
	}

	// ---- gifts, stickers, presents ------------------------------------------------------------

	private Object[] giftCategories(Long[] window) {
		final List<Long> ids = slice(new ArrayList<Long>(state.giftCategories.keySet()), window);
		return new Object[] { pageFlags(state.giftCategories.size(), window), ids.toArray(new Long[0]) };
	}

	private Object[] gifts(Long[] window, long category) {
		final long[] gifts = state.giftCategories.get(Long.valueOf(category));
		if (gifts == null) {
			throw new Refused(UNKNOWN);
		}
		final List<Long> ids = slice(boxed(gifts), window);
		return new Object[] { pageFlags(gifts.length, window), ids.toArray(new Long[0]) };
	}

	/** Packs (126): {id, icon, sticker count, order, 0, 0}, {paid, usable by the asker}. */
	private Object[] packs(StandInState.User me, Long[] window) {
		final List<StandInState.Pack> all = new ArrayList<StandInState.Pack>(state.packs.values());
		final List<StandInState.Pack> slice = slice(all, window);
		final ItemList[] items = new ItemList[slice.size()];
		for (int i = 0; i < items.length; i++) {
			final StandInState.Pack p = slice.get(i);
			items[i] = list(new Object[] {
					new Long[] { Long.valueOf(p.id), Long.valueOf(p.icon), Long.valueOf(p.stickers.length), Long.valueOf(all.indexOf(p)),
							Long.valueOf(0), Long.valueOf(0) },
					new Boolean[] { Boolean.valueOf(p.paid), Boolean.valueOf(usable(me, p)) } });
		}
		return new Object[] { pageFlags(all.size(), window), items };
	}

	private static boolean usable(StandInState.User me, StandInState.Pack p) {
		return !p.paid || me.packs.contains(Long.valueOf(p.id));
	}

	private Object[] stickers(Long[] window, long packId) {
		final StandInState.Pack p = state.packs.get(Long.valueOf(packId));
		if (p == null) {
			throw new Refused(UNKNOWN);
		}
		return new Object[] { pageFlags(p.stickers.length, window), slice(boxed(p.stickers), window).toArray(new Long[0]) };
	}

	/** Sticker (128): [{recipient, sticker}] -> [message id, 0], or [0, 4] for an unbought pack. */
	private Object[] sendSticker(StandInState.User me, Long[] ids) {
		final StandInState.User to = known(ids[0].longValue());
		final StandInState.Pack p = state.packOfSticker(ids[1].longValue());
		if (p == null || to.id == me.id) {
			throw new Refused(UNKNOWN);
		}
		if (!usable(me, p)) {
			return new Object[] { Long.valueOf(0), Long.valueOf(4) };
		}
		return new Object[] { Long.valueOf(store(me.id, to.id, 4, ids[1]).id), Long.valueOf(0) };
	}

	/** Presents page (45): [{count, offset}, Long user] -> [flags, total, presents] newest first. */
	private Object[] presentPage(Long[] window, long userId) {
		final List<StandInState.Present> found = new ArrayList<StandInState.Present>();
		for (StandInState.Present p : state.presents) {
			if (p.to == userId) {
				found.add(0, p);
			}
		}
		final List<StandInState.Present> slice = slice(found, window);
		final ItemList[] items = new ItemList[slice.size()];
		for (int i = 0; i < items.length; i++) {
			final StandInState.Present p = slice.get(i);
			items[i] = list(new Object[] { new Long[] { Long.valueOf(p.giftId), Long.valueOf(p.id) }, profile(state.user(p.from)), p.text,
					Long.valueOf(p.time) });
		}
		return new Object[] { pageFlags(found.size(), window), Long.valueOf(found.size()), items };
	}

	// ---- payments -----------------------------------------------------------------------------

	/**
	 * Pays an offer: from the coin balance when the client paid from its wallet (no SMS time), else
	 * by SMS, which only the app store can confirm (StandInServer.isPaid). PAID or NOT_PAID.
	 */
	private int pay(StandInState.User me, String sku, Long smsTime) {
		final String[] offer = state.offer(sku);
		if (offer == null) {
			throw new Refused(UNKNOWN);
		}
		if (smsTime == null) {
			final int price = Integer.parseInt(offer[4]);
			if (me.balance < price) {
				return NOT_PAID;
			}
			me.balance -= price;
			return PAID;
		}
		return server.isPaid(me.id, sku, smsTime.longValue()) ? PAID : NOT_PAID;
	}

	private static Object[] payment(int status, StandInState.User me, Long messageId) {
		return messageId == null ? new Object[] { Long.valueOf(status), Long.valueOf(me.balance) }
				: new Object[] { Long.valueOf(status), Long.valueOf(me.balance), messageId };
	}

	/** Vote (54): [Long user, Boolean for, Long SMS time or null]; paid: counted, message 1 or 2. */
	private Object[] vote(StandInState.User me, long targetId, boolean like, Long smsTime) {
		final StandInState.User target = known(targetId);
		final int status = pay(me, like ? "1" : "2", smsTime);
		if (status != PAID) {
			return payment(status, me, null);
		}
		if (like) {
			target.likes++;
			target.score++;
		} else {
			target.dislikes++;
		}
		return payment(status, me, Long.valueOf(store(me.id, target.id, like ? 1 : 2, null).id));
	}

	private Object[] unblockPhoto(StandInState.User me, Long smsTime) {
		final int status = pay(me, "b", smsTime);
		if (status == PAID) {
			me.photoUnblocked = true;
		}
		return payment(status, me, null);
	}

	private Object[] boostRating(StandInState.User me, Long smsTime) {
		final int status = pay(me, "4", smsTime);
		if (status == PAID) {
			me.score += 10;
		}
		return payment(status, me, null);
	}

	/** Present (57): [{recipient, gift}, String text, Long SMS time or null]; paid: message 3. */
	private Object[] sendPresent(StandInState.User me, Long[] ids, String text, Long smsTime) {
		final StandInState.User to = known(ids[0].longValue());
		final long gift = ids[1].longValue();
		if (!state.isGift(gift)) {
			throw new Refused(UNKNOWN);
		}
		final int status = pay(me, "c", smsTime);
		if (status != PAID) {
			return payment(status, me, null);
		}
		state.presents.add(new StandInState.Present(state.newId(), me.id, to.id, gift, text, state.stamp()));
		final StandInState.Msg m = store(me.id, to.id, 3, new Object[] { Long.valueOf(gift), text });
		return payment(status, me, Long.valueOf(m.id));
	}

	private Object[] buyPack(StandInState.User me, long packId, Long smsTime) {
		final StandInState.Pack p = state.packs.get(Long.valueOf(packId));
		if (p == null) {
			throw new Refused(UNKNOWN);
		}
		final int status = pay(me, "f", smsTime);
		if (status == PAID && !me.packs.contains(Long.valueOf(packId))) {
			me.packs.add(Long.valueOf(packId));
		}
		return payment(status, me, null);
	}

	// ---- Bluetooth meetings -------------------------------------------------------------------

	private StandInState.User ownerOf(StandInState.Sighting s) {
		final StandInState.User owner = state.userByAddress(s.address);
		return owner == null || owner.id == s.reporter ? null : owner;
	}

	/** A device list (GraphicsContext.readRecordRow): {address, name, type}, {id, 0, times seen, last seen}[, owner]. */
	private ItemList feature(StandInState.Sighting s) {
		final String[] names = { s.address, s.name, s.type };
		final Long[] numbers = { Long.valueOf(s.id), Long.valueOf(0), Long.valueOf(s.count), Long.valueOf(s.lastSeen) };
		final StandInState.User owner = ownerOf(s);
		return owner == null ? list(new Object[] { names, numbers }) : list(new Object[] { names, numbers, profile(owner) });
	}

	private StandInState.Sighting sighting(long reporter, String address) {
		for (StandInState.Sighting s : state.sightings) {
			if (s.reporter == reporter && s.address.equalsIgnoreCase(address)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Device seen (4): [String[]{address, name, type}] -> [device]. The device is matched to the
	 * user whose own address it is (sent with the login); that user, if online and not seeing the
	 * reporter yet, is told the reporter's address (21).
	 */
	private Object[] deviceSeen(StandInState.User me, String[] device) {
		final String address = device[0].trim();
		final long now = System.currentTimeMillis();
		StandInState.Sighting s = sighting(me.id, address);
		if (s == null) {
			s = new StandInState.Sighting(state.newId(), me.id, address, device.length > 1 ? device[1] : null,
					device.length > 2 ? device[2] : null, now);
			state.sightings.add(s);
		}
		s.count++;
		s.lastSeen = now;
		s.lost = false;
		final StandInState.User owner = ownerOf(s);
		if (owner != null && me.btAddress.length() > 0) {
			final StandInState.Sighting back = sighting(owner.id, me.btAddress);
			if (back == null || back.lost) {
				server.push(owner.id, 21, new Object[] { me.btAddress });
			}
		}
		return new Object[] { feature(s) };
	}

	private void deviceLost(StandInState.User me, long id) {
		for (StandInState.Sighting s : state.sightings) {
			if (s.id == id && s.reporter == me.id) {
				s.lost = true;
				s.lastSeen = System.currentTimeMillis();
			}
		}
	}

	/** Meetings (36): [{count, offset}, Boolean] -> [flags, devices], latest seen first. */
	private Object[] meetingPage(StandInState.User me, Long[] window) {
		final List<StandInState.Sighting> mine = new ArrayList<StandInState.Sighting>();
		for (StandInState.Sighting s : state.sightings) {
			if (s.reporter == me.id) {
				mine.add(s);
			}
		}
		Collections.sort(mine, new Comparator<StandInState.Sighting>() {
			public int compare(StandInState.Sighting x, StandInState.Sighting y) {
				return x.lastSeen == y.lastSeen ? 0 : x.lastSeen > y.lastSeen ? -1 : 1;
			}
		});
		final List<StandInState.Sighting> slice = slice(mine, window);
		final ItemList[] items = new ItemList[slice.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = feature(slice.get(i));
		}
		return new Object[] { pageFlags(mine.size(), window), items };
	}

	// ---- pipe 1: resources --------------------------------------------------------------------

	/**
	 * A resource request [1, seq, name, version]: a text bundle (chunk 1 = {version[, data]},
	 * data only when the stand-in holds a newer version than the client's), or an image by
	 * sprite name and id (photos as uploaded, a list row's icon or a profile's picture at its
	 * size; blank PNGs for catalogue items). Each chunk is [1, seq, total, index, payload];
	 * anything else gets [0, seq, 238, 1, code].
	 */
	void resource(StandInServer.Session s, Long seq, String name, String version) throws java.io.IOException {
		StandInState.Bundle bundle;
		byte[] image = null;
		synchronized (state) {
			bundle = state.bundles.get(name);
			if (bundle == null) {
				final String kind = name.replaceAll("[0-9]+$", "");
				final Long id = Long.valueOf(Long.parseLong(version.trim()));
				if (kind.equals("photo")) {
					image = StandInState.photoPng(state.photos.get(id), name);
				} else if ((kind.equals("gift") && state.isGift(id.longValue()))
						|| (kind.equals("sticker") && state.packOfSticker(id.longValue()) != null)
						|| ((kind.equals("coverA") || kind.equals("coverE")) && state.isPackIcon(id.longValue()))
						|| (kind.equals("link") && state.ads.containsKey(id))) {
					image = StandInState.placeholderPng(name);
				}
				if (image == null) {
					throw new Refused(UNKNOWN);
				}
			}
		}
		final Long one = Long.valueOf(1);
		if (bundle != null) {
			long have;
			try {
				have = Long.parseLong(version.trim());
			} catch (NumberFormatException e) {
				have = 0;
			}
			if (bundle.version <= have || bundle.data.length == 0) {
				s.sendResource(new Object[] { one, seq, one, one, list(new Object[] { Long.valueOf(bundle.version) }) });
				return;
			}
			image = bundle.data;
		}
		final int total = (image.length + CHUNK - 1) / CHUNK;
		for (int i = 0; i < total; i++) {
			final int from = i * CHUNK;
			final byte[] part = new byte[Math.min(CHUNK, image.length - from)];
			System.arraycopy(image, from, part, 0, part.length);
			final Object payload = bundle != null && i == 0 ? list(new Object[] { Long.valueOf(bundle.version), part }) : part;
			s.sendResource(new Object[] { one, seq, Long.valueOf(total), Long.valueOf(i + 1), payload });
		}
	}

	// ---- helpers ------------------------------------------------------------------------------

	/** A nested list as the client reads it (ValueSerializer sends an ItemList as a list). */
	static ItemList list(Object[] items) {
		final ItemList l = new ObjectList(items.length);
		for (int i = 0; i < items.length; i++) {
			l.add(items[i]);
		}
		return l;
	}

	static Boolean[] flags(boolean hasPrevious, boolean hasMore) {
		return new Boolean[] { Boolean.valueOf(hasPrevious), Boolean.valueOf(hasMore) };
	}

	private static Boolean[] pageFlags(int size, Long[] window) {
		final int count = (int) window[0].longValue();
		final int offset = (int) window[1].longValue();
		return flags(offset > 0, offset + count < size);
	}

	/** The page {count, offset} of a list. */
	private static <T> List<T> slice(List<T> all, Long[] window) {
		final int count = Math.max(0, (int) window[0].longValue());
		final int offset = Math.max(0, (int) window[1].longValue());
		if (offset >= all.size()) {
			return new ArrayList<T>();
		}
		return new ArrayList<T>(all.subList(offset, Math.min(all.size(), offset + count)));
	}

	private static List<Long> boxed(long[] values) {
		final List<Long> out = new ArrayList<Long>();
		for (int i = 0; i < values.length; i++) {
			out.add(Long.valueOf(values[i]));
		}
		return out;
	}

	static long num(Object value) {
		return ((Long) value).longValue();
	}

	static String nonNull(String s) {
		return s == null ? "" : s;
	}

	/** The digits of a phone number ("+7 900" -> "7900"). */
	static String digits(String phone) {
		final StringBuilder out = new StringBuilder();
		for (int i = 0; phone != null && i < phone.length(); i++) {
			if (Character.isDigit(phone.charAt(i))) {
				out.append(phone.charAt(i));
			}
		}
		return out.toString();
	}

	/** Age in years for {year, month from 0, day}, as the client computes it. */
	static int age(int[] birth) {
		final java.util.Calendar today = java.util.Calendar.getInstance();
		int age = today.get(java.util.Calendar.YEAR) - birth[0];
		final int month = today.get(java.util.Calendar.MONTH);
		if (month < birth[1] || (month == birth[1] && today.get(java.util.Calendar.DAY_OF_MONTH) < birth[2])) {
			age--;
		}
		return age;
	}
}
