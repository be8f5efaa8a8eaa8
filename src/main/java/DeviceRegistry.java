import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Singleton holding the display queues, their visible limits, the image request queues, the caches
 * and the listener lists. The queue and listener arrays are filled only in loadResources, which
 * must run first.
 */
public final class DeviceRegistry {

	private static DeviceRegistry instance;

	/**
	 * Notifications queue size
	 */
	private static int notificationsLimit = ConfigValues.getInt("notifications.count", 20);

	/**
	 * Dialogs visible in the messages queue
	 */
	private static int dialogsLimit;

	// Temporary cache of regular users is limited
	private static final int userCacheLimit;

	/**
	 * Every slot stays null until loadResources, so getQueue returns null before that.
	 */
	private final Vector[] queues = new Vector[17];

	private final int[] queueLimits = new int[17];

	// Registers the sprite prefix and size for an image type
	private static void registerSprite(byte id, String prefix, Size size) {
		spriteNames[id] = prefix;
		spriteSizes[id] = size;
	}

	private static final String reactionStatName = "stat."
			.concat("server.reaction");

	private static final String[] spriteNames;

	public static final Size[] spriteSizes;

	/**
	 * Temporary cache of the users.
	 */
	private final TimedCache userCache;

	/**
	 * Cache of bluetooth devices by url
	 */
	private final TimedCache deviceCache;

	/**
	 * Chat channel currently holding the focus.
	 */
	private ChatChannel currentChat;

	private ChatListItem currentList;

	// The logged-in user's own ranking row.
	private NumberedTitle ownEntry;

	// Unread meetings, see setUnreadCount.
	private int unreadCount;

	/**
	 * Keys of the messages in the current chat marked for mass operations
	 */
	private final Vector selectedIds = new Vector();

	/**
	 * Slots 0 to 23 are created in loadResources. addListener called before that throws.
	 */
	private final Vector listeners[] = new Vector[24];

	// Smile icons and names
	private ResourceRegistry smiles;

	/**
	 * Cached images of various sizes
	 */
	private final TimedCache[] imageCaches;

	/**
	 * Tracked so that interruptLoaders can reach every loader thread at shutdown.
	 */
	private final Vector loaderThreads = new Vector();

	/**
	 * Pending request queues, each one is a pair of the queue and its limit
	 */
	private final Object[] requestQueues;

	/**
	 * Currently active request queue
	 */
	private byte currentQueue = 8;

	public static DeviceRegistry getInstance() {
		if (instance == null) {
			instance = new DeviceRegistry();
		}
		return instance;
	}

