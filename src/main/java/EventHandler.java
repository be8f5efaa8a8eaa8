/**
 * One callback through which selection events reach an implementer for handling.
 */
public interface EventHandler
{
    void handleAction(SelectionItem item);
}
