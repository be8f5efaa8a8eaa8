/**
 * Support form. The command opens the native editor, and submitting non-blank text sends request 8
 * with the current profile and text, then goes back one screen.
 */
public final class SupportScreen extends BaseComponent
	implements Callback, Cancellable
{
	private TextEditorItem supportPanel;

	public SupportScreen()
	{
		super("support", new Panel(new BorderLayout()), false);
	}

	public final void onShow()
	{
		super.onShow();

		ScrollingLabel localScrollingLabel = ActionHandler.buildPageTitle(439, null);
		this.container.place("North", localScrollingLabel);
		Panel localPanel1 = new Panel(new BoxLayout(2));

		WrappedText localWrappedText;
		(localWrappedText = new WrappedText()).getStyle().setPadding(1, 4);

		localWrappedText.appendStyled(AppCore.getInstance().getString(440), (byte) 3);
		localPanel1.add(localWrappedText);
		Panel localPanel2;
		(localPanel2 = new Panel(new BorderLayout())).setStyle(Strings.editorStyle);
		localPanel2.setFocusedStyle(Strings.editorFocusedStyle);
		localPanel2.setPressedStyle(Strings.editorPressedStyle);
		AppCore localAppCore = AppCore.getInstance();

		// The length limit comes from PhoneValidator rule 7.
		TextEditorBox localTextEditorBox = new TextEditorBox(localAppCore.getString(439), null, PhoneValidator.maxLength(7));

		localTextEditorBox.setAcceptLabel(localAppCore.getString(14));
		localTextEditorBox.setCallback(this);

		this.supportPanel = new TextEditorItem(localTextEditorBox);

		localPanel2.place("Center", this.supportPanel);
		localPanel2.setFocusedChild(this.supportPanel);
		localPanel1.add(localPanel2);

		localPanel1.setScrollable(true);
		this.container.place("Center", localPanel1);
	}

	public final ActionItem[] getCommands()
	{
		ActionItem localActionItem = new ActionItem(11, 0, 1, this, (byte)0);

		ActionItem localObject = ActionFactory.createBack();
		return new ActionItem[] { localActionItem, localObject };
	}

	public final void onCommand(SelectionItem paramSelectionItem, ActionItem paramActionItem) {
		// This opens the editor with the field's current text.
		this.supportPanel.openEditor();
	}

	public final Component getChildLayer()
	{
		return this.supportPanel;
	}

	public final void onSubmit(TextEditorBox paramTextEditorBox, String paramString) {
		// Blank text sends nothing and stays on this screen.
		if (!(TextUtils.isBlank(paramString))) {
			try {
				// A send failure is swallowed, and the screen closes either way.
				AppCore.getInstance().network.send(new Long(8L), new Object[] { Profile.current(), paramString });
			} catch (Exception localException) {
			}
			AppCore.getInstance().callback.goBack(1);
		}
	}
}