	/**
	 * Constructs a new registry. All values from the configuration are valid at
	 * the moment
	 */
	private DeviceRegistry() {
		int chunkSize;

		// userCacheLimit comes from the static block: 200 on high-end devices, otherwise 50. The
		// class is fully initialized before getInstance can run this.
		chunkSize = ConfigValues.getInt("users-cache.size", userCacheLimit);
		userCache = new TimedCache(chunkSize);

		chunkSize = ConfigValues.getInt("devices-cache.size", 20);
		deviceCache = new TimedCache(chunkSize);

		if (!ObjectStore.isInitialized()) {
			ObjectStore.init();
		}

		imageCaches = new TimedCache[10];

		// Each slot is a pair {Vector of pending ids, Integer limit}, read by getQueueFrom and
		// getImage.
		requestQueues = new Object[17];

		// Indices 9 to 15 use the preview size (4 by default). Queue 16, used by getUser, has
		// limit 0, which means no trimming.
		for (int i = 0; i < 17; ++i) {
			switch (i) {
			case 0:
				chunkSize = ConfigValues.getInt("gift.queue.size", 30);
				break;

			case 5:
				chunkSize = ConfigValues.getInt("link.queue.size", 10);
				break;

			case 1:
				chunkSize = ConfigValues.getInt("sticker.queue.size", 30);
				break;

			case 2:
				chunkSize = ConfigValues.getInt("sticker-big.queue.size", 10);
				break;

			case 3:
			case 4:
				chunkSize = ConfigValues.getInt("sticker-category.queue.size", 10);
				break;

			case 7:
				chunkSize = ConfigValues.getInt("big-gift.queue.size", 1);
				break;

			case 8:
				chunkSize = ConfigValues.getInt("photo.queue.size", 10);
				break;

			case 6:
				chunkSize = ConfigValues.getInt("big-photo.queue.size", 1);
				break;

			case 16:
				chunkSize = 0;
				break;

			default:
				chunkSize = ConfigValues.getInt("preview.queue.size", 4);
				break;

			}

			requestQueues[i] = new Object[] {
					new Vector(),
					new Integer(chunkSize) };
		}

		// The sprite tables are static and are rewritten on every construction for indices 0 to 9.
		switch (Platform.getInstance().getDeviceClass()) {
		case 0:
			registerSprite((byte) 8, "photo9", null);
			registerSprite((byte) 0, "gift1", null);
			registerSprite((byte) 0, "gift1", null);
			registerSprite((byte) 5, "link1", null);

			registerSprite((byte) 6, "photo3", null);
			registerSprite((byte) 7, "gift2", null);

			registerSprite((byte) 9, "smile1", null);

			registerSprite((byte) 1, "sticker2", null);
			registerSprite((byte) 2, "sticker4", null);

			registerSprite((byte) 3, "coverA2", null);
			registerSprite((byte) 4, "coverE2", null);

			break;

		case 10:
			registerSprite((byte) 8, "photo1", new Size(40, 40));
			registerSprite((byte) 0, "gift1", new Size(48, 48));
			registerSprite((byte) 5, "link1", null);

			registerSprite((byte) 6, "photo4", new Size(160,
					120));
			registerSprite((byte) 7, "gift2", new Size(128, 128));

			registerSprite((byte) 9, "smile1", null);

			registerSprite((byte) 1, "sticker4",
					new Size(48, 48));
			registerSprite((byte) 2, "sticker7",
					new Size(72, 72));

			registerSprite((byte) 3, "coverA3", new Size(48, 48));
			registerSprite((byte) 4, "coverE3", new Size(48, 48));
			break;

		case 20:
			registerSprite((byte) 8, "photo1", new Size(40, 40));
			registerSprite((byte) 0, "gift1", new Size(48, 48));
			registerSprite((byte) 5, "link1", null);

			registerSprite((byte) 6,
					ConfigValues.isSmallScreen() ? "photo5" : "photo6", null);
			registerSprite((byte) 7, "gift2", new Size(128, 128));

			registerSprite((byte) 9, "smile1", null);

			registerSprite((byte) 1, "sticker4",
					new Size(48, 48));
			registerSprite((byte) 2, "sticker9",
					new Size(96, 96));

			registerSprite((byte) 3, "coverA3", new Size(48, 48));
			registerSprite((byte) 4, "coverE3", new Size(48, 48));
			break;

		default:
			registerSprite((byte) 8, "photo2", new Size(60, 60));
			registerSprite((byte) 0, "gift1", new Size(48, 48));
			registerSprite((byte) 5, "link1", null);

			registerSprite((byte) 6, "photo7",
					new Size(296, 296));
			registerSprite((byte) 7, "gift3", new Size(256, 256));

			registerSprite((byte) 9, "smile2", null);

			registerSprite((byte) 1, "sticker6",
					new Size(64, 64));
			registerSprite((byte) 2, "sticker11",
					new Size(192, 192));

			registerSprite((byte) 3, "coverA5", new Size(72, 72));
			registerSprite((byte) 4, "coverE5", new Size(72, 72));

			break;
		}

		// Only queues 2, 13 and 14 get a limit here. Every other queue has limit 0, meaning no
		// trimming, until applyQueueSizes sets one.
		chunkSize = ConfigValues.getInt("chunk.size", 10);
		queueLimits[2] = chunkSize;

		chunkSize = ConfigValues.getInt("friends.count", 150);
		queueLimits[13] = chunkSize;
		queueLimits[14] = chunkSize;
	}

