/**
 * Non-repeatable screen with a title, an intro text and one editor field. Both its command and the
 * field open a TextEditorBox, and accepting that editor sends the text as a message from onSubmit.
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

		ScrollingLabel title = ActionHandler.buildPageTitle(439, null);
		this.container.place("North", title);
		Panel body = new Panel(new BoxLayout(2));

		WrappedText intro;
		(intro = new WrappedText()).getStyle().setPadding(1, 4);

		intro.appendStyled(AppCore.getInstance().getString(440), (byte) 3);
		body.add(intro);
		Panel editorPanel;
		(editorPanel = new Panel(new BorderLayout())).setStyle(Strings.editorStyle);
		editorPanel.setFocusedStyle(Strings.editorFocusedStyle);
		editorPanel.setPressedStyle(Strings.editorPressedStyle);
		AppCore app = AppCore.getInstance();

		// Text length is capped by PhoneValidator's limit for type 7.
		TextEditorBox editor = new TextEditorBox(app.getString(439), null, PhoneValidator.maxLength(7));

		editor.setAcceptLabel(app.getString(14));
		editor.setCallback(this);

		this.supportPanel = new TextEditorItem(editor);

		editorPanel.place("Center", this.supportPanel);
		editorPanel.setFocusedChild(this.supportPanel);
		body.add(editorPanel);

		body.setScrollable(true);
		this.container.place("Center", body);
	}

	public final ActionItem[] getCommands()
	{
		return new ActionItem[] { new ActionItem(11, 0, 1, this, (byte)0), ActionFactory.createBack() };
	}

	public final void onCommand(SelectionItem source, ActionItem command) {
		this.supportPanel.openEditor();
	}

	public final Component getChildLayer()
	{
		return this.supportPanel;
	}

	public final void onSubmit(TextEditorBox textBox, String text) {
		// Blank text leaves the screen open. Otherwise a failed send is swallowed and the screen
		// goes back one step in either case.
		if (!(TextUtils.isBlank(text))) {
			try {
				AppCore.getInstance().network.send(new Long(8L), new Object[] { Profile.getServiceId(), text });
			} catch (Exception e) {
			}
			AppCore.getInstance().callback.goBack(1);
		}
	}
}
