/**
 * Told with the text area whose edit has been confirmed, so the text can be checked.
 */
public interface ResultListener2 {
	void onResult(TextArea field);
}