	public final void setState(byte state) {
		// Switching to another request queue discards everything pending in the old one. Setting
		// the same value keeps it.
		if (state == currentQueue)
			return;

		Vector queue = getQueueFrom(requestQueues[currentQueue]);

		queue.removeAllElements();

		currentQueue = state;
	}

	public static Vector getQueueFrom(Object data) {
		return (Vector) ((Object[]) data)[0];
	}

	public final void interruptLoaders() {
		for (int i = 0; i < loaderThreads.size(); i++) {
			PriorityThread thread = (PriorityThread) loaderThreads.elementAt(i);
			thread.interrupt();
		}
	}

	public static Vector getQueue(int i) {
		return getInstance().queues[i];
	}

	public static Vector queueOf(int index) {
		return getQueue(index);
	}

	/**
	 * Posts a task inserting a single element into the queue
	 */
	public final void postQueueEvent(int queue, int index, Object element) {
		// The insertion is posted to the platform and does not happen before this returns.
		Platform.getInstance().post(
				new InsertElementTask(this, queue, element, index));
	}

	public final void postBatch(int queueId, Object[] batch) {
		// An empty batch posts nothing.
		if (batch.length == 0)
			return;

		Vector queue = getQueue(queueId);
		Platform.getInstance().post(
				new AddElementsTask(this, queue, batch, queueId));
	}

	/**
	 * Removes surplus elements from the queue (due to the visible queue limits)
	 */
	private void trimQueue(int p) {
		// Queue 11 mixes dialog records with notifications, and each kind is trimmed against its
		// own limit. Example: with 25 notifications, 32 dialogs and limits 20/30, the last 5
		// notifications and the last 2 dialogs are removed.
		switch (p) {
		case 11:
			Vector queue = getQueue(11);

			int realNotifications = 0;
			int localDialogs = 0;

			for (int i = 0; i < queue.size(); ++i) {
				Object element = queue.elementAt(i);
				if (element.getClass() == (dialogClass == null ? (dialogClass = loadClass("ChatDialogScreen")) : dialogClass)) {
					++localDialogs;
				} else {
					++realNotifications;
				}
			}

			// Truncate both classes of items independently
			realNotifications = Math.max(0, realNotifications
					- notificationsLimit);

			localDialogs = Math.max(0, localDialogs - dialogsLimit);

			// Walks from the end so that removals do not shift the indices still to be visited. It
			// stops once both counts are used up.
			for (int i = queue.size() - 1; i >= 0 && (realNotifications > 0 || localDialogs > 0); --i) {
				Object element = queue.elementAt(i);
				if (element.getClass() == (dialogClass == null ? (dialogClass = loadClass("ChatDialogScreen")) : dialogClass)) {
					if (localDialogs > 0) {
						removeQueueItem(11, i);

						--localDialogs;
					}
				} else {
					if (realNotifications > 0) {
						removeQueueItem(11, i);

						--realNotifications;
					}
				}
			}

			break;

		default:
			queue = getQueue(p);

			int limit = queueLimits[p];
			// A limit of 0 or less leaves the queue untouched.
			if (limit > 0) {
				while (queue.size() > limit) {
					removeQueueItem(p, queue.size() - 1);
				}
			}

			break;
		}
	}

	/**
	 * Removes the queue's element at given position and notifies the
	 * listeners.
	 */
	public final void removeQueueItem(int id, int index) {
		// Locks the queue while removing. Listeners get op 0 with the removed element and its
		// former index.
		Vector queue = getQueue(id);

		synchronized (queue) {
			Object removed = queue.elementAt(index);
			queue.removeElementAt(index);

			notifyListeners(id, 0, index, removed);
		}
	}

