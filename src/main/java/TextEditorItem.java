/*
 * Form field that, when opened or notified, copies its text into the linked TextEditorBox and
 * shows that editor.
 */
import javax.microedition.lcdui.TextBox;

public final class TextEditorItem extends TextArea
{
	private final TextEditorBox editor;

	public TextEditorItem(TextEditorBox editor)
	{
		this.editor = editor;
	}

	public final void openEditor()
	{
		notifyListener();
	}

	protected final void notifyListener()
	{
		((TextBox)this.editor).setString(getText());
		this.editor.show();
	}

	public final TextEditorBox getEditor()
	{
		return this.editor;
	}
}
