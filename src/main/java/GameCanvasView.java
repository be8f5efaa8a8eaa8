import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.GameCanvas;

final class GameCanvasView extends GameCanvas implements Runnable, CommandListener {
    // The closed state indicator.
    private boolean dismissed;

    // The display manager.
    private final GameCanvas2 displayHost;

    /**
     * Polls every 50 ms on the shared monitor until dismissed. The notify in commandAction can end
     * a wait early.
     */
    public final void run() {
        // Wait until the canvas is dismissed.
        while (!dismissed) {
            // Check if the canvas is waiting.
            synchronized (Lock.getMonitor()) {
                try {
                    Lock.getMonitor().wait(50L);
                } catch (InterruptedException error) {
                    // Print the error.
                    error.printStackTrace();
                }
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Check if the text input screen sent the command.
        if (displayable == displayHost.textBox) {
            // Reset the active screen.
            GameCanvas2.display.setCurrent(GameCanvas2.getCanvas(displayHost));

            // Check the command.
            if (command == GameCanvas2.acceptCommand) {
                // Get the input string.
                String input = displayHost.textBox.getString();

                // Check if the string is invalid.
                if ((input.length() < displayHost.minLength) || (input.length() > displayHost.textBox.getMaxSize())) {
                    // Report the input failure.
                    Platform.reportInputError(displayHost.target, input);
                } else {
                    // Mark the context as updated.
                    displayHost.getContext().setUpdated(true);

                    // Report the input.
                    Platform.reportInput(displayHost.target, input);
                }
            }

            // Clear the text input screen.
            displayHost.textBox = null;

            // Set the closed state indicator.
            ((GameCanvasView) GameCanvas2.getCanvas(displayHost)).dismissed = true;

            // Notify the canvas.
            synchronized (Lock.getMonitor()) {
                Lock.getMonitor().notify();
            }
        } else if (command instanceof AppCommand) {
            // Create an event poster and post the event.
            Platform.getInstance().post(new EventPoster());
        }
    }

    GameCanvasView(GameCanvas2 canvas) {
        // Initialize the display.
        super(false);

        // Set the displayHost.
        this.displayHost = canvas;
    }

    protected final void keyPressed(int code) {
        // Dispatch the keyPressed() event.
        GameCanvas2.handleKeyPressed(code);
    }

    protected final void keyReleased(int code) {
        // Dispatch the keyReleased() event.
        GameCanvas2.handleKeyReleased(code);
    }

    protected final void pointerDragged(int x, int y) {
        // Check if the transform is active.
        if (GameCanvas2.isRotated()) {
            // Dispatch the rotated drag event.
            GameCanvas2.drag(displayHost, getHeight() - y, x);
        } else {
            // Dispatch the drag event.
            GameCanvas2.drag(displayHost, x, y);
        }
    }

    protected final void pointerPressed(int x, int y) {
        // Notify the platform of user input.
        // Only a press counts as user input; drags and releases do not call onUserInput.
        Platform.getInstance().onUserInput();

        // Check if the transform is active.
        if (GameCanvas2.isRotated()) {
            // Dispatch the rotated press event.
            GameCanvas2.press(displayHost, getHeight() - y, x);
        } else {
            // Dispatch the press event.
            GameCanvas2.press(displayHost, x, y);
        }
    }

    protected final void pointerReleased(int x, int y) {
        // Check if the transform is active.
        if (GameCanvas2.isRotated()) {
            // Dispatch the rotated release event.
            GameCanvas2.release(displayHost, getHeight() - y, x);
        } else {
            // Dispatch the release event.
            GameCanvas2.release(displayHost, x, y);
        }
    }

    protected final void hideNotify() {
        // Dispatch the hideNotify() event.
        GameCanvas2.onHide();
    }

    protected final void showNotify() {
        // Dispatch the showNotify() event.
        GameCanvas2.onShow();
    }

}