	public final Profile getUser(Long id) {
		// The focused chat is returned directly and never goes through the cache.
		if (currentChat != null && id.equals(currentChat.id)) {
			return currentChat;
		}

		Profile user = (Profile) userCache.get(id);

		if (user == null || user.isExpired()) {
			if (user == null) {
				user = new Profile(id);
				userCache.put(id, user);
			}

			Vector queue = getQueueFrom(requestQueues[16]);

			// The pending id blocks duplicate requests. The handler receives both the profile and
			// this queue.
			if (!queue.contains(user.id)) {
				queue.addElement(user.id);

				try {
					AppCore.getInstance().network.sendMessageWithCallback(new Long(51L),
							new Object[] { new Long[] { id } }, new CommandHandler(new Long(
									51L), new Object[] {
									user, queue }));
				} catch (Throwable t) {
					queue.removeElement(user.id);
				}
			}
		}

		return user;
	}

	public final Profile cacheUser(Profile user) {
		Profile local = null;

		// An existing instance is returned and re-cached, so every holder shares one object. It is
		// stored again with priority ZERO.
		if (currentChat != null && currentChat.equals(user)) {
			// Reuse the same instance
			local = currentChat;
		} else {
			local = (Profile) userCache.get(user.id);
		}

		Integer priority = TimedCache.ZERO;

		if (local == null) {
			local = user;
		}

		userCache.putWithPriority(user.id, local, priority);

		return local;
	}

	public final void unselect(Long key) {
		selectedIds.removeElement(key);
	}

	public final void setSelected(Long key, boolean selected) {
		// Only messages of the current chat can be selected or deselected here. unselect removes
		// without that check.
		if (currentChat == null || !currentChat.hasMessage(key))
			return;

		if (selected) {
			if (!selectedIds.contains(key)) {
				selectedIds.addElement(key);
			}
		} else {
			selectedIds.removeElement(key);
		}
	}

	public final boolean isSelected(Long key) {
		return selectedIds.contains(key);
	}

	public final int selectedCount() {
		return selectedIds.size();
	}

	/**
	 * Update counters for visible items in each queue
	 */
	public final void applyQueueSizes(BaseComponent dialog) {
		for (int i = 0; i < 17; i++) {
			int value = dialog.getStateAt(i);
			// Only positive sizes replace a limit, and each change trims its queue at once.
			if (value > 0) {
				queueLimits[i] = value;

				trimQueue(i);
			}
		}
	}

	public final BluetoothDeviceInfo getDevice(String url) {
		Object dev = deviceCache.get(url);
		if (dev == null) {
			return null;
		}

		if (dev instanceof BluetoothDeviceInfo) {
			return (BluetoothDeviceInfo) dev;
		}

		return null;
	}

	public final void cacheDevice(BluetoothDeviceInfo info) {
		BluetoothDeviceInfo cached = getDevice(info.url);

		// An existing entry is updated in place, so holders of it see the new data.
		if ((cached == null)) {
			deviceCache.put(info.url, info);
		} else {
			cached.update(info);
		}
	}

	/**
	 * Every type of 10 or above shares cache 8. Example: type 12 uses cache 8.
	 */
	private static byte clampState(byte state) {
		return state >= 10 ? 8 : state;
	}

	/**
	 * Requests an image asynchronously
	 * 
	 * @param type
	 *            Type of image
	 * @param id
	 *            Image id
	 * @return Image2 if it was pre-loaded and ready for immediate use,
	 *         <code>null</code> if the id is queued for the load
	 */
	public final Image2 getImage(byte type, Long id) {
		// A null id or id 0 is never loaded.
		if (id == null || zeroId.equals(id))
			return null;

		byte cacheState = clampState(type);
		TimedCache imageCache = imageCaches[cacheState];

		LazyImage image = (LazyImage) imageCache.get(id);

		if (image != null)
			return image;

		// The request queue is picked by the raw type, while the cache uses the clamped type.
		Vector queue = getQueueFrom(requestQueues[type]);
		int limit = ((Integer) ((Object[]) requestQueues[type])[1])
				.intValue();

		if (!queue.contains(id)) {
			synchronized (queue) {
				queue.addElement(id);

				// The queue is bounded by dropping from the front. Example: with limit 10, the
				// 11th id pushes out the first.
				if (limit > 0) {
					// Drop the oldest requests above the limit
					while (queue.size() > limit) {
						queue.removeElementAt(0);
					}
				}
			}
		}

		return null;
	}

