/**
 * Holds a row of values with their pixel widths. A value whose class is exactly String is measured
 * with Strings.style's font; any other value is cast to Image2 and its width is used. The
 * constructors differ only in flags. The byte overload gives enabled, the char overload gives
 * silent and enabled, and the EventHandler overload adds the listener that notifyChange calls with
 * a SelectionItem wrapping this object. An empty array leaves values null and sizes empty, so
 * totalSize returns 0.
 */
public final class Arguments {
	public Object[] values;
	protected int[] sizes;
	private final boolean enabled;
	private final boolean silent;
	private EventHandler listener;
	
	public Arguments(final Object[] array, final byte b) {
		this(array, true);
	}
	
	public Arguments(final Object[] array, final EventHandler eventHandler) {
		this(array, false, true, eventHandler);
	}
	
	public Arguments(final Object[] array, final char c) {
		this(array);
	}
	
	private Arguments(final Object[] array) {
		this(array, true, true, null);
	}
	
	public Arguments(final Object[] array, final boolean b) {
		this(array, false, b, null);
	}
	
	private Arguments(final Object[] values, final boolean silent, final boolean enabled, final EventHandler listener) {
		this.silent = silent;
		this.enabled = enabled;
		this.listener = listener;
		if (values.length == 0) {
			sizes = new int[0];
			return;
		}
		setValues(values);
	}
	
	private void setValues(final Object[] values) {
		this.values = values;
		final Style style = Strings.style;
		sizes = new int[values.length];
		for (int i = 0; i < values.length; ++i) {
			// The String class is loaded once into MenuScreen.stringClass and reused on later
			// checks.
			if (values[i].getClass() == ((MenuScreen.stringClass == null) ? (MenuScreen.stringClass = MenuScreen.classForName("java.lang.String")) : MenuScreen.stringClass)) {
				sizes[i] = style.getFont().stringWidth((String)values[i]);
			}
			else {
				sizes[i] = ((Image2)values[i]).getWidth();
			}
		}
	}
	
	public final int totalSize() {
		int total = 0;
		for (int i = 0; i < sizes.length; ++i) {
			total += sizes[i];
		}
		return total;
	}
	
	protected final void notifyChange() {
		if (listener != null) {
			listener.handleAction(new SelectionItem(this));
		}
	}
	
	static boolean isEnabled(final Arguments arguments) {
		return arguments.enabled;
	}
	
	static boolean isSilent(final Arguments arguments) {
		return arguments.silent;
	}
	
	static void setValues(final Arguments arguments, final Object[] values) {
		arguments.setValues(values);
	}
}
