/**
 * Dialog screen.
 */
public final class DialogScreen extends BaseScreen {

    /**
     * One GuardedCommand per action in the same order; buildCommands hands them out and isHandled
     * presses them by index.
     */
    private final GuardedCommand[] buttons;

    /**
     * Cleared by deactivate and set again by setCallback; while false, isHandled passes every key
     * on.
     */
    private boolean active = true;

    /**
     * okKey and cancelKey are set only in setCallback; before that both are 0.
     */
    private int okKey;

    private int cancelKey;

    private Runnable callback;

    /**
     * Constructor.
     */
    public DialogScreen(String content, ActionItem[] actions, Profile contact, boolean isScrollable) {
        // Text dialogs always pass true, so the compact path in layoutButtons builds a button row
        // under the text.
        super(true);
        buttons = new GuardedCommand[actions.length];
        WrappedText text = new WrappedText("DialogTextComponent", new Style(Strings.DIALOG_TEXT_PRIMARY), new Style(Strings.DIALOG_TEXT_SECONDARY), new Style(Strings.DIALOG_TEXT_TERTIARY));
        // Wrap width is 40 less than screenWidth, which is itself 20 less than the device screen.
        text.setWidth(screenWidth() - 40);
        if (contact != null) {
            // The contact's name goes in as its own segment, coloured by describeItem, and the
            // line break puts the content below it.
            text.appendSegment(contact.getDisplayName(), describeItem(contact));
            text.appendText("\n");
        }
        text.appendStyled(content, (byte) 2);
        layoutButtons(text, actions);
    }

    /**
     * Constructor.
     */
    public DialogScreen(Component view, ActionItem[] actions) {
        this(view, actions, true);
    }

    /**
     * Constructor.
     */
    public DialogScreen(Component view, ActionItem[] actions, boolean compact) {
        super(compact);
        buttons = new GuardedCommand[actions.length];
        layoutButtons(view, actions);
    }

    /**
     * Places the content and, in compact mode, a row of buttons below it.
     */
    private void layoutButtons(Component child, ActionItem[] actions) {
        // The buttons must exist before the layout, because the compact row builds its Button
        // views from them.
        for (int i = 0; i < actions.length; i++) {
            buttons[i] = new GuardedCommand(this, actions[i]);
        }
        Style st = new Style(Strings.DIALOG);
        st.setBorder(DIALOG_BACKGROUND);
        setStyle(st);
        setFocusedStyle(st);
        setPressedStyle(st);
        setDisabledStyle(st);
        BorderLayout main_layout = new BorderLayout();
        main_layout.setStretch();
        if (compact) {
            setLayout(new BorderLayout());
            final Panel wrapper = new Panel(main_layout);
            Panel bottom = new Panel();
            // One action gets a button stretched across the centre; two or more get a one-row grid
            // with an equal column each; with none the bottom panel stays empty.
            if (actions.length == 1) {
                bottom.setLayout(new BorderLayout());
                bottom.add("Center", createButtonItem(buttons[0]));
            } else if (actions.length > 1) {
                bottom.setLayout(new GridLayout(1, actions.length));
                for (int i = 0; i < actions.length; i++) {
                    ActionItem action = buttons[i];
                    // Each button goes into the slot named by its action.
                    bottom.add(action.slot, createButtonItem(action));
                }
            }
            wrapper.add("Center", child);
            add("Center", wrapper);
            add("South", bottom);
        } else {
            setLayout(main_layout);
            add("Center", child);
        }
        // Both sizes are measured only after all children are added, since computePreferredSize
        // asks the layout.
        setPreferredSize(computePreferredSize());
        setSize(computePreferredSize());
    }

    private static Button createButtonItem(ActionItem action) {
        Button button = ActionHandler.createButton(action.getLabel());
        // priority 1 marks the default button; it gets a style of its own before being tagged with
        // the icon.
        if (action.priority == 1) {
            // A new Style is built from the button's style name, so the border is set on this
            // button's own style object.
            button.setStyle(new Style(button.getStyleName()));
            button.getStyle().setBorder(new Icon(20));
        }
        button.setAction(action);
        return button;
    }

    protected final ActionItem[] buildCommands() {
        return buttons;
    }

    public final void pointerPressed(int tx, int ty) {
        Component view = componentAt(tx, ty);
        // Presses on the dialog's own area go to the base handling, presses on a child go straight
        // to that child, and presses hitting nothing are dropped.
        if (view == this) {
            super.pointerPressed(tx, ty);
        } else if (view != null) {
            view.pointerPressed(tx, ty);
        }
    }

    public final void setCallback(Runnable r) {
        // Also re-enables a dialog that was deactivated.
        this.active = true;
        this.okKey = 35;
        this.cancelKey = 1086;
        this.callback = r;
    }

    public final boolean isHandled(int key) {
        if (!active) {
            return false;
        }

        // Keys 8 and 53 press the first button with priority 1, or the first button when none has it.
        if ((key == 8 || key == 53) && buttons.length >= 1) {
            // prefer the button marked as default
            for (int i = 0; i < buttons.length; i++) {
                // The key is carried in the SelectionItem handed to the button.
                if (buttons[i].inner.priority == 1) {
                    SelectionItem ev = new SelectionItem(this, key);
                    buttons[i].handleAction(ev);
                    return true;
                }
            }
            SelectionItem ev = new SelectionItem(this, key);
            buttons[0].handleAction(ev);
            return true;
        } else if (buttons.length == 1) {
            SelectionItem ev = new SelectionItem(this, key);
            buttons[0].handleAction(ev);
            return true;
        } else if (key == okKey || key == cancelKey) {
            // With no callback set, these keys return false and go unhandled.
            if (callback != null) {
                callback.run();
                return true;
            }
        }
        return false;
    }

    public final void deactivate() {
        this.active = false;
    }

    protected final Size computePreferredSize() {
        Size sz = getLayout().preferredLayoutSize(this);
        // Layout height plus 20, but at least 75; e.g. layout 40 gives 75 and layout 80 gives 100.
        return new Size(getPreferredWidth(), Math.max(sz.getHeight() + 20, 75));
    }

    public final int getPreferredWidth() {
        return Math.min(getLayout().preferredLayoutSize(this).getWidth(), screenWidth());
    }

    public static int screenWidth() {
        // The device screen width less 20.
        return Platform.getInstance().getScreenWidth() - 20;
    }

    public static Options describeItem(Profile contact) {
        Options description = new Options();
        description.selectable = false;
        description.kind = 1;

        // Whether the contact is muted is checked by its id in the current chat; among muted
        // contacts, gender 1 selects a separate colour.
        if (DeviceRegistry.getInstance().getCurrentChat().isMuted(contact.id)) {
            description.colors[1] = contact.getGender() == 1 ? Strings.NAME_MUTED_FEMALE : Strings.NAME_MUTED;
        } else {
            description.colors[1] = Strings.NAME_DEFAULT;
        }

        return description;
    }

    private static final ResultListener DIALOG_BACKGROUND = new Icon(13);

}