	public static CoinOffer getFileData(String path) {
		return CoinOffer.find(path);
	}

	/**
	 * Getter for the chat channel currently holding the focus.
	 * 
	 * @return Chat channel holding focus, can be <code>null</code>
	 */
	public final ChatChannel getCurrentChat() {
		return currentChat;
	}

	public final void setCurrentChat(ChatChannel channel) {
		currentChat = channel;
	}

	public final ChatListItem getCurrentList() {
		return currentList;
	}

	public final void setCurrentList(ChatListItem list) {
		currentList = list;
	}

	public final void updateDialog(MessageItem msg) {
		// Search the dialog in the queue
		Vector queue = getQueue(11);

		ChatDialogScreen found = null;

		int i = 0;

		for (; i < queue.size(); i++) {
			Object obj = queue.elementAt(i);

			if (obj.getClass() == (notificationClass == null ? (notificationClass = loadClass("FriendshipLayout")) : notificationClass))
				continue;

			ChatDialogScreen dialog = (ChatDialogScreen) obj;

			if (dialog.channel.equals(msg.channel)) {
				found = dialog;
				break;
			}
		}

		// After the loop, i is the index of the found dialog, or the queue size when none was
		// found. A dialog created a moment ago may still wait for its posted insertion: it takes
		// the message, so one partner never gets two rows.
		for (int k = 0; found == null && k < newDialogs.size(); k++) {
			ChatDialogScreen pending = (ChatDialogScreen) newDialogs.elementAt(k);
			if (pending.channel.equals(msg.channel)) {
				pending.addDialog(msg);
				return;
			}
		}
		if (found == null) {
			// No, create a new one
			ChatDialogScreen record = new ChatDialogScreen(msg.channel);
			record.addDialog(msg);
			newDialogs.addElement(record);

			postQueueEvent(11, 0, record);
		} else {
			found.addDialog(msg);

			// At the front, one update notice is enough. Otherwise the dialog moves to index 0 and
			// every row from 0 to i shifts, so each one is reported. Example: i = 3 reports rows 0
			// to 3.
			if (i == 0) {
				notifyListeners(11, 2, i, found);
			} else {
				queue.removeElementAt(i);
				queue.insertElementAt(found, 0);

				// Move from the original place to the front
				for (int j = 0; j <= i; j++) {
					notifyListeners(11, 2, j,
							queue.elementAt(j));
				}
			}
		}
	}

	public final void addListener(int sid, KeyHandler handler) {
		// sid must be 0 to 23, and loadResources must already have run.
		listeners[sid].addElement(handler);
	}

	/**
	 * Removes <b>first</b> occurrence of the listener object
	 */
	public final void removeListener(int sid, KeyHandler handler) {
		listeners[sid].removeElement(handler);
	}

	public final void notifyListeners(int vid, int p, int index, Object element) {
		// Each listener gets its own posted event, delivered later.
		for (int i = 0; i < listeners[vid].size(); i++) {
			KeyHandler keyListener = (KeyHandler) listeners[vid].elementAt(i);

			IndexedNotifyEvent data = new IndexedNotifyEvent(
					keyListener, vid, p, index, element);

			Platform.getInstance().post(data);
		}
	}

	public final void notifyItem(int vid, Object element) {
		Vector list = listeners[vid];

		for (int i = 0; i < list.size(); i++) {
			KeyHandler handler = (KeyHandler) list.elementAt(i);

			ListenerNotifier data = new ListenerNotifier(handler,
					vid, element);
			Platform.getInstance().post(data);
		}
	}

	public final void clearQueue(int queue) {
		// Works back to front, so each index is still valid, and one removal notice is sent per
		// element.
		for (int i = getQueue(queue).size() - 1; i >= 0; --i) {
			removeQueueItem(queue, i);
		}
	}

	/* The same operations under the names other classes call them by */

