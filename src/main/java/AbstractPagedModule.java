/**
 * A list screen whose rows come from the server page by page. The list holds a window of the
 * rows: targetCount is the offset just after its last row, getLoadedCount() the number of rows in
 * it, and at most threshold rows are kept (0 keeps all). A loading row (sentinel) stands above the
 * window while rows before it were dropped, and below it while the server has more.
 *
 * A page is asked for on show, and later when the selection or the scroll nears an end of the
 * window. Replies are [Boolean[]{hasPrevious, hasMore}, rows...]; the subclass puts the rows in
 * and passes the reply on to applyArgs here.
 */
public abstract class AbstractPagedModule extends ChatListScreen implements Cancellable2, ScrollListener {
	/** The direction of the page being loaded. */
	protected boolean loadingForward;
	/** The offset just after the last row of the window. */
	protected int targetCount;
	/** The most rows kept; 0 keeps every row. */
	protected int threshold;
	/** Rows per page. */
	protected int chunkSize;
	protected final Component topSentinel;
	protected final Component bottomSentinel;
	/** False: no page is ever asked for. */
	protected boolean enabled = true;
	/** False: the selection and the scroll do not ask for pages (the subclass does). */
	protected boolean autoLoad = true;
	/** True while a page request is out. */
	protected boolean pending;
	/** The server has rows after the window. */
	private boolean hasMore;
	private int targetBefore;

	/**
	 * A screen with the row action bar, keeping at most five pages.
	 */
	protected AbstractPagedModule(final String name) {
		this(name, -1, true);
	}

	/**
	 * A screen with the row action bar that keeps every row.
	 */
	protected AbstractPagedModule(final String name, final byte unused) {
		this(name, 0, true);
	}

	/**
	 * threshold -1 keeps five pages.
	 */
	protected AbstractPagedModule(final String name, final int threshold, final boolean repeatable) {
		super(name, repeatable);
		this.chunkSize = getChunkSize();
		this.threshold = threshold < 0 ? chunkSize * 5 : threshold;
		topSentinel = createSentinel();
		bottomSentinel = createSentinel();
	}

	private static Component createSentinel() {
		final ScrollingLabel label = new ScrollingLabel(AppCore.getInstance().getString(142));
		label.setStyle(Strings.loadingStyle);
		return label;
	}

	/**
	 * Rows per page, config "chunk.size" (10).
	 */
	protected int getChunkSize() {
		return ConfigValues.getInt("chunk.size", 10);
	}

	/**
	 * Sends the request for the page in the loadingForward direction; the reply comes to this
	 * object.
	 */
	protected abstract void loadChunk();

	public void onShow() {
		targetCount = 0;
		hasMore = false;
		pending = false;
		super.onShow();
		if (enabled) {
			loadPage(true);
		}
	}

	public void attach() {
		super.attach();
		listView.addScrollListener(this);
	}

	public void detach() {
		super.detach();
		listView.removeScrollListener(this);
	}

	private void loadPage(final boolean forward) {
		loadingForward = forward;
		pending = true;
		targetBefore = targetCount;
		loadChunk();
	}

	/**
	 * The number of rows in the window, without the loading rows.
	 */
	public final int getLoadedCount() {
		int count = selectionModel.size();
		if (selectionModel.contains(topSentinel)) {
			count--;
		}
		if (selectionModel.contains(bottomSentinel)) {
			count--;
		}
		return count;
	}

	/**
	 * The reply's flags, once its rows are in: the loading rows are set, and an empty list shows
	 * the empty view.
	 */
	protected void applyArgs(final Object[] args) {
		pending = false;
		final Boolean[] flags = (Boolean[]) args[0];
		final boolean more = flags != null && flags.length > 1 && flags[1] != null && flags[1].booleanValue();
		if (loadingForward) {
			hasMore = more;
		} else if (targetCount < targetBefore) {
			// Rows were dropped below the window, so there are rows after it again.
			hasMore = true;
		}
		updateSentinels();
		if (getLoadedCount() == 0) {
			showEmpty();
		} else {
			restoreContent();
		}
	}

	private void updateSentinels() {
		final boolean top = targetCount - getLoadedCount() > 0;
		if (top && !selectionModel.contains(topSentinel)) {
			selectionModel.insert(0, topSentinel);
		} else if (!top && selectionModel.contains(topSentinel)) {
			selectionModel.remove(topSentinel);
		}
		if (hasMore && !selectionModel.contains(bottomSentinel)) {
			selectionModel.add(bottomSentinel);
		} else if (!hasMore && selectionModel.contains(bottomSentinel)) {
			selectionModel.remove(bottomSentinel);
		}
	}

	/**
	 * Shows the empty view in place of the list.
	 */
	protected final void showEmpty() {
		swapInContent();
	}

	/**
	 * The empty view shows nothing: the list's loading label would say that rows are still coming.
	 */
	protected Component createEmptyItem() {
		return new Panel();
	}

	/**
	 * Asks for the next page when the selection has reached a loading row.
	 */
	public void prefetchIfNeeded() {
		if (!enabled || !autoLoad || pending) {
			return;
		}
		if (hasMore && canPrefetch(true)) {
			loadPage(true);
		} else if (selectionModel.contains(topSentinel) && canPrefetch(false)) {
			loadPage(false);
		}
	}

	/**
	 * Forward: the selection is on the last row or below; backward: on the first row or above.
	 */
	protected boolean canPrefetch(final boolean forward) {
		final int index = selectionModel.getSelectedIndex();
		if (index < 0) {
			return false;
		}
		if (forward) {
			return index >= selectionModel.size() - 2;
		}
		return index <= 1;
	}

	public void selectionChanged(final int oldIndex, final int newIndex) {
		super.selectionChanged(oldIndex, newIndex);
		prefetchIfNeeded();
	}

	public final void scrollChanged() {
		prefetchIfNeeded();
	}

	/**
	 * The request was dropped (connection lost or timed out): paging may be tried again.
	 */
	public void reset() {
		pending = false;
		if (getLoadedCount() == 0) {
			showEmpty();
		}
	}

	/**
	 * The server refused the page (error code): no more pages in that direction.
	 */
	public void clearLoading(final long code) {
		pending = false;
		if (loadingForward) {
			hasMore = false;
		}
		updateSentinels();
		if (getLoadedCount() == 0) {
			showEmpty();
		}
	}

	public final void onResponse(final Long code, final Object[] args) {
		applyArgs(args);
	}

	public final void update(final long code) {
		clearLoading(code);
	}

	public final void onComplete() {
		reset();
	}
}
