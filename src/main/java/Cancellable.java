/**
 * Listener of an ActionItem: told when the soft key or dialog button of the item is pressed.
 * Implementers tell their items apart by identity.
 */
public interface Cancellable {
	void onCommand(SelectionItem source, ActionItem command);
}