	public static Vector getList(int queue) {
		return getQueue(queue);
	}

	public final void insert(int queue, int index, Object element) {
		postQueueEvent(queue, index, element);
	}

	public final void addAll(int queue, Object[] batch) {
		postBatch(queue, batch);
	}

	public final void remove(int queue, int index) {
		removeQueueItem(queue, index);
	}

	public final void removeAt(int queue, int index) {
		removeQueueItem(queue, index);
	}

	public final void clear(int queue) {
		clearQueue(queue);
	}

	public final void fireChange(int vid, int p, int index, Object element) {
		notifyListeners(vid, p, index, element);
	}

	public final void notifyUpdated(int vid, Object element) {
		notifyItem(vid, element);
	}

	public final void add(BluetoothDeviceInfo info) {
		cacheDevice(info);
	}

	public final BluetoothDeviceInfo find(String url) {
		return getDevice(url);
	}

	public final ChatChannel getCurrentUser() {
		return currentChat;
	}

	public final void setCurrentUser(ChatChannel channel) {
		setCurrentChat(channel);
	}

	public final Profile findContact(Long id) {
		return getUser(id);
	}

	public final Profile putContact(Profile user) {
		return cacheUser(user);
	}

	public final void addMessage(MessageItem msg) {
		updateDialog(msg);
	}

	public final void markContact(Long key, boolean selected) {
		setSelected(key, selected);
	}

	/**
	 * Count of unread meetings reported with a device record (command 4).
	 */
	public final void setUnreadCount(int count) {
		unreadCount = count;
	}

	/**
	 * The logged-in user's own row of the ranking (command 26).
	 */
	public final void setOwnEntry(NumberedTitle entry) {
		ownEntry = entry;
	}

	public final NumberedTitle getOwnEntry() {
		return ownEntry;
	}

	/* Smile stuff */

	/**
	 * Returns the names of all available smiles
	 */
	public final String[] getSmileNames() {
		return smiles.getNames();
	}

	/**
	 * Extracts the small icon for the resource with given name.
	 * 
	 * @param resource
	 *            Resource name
	 * @return Icon holding the resource
	 */
	public final Image2 getSmile(String resource) {
		return smiles.getIconByName(resource);
	}

