/**
 * Receives the text the user confirmed in a TextEditorBox.
 */
public interface Callback {
	void onSubmit(TextEditorBox editor, String text);
}
