import javax.microedition.lcdui.TextBox;

/**
 * Form item that edits through a TextEditorBox. Activating it copies the current text into the box
 * and shows it.
 */
public final class TextEditorItem extends TextArea
{
	private final TextEditorBox editor;

	public TextEditorItem(TextEditorBox paramTextEditorBox)
	{
		this.editor = paramTextEditorBox;
	}

	public final void getWrappedLines()
	{
		notifyListener();
	}

	protected final void notifyListener()
	{
		((TextBox)this.editor).setString(getText());
		this.editor.show();
	}

	public final TextEditorBox wrapText()
	{
		return this.editor;
	}
}