	/**
	 * Creates the image caches, loads the smiles and creates the queues and
	 * listener lists.
	 */
	public final void loadResources(ThemeFile theme) {
		// The cache index is the clamped image type, 0 to 9. Caches 3 and 4 read the same size
		// key.
		imageCaches[8] = new TimedCache(ConfigValues.getInt("photo.cache.size", 50));
		imageCaches[0] = new TimedCache(ConfigValues.getInt("gift.cache.size", 30));
		imageCaches[5] = new TimedCache(10);
		imageCaches[6] = new TimedCache(1);
		imageCaches[7] = new TimedCache(ConfigValues.getInt("big-gift.cache.size", 3));
		imageCaches[1] = new TimedCache(ConfigValues.getInt("sticker.cache.size", 40));
		imageCaches[2] = new TimedCache(ConfigValues.getInt("big-sticker.cache.size", 10));
		imageCaches[3] = new TimedCache(ConfigValues.getInt("sticker-cover.cache.size", 5));
		imageCaches[4] = new TimedCache(ConfigValues.getInt("sticker-cover.cache.size", 5));
		imageCaches[9] = new TimedCache(10);

		smiles = new ResourceRegistry();

		Hashtable rects = new Hashtable();

		try {
			InputStream in = getClass().getResourceAsStream("/smiles.xy");
			byte[] data = new byte[in.available()];
			in.read(data);
			in.close();

			String text = new String(data, "UTF-8");
			StringBuffer buffer = new StringBuffer();

			for (int i = 0; i < text.length(); i++) {
				char ch = text.charAt(i);
				if (ch != '\n') {
					buffer.append(ch);
				}
				// The last line is parsed even without a closing newline.
				if (ch == '\n' || i == text.length() - 1) {
					// Line format: "<code> <width> <height> <x> <y>"
					String line = buffer.toString().trim();

					// Example: "12 16 16 32 0" gives code "12", a 16x16 icon at (32, 0).
					int end = line.indexOf(' ');
					String code = line.substring(0, end);
					int start = end + 1;

					end = line.indexOf(' ', start);
					String width = line.substring(start, end);
					start = end + 1;

					end = line.indexOf(' ', start);
					String height = line.substring(start, end);
					start = end + 1;

					end = line.indexOf(' ', start);
					String x = line.substring(start, end);
					start = end + 1;

					String y = line.substring(start);

					rects.put(code, new int[] { Integer.parseInt(width),
							Integer.parseInt(height), Integer.parseInt(x),
							Integer.parseInt(y) });

					buffer = new StringBuffer();
				}
			}
		} catch (Exception e) {
			// A malformed line ends parsing. The rectangles read up to that point are kept.
			e.printStackTrace();
		}

		try {
			InputStream in = getClass().getResourceAsStream("/smiles");
			byte[] data = new byte[in.available()];
			in.read(data);
			in.close();

			String text = new String(data, "UTF-8");

			// Each line starts with the smile code followed by its names
			boolean expectCode = true;
			// The first token on each line is the smile code, and the following tokens are its
			// names. expectCode turns true again after each newline.
			StringBuffer buffer = new StringBuffer();
			Long code = null;

			RgbImage sheet = new RgbImage(theme.getImage("smiles"));
			int[] pixels = sheet.getRGBData();
			int[] alpha = theme.getImage("smilesAlpha").getRGBData();

			// Apply the alpha mask to the smiles sheet
			for (int i = 0; i < alpha.length; i++) {
				// The mask is inverted: mask 0 means opaque. The shift binds after the
				// subtraction. Example: mask 0x40 gives alpha 0xBF.
				pixels[i] = (255 - (alpha[i] & 0xff) << 24) + (pixels[i] & 0xffffff);
			}

			for (int i = 0; i < text.length(); i++) {
				char ch = text.charAt(i);
				if (ch != '\n' && ch != ' ' && i != text.length() - 1) {
					buffer.append(ch);
				} else {
					if (expectCode) {
						String key = buffer.toString();
						// The code must be numeric, and it must have a rectangle from /smiles.xy.
						// Otherwise the rest of the file is abandoned silently.
						int value = Integer.valueOf(key).intValue();
						code = new Long(value);

						int[] rect = (int[]) rects.get(key);
						int width = rect[0];
						int height = rect[1];
						int x = rect[2];
						int y = rect[3];

						// Copies the rectangle row by row. Example: with width 16, k = 17 reads
						// sheet pixel (x+1, y+1).
						int[] icon = new int[width * height];
						for (int k = 0; k < icon.length; k++) {
							int row = k / width;
							icon[k] = pixels[x + k % width + (y + row) * sheet.getWidth()];
						}

						RgbImage image = new RgbImage(icon, width, height);
						smiles.putIcon(code, image);
					} else {
						String name = buffer.toString();
						smiles.addName(name, code);
					}

					expectCode = ch == '\n';
					buffer = new StringBuffer();
				}
			}
		} catch (Exception e) {
		}

		// Reached even when the smile files fail, because both blocks above catch Exception.
		for (int i = 0; i < queues.length; i++) {
			queues[i] = new Vector();
		}

		for (int i = 0; i < listeners.length; i++) {
			listeners[i] = new Vector();
		}
	}

	// Running of all loaders
	public final void startLoaders() {
		Platform.getInstance().post(new SyncTask());
		
		// Registered so that shutdown can interrupt it.
		loaderThreads.addElement(new PriorityThread(
				new Poller(this), "images"));
	}

	/**
	 * Checks for all the queues are idle so device can enter idle state.
	 */
	public final boolean isIdle() {
		// Only queues 3 to 6 decide idleness.
		if (!queues[4].isEmpty()
				|| !queues[3].isEmpty()
				|| !queues[6].isEmpty()
				|| !queues[5].isEmpty())
			return false;

		return true;
	}

