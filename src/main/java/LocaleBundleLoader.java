/*
 * Holds the localized strings, gift names and region names for one locale. loadBundles fills them,
 * taking each bundle from ObjectStore or, if that fails, from a bundled resource, and storeResult
 * applies it. clearCached asks the network for a newer version of each loaded bundle and blocks
 * until onChunk, update or onComplete sets released. onChunk puts the chunks together, parses
 * them, caches the result and applies it. getSegment, lookupRegion and lookupGift read this state,
 * so the matching bundle must have been applied first.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class LocaleBundleLoader implements ChunkListener {
	private String locale;
	/**
	 * Maps each bundle's store name to its reader; waitForLoad removes entries once they have been
	 * refreshed.
	 */
	private Hashtable loaded = new Hashtable(3);
	private String text;
	/**
	 * Start index of each segment in text, plus one final entry equal to the text length.
	 */
	private int[] offsets;
	private Hashtable regions;
	private Hashtable gifts;
	private final Object lock = new Object();
	/** Set under lock by the callback that releases the waiter. */
	private boolean released;
	/**
	 * The bundle being refreshed; onChunk updates its offset and parses new data into it.
	 */
	private ContentReader currentRequest;
	private ByteArrayOutputStream buffer;

	public LocaleBundleLoader(String locale) {
		this.locale = locale;
	}

	/**
	 * Example: offsets {0,5,10} over "helloworld" gives "hello" for 0, "world" for 1, "" for 2 and
	 * "key#3" for 3. idx must not be negative.
	 */
	public final String getSegment(int idx) {
		if (idx >= this.offsets.length) {
			return "key#" + idx;
		} else if (idx == this.offsets.length - 1) {
			return this.text.substring(this.offsets[idx]);
		} else {
			return this.text.substring(this.offsets[idx], this.offsets[idx + 1]);
		}
	}

	public final String lookupRegion(String target) {
		String region;
		// regions stays null until a region bundle has been applied.
		if ((region = (String) this.regions.get(target)) == null) {
			region = target;
		}
		return region;
	}

	public final String lookupGift(String target) {
		String gift;
		if ((gift = (String) this.gifts.get(target)) == null) {
			gift = target;
		}
		return gift;
	}

	/**
	 * Each block loads one bundle. If the stored copy fails to load or its version is below 1, the
	 * bundled resource is parsed instead. If parsing fails, only that bundle is skipped; the final
	 * return has the same effect because regions is last.
	 */
	public final void loadBundles() {
		base: {
			String baseName = "l10nbase" + '_' + this.locale;
			Utils.registerType(baseName, TextBundle.class);
			TextBundle bundle = null;
			try {
				if ((bundle = (TextBundle) ObjectStore.load(baseName)).getVersion() < 1) {
					bundle = null;
				}
			} catch (Throwable e) {
			}
			if (bundle == null) {
				bundle = new TextBundle();
				try {
					bundle.parse(readResource(baseName));
					// The offset serves as the bundle's version. A parsed resource starts at 1,
					// and onChunk compares against this value.
					bundle.offset = 1;
				} catch (Throwable e) {
					e.printStackTrace();
					break base;
				}
			}
			// The store name becomes the bundle's key in loaded and in ObjectStore, and
			// storeResult dispatches on its prefix.
			bundle.text = baseName;
			this.storeResult(bundle);
		}

		gifts: {
			String baseName = "l10ngifts" + '_' + this.locale;
			Utils.registerType(baseName, MapBundle.class);
			MapBundle bundle = null;
			try {
				if ((bundle = (MapBundle) ObjectStore.load(baseName)).getVersion() < 1) {
					bundle = null;
				}
			} catch (Throwable e) {
			}
			if (bundle == null) {
				bundle = new MapBundle();
				try {
					bundle.parse(readResource(baseName));
					bundle.offset = 1;
				} catch (Throwable e) {
					e.printStackTrace();
					break gifts;
				}
			}
			bundle.text = baseName;
			this.storeResult(bundle);
		}

		{
			String baseName = "l10nregions" + '_' + this.locale;
			Utils.registerType(baseName, MapBundle.class);
			MapBundle bundle = null;
			try {
				if ((bundle = (MapBundle) ObjectStore.load(baseName)).getVersion() < 1) {
					bundle = null;
				}
			} catch (Throwable e) {
			}
			if (bundle == null) {
				bundle = new MapBundle();
				try {
					bundle.parse(readResource(baseName));
					bundle.offset = 1;
				} catch (Throwable e) {
					e.printStackTrace();
					return;
				}
			}
			bundle.text = baseName;
			this.storeResult(bundle);
		}
	}

	public final void clearCached() {
		// Nothing is requested while no bundle has been applied.
		if (!this.loaded.isEmpty()) {
			this.waitForLoad("l10nbase" + '_' + this.locale);
			this.waitForLoad("l10ngifts" + '_' + this.locale);
			this.waitForLoad("l10nregions" + '_' + this.locale);
		}
	}

	private void waitForLoad(String id) {
		ContentReader rel;
		if ((rel = (ContentReader) this.loaded.get(id)) != null) {
			try {
				ContentReader current = rel;
				LocaleBundleLoader loader = this;
				loader.currentRequest = current;
				// A request is sent only when the network reports state 2; otherwise the entry is
				// just removed.
				if (AppCore.getInstance().network.getState((byte) 1) == 2) {
					loader.released = false;
					// The held offset is sent as a string, so the reply can say whether a newer
					// version exists.
					AppCore.getInstance().network.requestResource(current.text, String.valueOf(current.offset), loader);
					// Blocks until one of the listener callbacks sets released, also when that came
					// before the wait.
					synchronized (loader.lock) {
						try {
							// The loop also guards against spurious wakeups. An interrupt ends the
							// wait silently.
							while (!loader.released) {
								loader.lock.wait();
							}
						} catch (InterruptedException e) {
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Removed even after an error or when no request was sent.
			this.loaded.remove(id);
		}
	}

	public final void onChunk(long total, long index, Object chunk) {
		try {
			byte[] rel;
			// Chunk indexes start at 1, and the last chunk has index equal to total.
			if (index == 1) {
				// The first chunk carries the version ahead of the data.
				Messenger messenger;
				int offset;
				// A reply version that is not above the held one releases the waiter without
				// downloading. Example: held 1, reply 1.
				if ((offset = (int) ((Long) (messenger = ((ItemList) chunk).getModel()).next()).longValue()) <= this.currentRequest.offset) {
					synchronized (this.lock) {
						this.released = true;
						this.lock.notifyAll();
					}
					return;
				}

				this.currentRequest.offset = offset;
				if (!messenger.hasMore()) {
					synchronized (this.lock) {
						this.released = true;
						this.lock.notifyAll();
					}
					return;
				}
				rel = (byte[]) messenger.next();
				// Only a size hint, for example 4 chunks of 1024 bytes gives 4096; the stream
				// grows as needed.
				this.buffer = new ByteArrayOutputStream((int) total * rel.length);
			} else {
				rel = (byte[]) chunk;
			}

			this.buffer.write(rel);
			if (total == index) {
				// Parses into the same reader that was requested, and then caches and applies it.
				this.currentRequest.parse(this.buffer.toByteArray());
				// Cache result.
				ObjectStore.save(this.currentRequest.text, this.currentRequest);
				this.storeResult(this.currentRequest);
				synchronized (this.lock) {
					this.released = true;
					this.lock.notifyAll();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// Any failure releases the waiter so that waitForLoad cannot block forever.
			synchronized (this.lock) {
				this.released = true;
				this.lock.notifyAll();
			}
		}
	}

	public final void update(long code) {
		// Any status code releases the waiter, just like onComplete.
		synchronized (this.lock) {
			this.released = true;
			this.lock.notifyAll();
		}
	}

	public final void onComplete() {
		synchronized (this.lock) {
			this.released = true;
			this.lock.notifyAll();
		}
	}

	private void storeResult(ContentReader rel) {
		// A bundle reporting isEmpty() is neither registered nor applied.
		if (rel.isEmpty()) {
			return;
		}

		this.loaded.put(rel.text, rel);
		if (rel.text.startsWith("l10nbase" + '_')) {
			TextBundle bundle = (TextBundle) rel;
			this.text = bundle.content.toString();
			int siz = bundle.offsets.size();
			this.offsets = new int[siz + 1];
			for (int i = 0; i < siz; ++i) {
				int offset = ((Integer) bundle.offsets.elementAt(i)).intValue();
				this.offsets[i] = offset;
			}
			// This last entry lets getSegment cut every segment but the final one with two
			// offsets.
			this.offsets[siz] = this.text.length();
		} else if (rel.text.startsWith("l10nregions" + '_')) {
			MapBundle bundle = (MapBundle) rel;
			this.regions = bundle.map;
		} else if (rel.text.startsWith("l10ngifts" + '_')) {
			MapBundle bundle = (MapBundle) rel;
			this.gifts = bundle.map;
		}
	}

	private static byte[] readResource(String name) throws IOException {
		ByteArrayOutputStream target = new ByteArrayOutputStream();
		InputStream rel;
		// A missing resource gives an empty array rather than an exception, so parse receives zero
		// bytes.
		if ((rel = LocaleBundleLoader.class.getResourceAsStream("/" + name)) != null) {
			Utils.copy(rel, target);
		}
		return target.toByteArray();
	}
}
