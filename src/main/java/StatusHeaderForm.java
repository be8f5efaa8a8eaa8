/**
 * The header bar at the top of the application form (style "StatusHeader"); it stands where the
 * form's own title bar would be.
 */
public final class StatusHeaderForm extends Panel {
    public StatusHeaderForm() {
        super(new FlowLayout());
        setUIID("StatusHeader");
    }
}
