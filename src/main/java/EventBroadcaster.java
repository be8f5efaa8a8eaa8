import java.util.Vector;

/**
 * A list of listeners and the firing of events to them. On the event thread the listeners are
 * called at once; from any other thread a CallbackRunner is posted to the platform and calls them
 * later on the event thread. Each firing reaches the listeners registered at that moment.
 */
public final class EventBroadcaster {

	private final Vector listeners = new Vector();

	/**
	 * Listener snapshot and argument of the firing in progress, read by the CallbackRunner built
	 * for it.
	 */
	private Object[] pending;
	private Object pendingArg;

	public final void addHandler(EventHandler handler) {
		add(handler);
	}

	public final void addListener(ItemListener listener) {
		add(listener);
	}

	public final void addListener(ChangeListener listener) {
		add(listener);
	}

	public final void addListener(FormListener listener) {
		add(listener);
	}

	public final void removeListener(Object listener) {
		listeners.removeElement(listener);
	}

	public final int size() {
		return listeners.size();
	}

	private void add(Object listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	/**
	 * Hands the event to every EventHandler.
	 */
	public final void broadcast(SelectionItem item) {
		EventHandler[] handlers = new EventHandler[count(EventHandler.class)];
		collect(EventHandler.class, handlers);
		post(handlers, item);
	}

	/**
	 * Tells every ItemListener about the component.
	 */
	public final void fire(Component component) {
		ItemListener[] targets = new ItemListener[count(ItemListener.class)];
		collect(ItemListener.class, targets);
		post(targets, component);
	}

	/**
	 * Tells every ChangeListener that the value is now value.
	 */
	public final void fire(int value) {
		fireChange(value, value, new Integer(value));
	}

	/**
	 * Tells every ChangeListener that the range from start to end changed to value.
	 */
	public final void fireChange(int start, int end, Object value) {
		ChangeListener[] targets = new ChangeListener[count(ChangeListener.class)];
		collect(ChangeListener.class, targets);
		post(targets, new Object[] { value, new int[] { start, end } });
	}

	/**
	 * Tells every FormListener that the selection moved from oldIndex to newIndex.
	 */
	public final void fireRange(int oldIndex, int newIndex) {
		FormListener[] targets = new FormListener[count(FormListener.class)];
		collect(FormListener.class, targets);
		post(targets, new int[] { oldIndex, newIndex });
	}

	private int count(Class type) {
		int n = 0;
		for (int i = 0; i < listeners.size(); i++) {
			if (type.isInstance(listeners.elementAt(i))) {
				n++;
			}
		}
		return n;
	}

	private void collect(Class type, Object[] into) {
		int n = 0;
		for (int i = 0; i < listeners.size(); i++) {
			Object listener = listeners.elementAt(i);
			if (type.isInstance(listener)) {
				into[n++] = listener;
			}
		}
	}

	private void post(Object[] targets, Object arg) {
		if (targets.length == 0) {
			return;
		}
		CallbackRunner runner;
		synchronized (this) {
			pending = targets;
			pendingArg = arg;
			runner = new CallbackRunner(this);
			pending = null;
			pendingArg = null;
		}
		if (Platform.getInstance().isEventThread()) {
			runner.run();
		} else {
			Platform.getInstance().post(runner);
		}
	}

	static Object[] getPending(EventBroadcaster broadcaster) {
		return broadcaster.pending;
	}

	static Object getPendingArg(EventBroadcaster broadcaster) {
		return broadcaster.pendingArg;
	}

	static void dispatchEvent(EventHandler[] handlers, SelectionItem item) {
		for (int i = 0; i < handlers.length; i++) {
			handlers[i].handleAction(item);
		}
	}

	static void dispatchElement(ItemListener[] targets, Component component) {
		for (int i = 0; i < targets.length; i++) {
			targets[i].onItemSelected(component);
		}
	}

	static void dispatchChange(ChangeListener[] targets, int start, int end, Object value) {
		for (int i = 0; i < targets.length; i++) {
			targets[i].valueChanged(start, end, value);
		}
	}

	static void dispatchRange(FormListener[] targets, int oldIndex, int newIndex) {
		for (int i = 0; i < targets.length; i++) {
			targets[i].selectionChanged(oldIndex, newIndex);
		}
	}
}
