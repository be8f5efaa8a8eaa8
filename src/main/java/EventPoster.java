/**
 * Runnable that dispatches a selection event with a null item through the platform's event
 * dispatcher.
 */
final class EventPoster implements Runnable
{
    @Override
    public final void run() {
        Platform.getInstance().getEventDispatcher().dispatch(new SelectionItem(null));
    }
}
