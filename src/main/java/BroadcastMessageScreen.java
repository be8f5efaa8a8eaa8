/**
 * The feed of one region: the posts of the region's queue (8, 9 or 10 by its class), newest
 * first, as LongKeyedEntry rows with the poster's actions and the complaint. Push 29 puts new
 * posts on top and push 43 takes removed ones out; the model follows the queue by itself.
 */
public final class BroadcastMessageScreen extends ChatListScreen implements KeyHandler
{
	private final String topic;
	private final int queue;

	public BroadcastMessageScreen(PhoneField region, String topic)
	{
		super("broadcast");
		this.topic = topic;
		this.queue = RegionCatalog.classifyRegion(region.name);
	}

	/**
	 * The name a region goes by, as the region picker shows it: the active region has string 107,
	 * the user's own region the localized region name, any other region its configured name.
	 */
	public static String topicFor(PhoneField region)
	{
		AppCore app = AppCore.getInstance();
		switch (RegionCatalog.classifyRegion(region.name))
		{
		case 8:
			return app.getString(107);
		case 9:
			return app.getRegionName(region.name);
		default:
			return region.toString();
		}
	}

	protected final int getFocusIndex()
	{
		return 99;
	}

	protected final String[] getOptions()
	{
		return new String[] { this.topic };
	}

	public final void onShow()
	{
		super.onShow();
		this.scrollBar.load(LongKeyedEntry.class, LongKeyedEntry.getStyleTable());
	}

	protected final MixedList createSelectionModel()
	{
		return new MixedList(this.queue);
	}

	protected final boolean onItemSelected(Message item, boolean onIcon)
	{
		return ChatListScreen.dispatchPanelAction("broadcast", (ChatListItem) item, onIcon, false);
	}

	protected final int[] createChannels()
	{
		return new int[] { 17, 19 };
	}

	protected final KeyHandler createHandle()
	{
		return this;
	}

	public final void onIndexedChange(int vid, int op, int index, Object element)
	{
	}

	public final void onDataChanged(int vid, Object data)
	{
		this.selectionModel.update(vid, data);
	}
}
