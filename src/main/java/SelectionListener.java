/**
 * Told which region a picker has chosen.
 */
public interface SelectionListener {
	void onSelected(PhoneField selected);
}
