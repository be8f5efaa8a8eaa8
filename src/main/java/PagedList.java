/*
 * Fills a paged selection model by sending a request through the network channel, with this module
 * as the reply callback, and then merging the reply's rows in applyArgs. The request id is
 * pageSize(), and its arguments pack chunkSize with currentOffset(). Sentinel rows at either end
 * are skipped by firstRowIndex and lastRowIndex, so inserts and trims touch only data rows.
 * loadingForward gives the direction, and targetCount is the offset of the next forward request.
 */
import java.util.Vector;

abstract class PagedList extends AbstractPagedModule {
	protected PagedList(final String s, final byte b) {
		super(s, (byte)0);
	}
	
	protected PagedList(final String s, final char c) {
		super(s);
	}
	
	protected PagedList(final String s) {
		super(s, 0, false);
	}
	
	protected void loadChunk() {
		try {
			AppCore.getInstance().network.sendMessageWithCallback(new Long(this.pageSize()), this.getPageArgs(), this);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	protected abstract int pageSize();
	
	protected void applyArgs(final Object[] args) {
		// Rows already in the model are dropped, so a repeated reply adds nothing.
		final ItemList[] rows = (ItemList[])args[1];
		final Vector added = new Vector();
		for (int i = 0; i < rows.length; ++i) {
			final Object item;
			if (!this.selectionModel.contains(item = this.toItem(rows[i]))) {
				added.addElement(item);
			}
		}
		if (added.size() > 0) {
			final Object[] items = ConfigValues.toArray(added);
			if (super.loadingForward) {
				this.selectionModel.insertAll(this.lastRowIndex() + 1, items, false);
				super.targetCount += items.length;
			}
			else {
				this.selectionModel.insertAll(this.firstRowIndex(), items, false);
			}
			int surplus;
			// Example: threshold 50 with 60 rows loaded removes a surplus of 10 from the far side.
			// That is the front when loading forward, and otherwise the end, which also lowers
			// targetCount.
			if (super.threshold > 0 && (surplus = this.getLoadedCount() - super.threshold) > 0) {
				int from;
				if (super.loadingForward) {
					from = this.firstRowIndex();
				}
				else {
					from = this.lastRowIndex() - surplus + 1;
					super.targetCount -= surplus;
				}
				this.selectionModel.removeRange(from, surplus);
			}
		}
		super.applyArgs(args);
	}
	
	protected abstract Object toItem(final ItemList row);
	
	protected Object[] getPageArgs() {
		return Messenger.pack(super.chunkSize, this.currentOffset(), null);
	}
	
	protected final int firstRowIndex() {
		int n = 0;
		if (this.selectionModel.contains(super.topSentinel)) {
			++n;
		}
		return n;
	}
	
	protected final int lastRowIndex() {
		int n = this.selectionModel.size2() - 1;
		if (this.selectionModel.contains(super.bottomSentinel)) {
			--n;
		}
		return n;
	}
	
	protected final int currentOffset() {
		if (super.loadingForward) {
			return super.targetCount;
		}
		int n;
		// Loading backward starts one chunk before the loaded window, clamped at 0. targetCount
		// 100, 40 loaded and chunk 20 give 40.
		if ((n = super.targetCount - this.getLoadedCount() - super.chunkSize) < 0) {
			n = 0;
		}
		return n;
	}
}
