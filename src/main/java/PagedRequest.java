import java.util.Vector;

/**
 * One list of the startup sync, loaded page by page. SyncTask sends a page of count items from
 * offset; the reply [Boolean[]{hasPrevious, hasMore}, ItemList[] items] is stored by name, and
 * while the server has more and total is not reached the next page is queued first. Every reply,
 * error or timeout then lets SyncTask send the head of its queue, so the lists load one after
 * the other.
 */
final class PagedRequest implements Cancellable2 {
	final SyncTask sync;
	final int command;
	final int total;
	final int batch;
	final String name;
	/**
	 * args[0] is the cursor of the events list (the id of the last loaded event), or the vector
	 * of message and notification keys already loaded, which the lists sharing it skip.
	 */
	final Object[] args;
	int count;
	int offset;

	PagedRequest(SyncTask sync, int command, int total, int batch, String name) {
		this(sync, command, total, batch, name, new Object[1]);
	}

	PagedRequest(SyncTask sync, int command, int total, int batch, String name, Object[] args) {
		this.sync = sync;
		this.command = command;
		this.total = total;
		this.batch = batch;
		this.name = name;
		this.args = args;
		this.offset = 0;
		this.count = Math.min(batch, total);
	}

	public final void onResponse(Long id, Object[] reply) {
		try {
			Boolean[] flags = (Boolean[]) reply[0];
			ItemList[] items = (ItemList[]) reply[1];
			if (items == null) {
				items = new ItemList[0];
			}
			store(items);
			this.offset += items.length;
			boolean more = flags != null && flags.length > 1 && Boolean.TRUE.equals(flags[1]);
			if (more && items.length > 0 && this.offset < this.total) {
				this.count = Math.min(this.batch, this.total - this.offset);
				SyncTask.getTasks(this.sync).insertElementAt(this, 0);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		SyncTask.runNextTask(this.sync);
	}

	/**
	 * The server refused the page: this list stops and the next one starts.
	 */
	public final void update(long code) {
		SyncTask.runNextTask(this.sync);
	}

	/**
	 * No reply came: this list stops and the next one starts.
	 */
	public final void onComplete() {
		SyncTask.runNextTask(this.sync);
	}

	/**
	 * friends: {profile, Boolean mutual} entries, added as contacts at the end of queue 13
	 * (mutual) or 14; fellows: profiles, appended to queue 14; incoming, outgoing: messages, filed
	 * into their dialogs in queue 11; notifications: friendship notices, appended to queue 11;
	 * events: appended to queue 2.
	 */
	private void store(ItemList[] items) {
		DeviceRegistry registry = DeviceRegistry.getInstance();
		Vector mutual = new Vector();
		Vector other = new Vector();
		for (int i = 0; i < items.length; i++) {
			if ("friends".equals(this.name)) {
				Object[] entry = items[i].toArray();
				Profile profile = registry.cacheUser(GraphicsContext.readProfile((ItemList) entry[0]));
				boolean isMutual = Boolean.TRUE.equals(entry[1]);
				registry.getCurrentUser().addContact(profile.id);
				registry.markContact(profile.id, isMutual);
				(isMutual ? mutual : other).addElement(new ToggleItem(profile));
			} else if ("fellows".equals(this.name)) {
				other.addElement(new ToggleItem(registry.cacheUser(GraphicsContext.readProfile(items[i]))));
			} else if ("events".equals(this.name)) {
				ChatItem event = GraphicsContext.readChatItem(items[i], true);
				if (event != null) {
					other.addElement(event);
					this.args[0] = new Long(event.itemId);
				}
			} else if ("notifications".equals(this.name)) {
				FriendshipLayout notice = GraphicsContext.readFriendshipLayout(items[i]);
				if (isNew(notice.getKey())) {
					other.addElement(notice);
				}
			} else {
				MessageItem message = GraphicsContext.readMessageItem(items[i]);
				if (isNew(message.getKey())) {
					registry.updateDialog(message);
				}
			}
		}
		if ("friends".equals(this.name)) {
			registry.postBatch(13, toArray(mutual));
			registry.postBatch(14, toArray(other));
		} else if ("fellows".equals(this.name)) {
			registry.postBatch(14, toArray(other));
		} else if ("events".equals(this.name)) {
			registry.postBatch(2, toArray(other));
		} else if ("notifications".equals(this.name)) {
			registry.postBatch(11, toArray(other));
		}
	}

	/**
	 * True the first time a key is seen in the shared key vector (args[0]).
	 */
	private boolean isNew(Object key) {
		Vector seen = (Vector) this.args[0];
		if (seen == null || key == null) {
			return true;
		}
		if (seen.contains(key)) {
			return false;
		}
		seen.addElement(key);
		return true;
	}

	private static Object[] toArray(Vector items) {
		Object[] array = new Object[items.size()];
		items.copyInto(array);
		return array;
	}
}
