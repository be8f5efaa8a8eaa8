/**
 * Runs one pending broadcast on the event thread. The constructor copies a listener array and its
 * argument from an EventBroadcaster, and run picks the dispatch method by the array's runtime
 * type.
 */
final class CallbackRunner implements Runnable {
    private Object[] args;
    private Object target;

    public CallbackRunner(EventBroadcaster broadcaster) {
            // Both values are captured here, so run works from these references rather than
            // reading the broadcaster again.
            target = EventBroadcaster.getPendingArg(broadcaster);
            args = EventBroadcaster.getPending(broadcaster);
    }

    public final void run() {
        // Throws when called off the event thread, so listeners only ever run there.
        if (!Platform.getInstance().isEventThread()) throw new IllegalStateException("This method should not be invoked by external code!");

        if (args instanceof EventHandler[]) {
            EventBroadcaster.dispatchEvent((EventHandler[])
                    args, (SelectionItem) target);
            return;
        }
        if (args instanceof ItemListener[]) {
            EventBroadcaster.dispatchElement((ItemListener[]) args,
                    (Component) target);
            return;
        }

        if (args instanceof ChangeListener[]) {
            // target holds the changed value and a {start, end} pair
            Object[] aContent = (Object[]) target;
            int start = ((int[]) aContent[1])[0];
            int end = ((int[]) aContent[1])[1];
            EventBroadcaster.dispatchChange((ChangeListener[])
                    args, start, end, aContent[0]);
            return;
        }

        // For form listeners the target is an int pair {start, end}; an array of any other type
        // falls through and nothing is dispatched.
        if (args instanceof FormListener[]) {
            EventBroadcaster.dispatchRange((FormListener[]) args,
                    ((int[]) target)[0], ((int[]) target)[1]);
            return;
        }

    }
}