	/**
	 * Store the correct dialogs order to the registry.
	 */
	public static void saveDialogs() {
		Vector dialogs = getQueue(11);
		Vector dialogIds = new Vector();

		ChatDialogScreen dialog;
		Object element;

		// Keeps at most count ids (10 by default): dialogs in queue order first, then previously
		// stored ids not already present. Tokens that are not numbers are skipped.
		int count = ConfigValues.getInt("dialogs.count", 10);
		for (int i = 0; i < dialogs.size() && dialogIds.size() < count; i++) {
			element = dialogs.elementAt(i);

			if (element.getClass() == (dialogClass == null ? (dialogClass = loadClass("ChatDialogScreen")) : dialogClass)) {
				dialog = (ChatDialogScreen) element;
				dialogIds.addElement(dialog.channel.id);
			}
		}

		if (dialogIds.size() < count) {
			String storedDialogs = Preferences.getInstance().get("user.", "dialogs");
			if (!TextUtils.isEmpty(storedDialogs)) {
				String[] tokens = TextUtils
						.splitString(storedDialogs, " ");

				for (int i = 0; i < tokens.length
						&& dialogIds.size() < count; i++) {
					try {
						Long id = new Long(Long.parseLong(tokens[i]));
						if (!dialogIds.contains(id)) {
							dialogIds.addElement(id);
						}
					} catch (NumberFormatException e) {
						// Ignore broken value
					}
				}
			}
		}

		Preferences.getInstance().set("user.", "dialogs", TextUtils
				.joinWithSpaces(dialogIds));
	}

	static void trimQueueFor(DeviceRegistry registry, int index) {
		registry.trimQueue(index);
	}

	static {
		// Runs after notificationsLimit and reactionStatName are set, and before the timeout
		// fields below. Length 10 covers sprite indices 0 to 9.
		dialogsLimit = ConfigValues.getInt("dialogs.limit", 30);
		userCacheLimit = ConfigValues.isHighEnd() ? 200 : 50;

		spriteNames = new String[10];
		spriteSizes = new Size[10];
	}

	/** Dialogs class. <b>Lazy-init</b> */
	private static Class dialogClass;

	/** Notification items class. <b>Lazy-init</b> */
	private static Class notificationClass;
	/** Dialogs made by updateDialog whose posted insertion into queue 11 has not run yet. */
	final Vector newDialogs = new Vector();

	private static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static String[] getSpriteNames() {
		return spriteNames;
	}

	static long getInitialTimeout() {
		return DeviceRegistry.initialTimeout;
	}

	static int getRequestsLimit() {
		return DeviceRegistry.requestsLimit;
	}

	static byte getState(DeviceRegistry registry) {
		return registry.currentQueue;
	}

	static long getRequestsDelay() {
		return requestsDelay;
	}

	static Object[] getRequestQueues(DeviceRegistry registry) {
		return registry.requestQueues;
	}

	static byte normalizeStateValue(byte state) {
		return clampState(state);
	}

	static String getReactionStatName() {
		return reactionStatName;
	}

	static TimedCache[] getImageCaches(DeviceRegistry registry) {
		return registry.imageCaches;
	}

	static int getMaximalTimeout() {
		return maximalTimeout;
	}

	/**
	 * Base timeout for image requests after outage
	 */
	private static final long initialTimeout = ConfigValues.getInt("image.initial.timeout", 10000);

	/**
	 * Maximal timeout for images requests after outage
	 */
	private static final int maximalTimeout = ConfigValues.getInt("image.maximal.timeout", 30000);

	/**
	 * Delay between requests in the image queue
	 */
	private static final long requestsDelay = ConfigValues.getInt(
			"image.requests.delay", 100);

	/**
	 * Maximum images loaded simultaneously
	 */
	private static final int requestsLimit = ConfigValues.getInt(
			"image.requests.limit", 3);

	/**
	 * getImage compares ids against this value.
	 */
	private static final Long zeroId = new Long(0);

}
