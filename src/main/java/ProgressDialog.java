/**
 * Modal progress dialog with a single cancel action. updateProgress refreshes the bar and a
 * received/total kilobyte line. The cancel action marks the dialog cancelled and closes it, and
 * once closed the dialog cannot be shown again.
 */
public final class ProgressDialog implements Cancellable {
    private DialogScreen window;
    private final ActionItem cancelAction;
    private final ProgressWidget progressBar;
    private boolean cancelled;
    private boolean closed;
    private final WrappedText statusText;

    public ProgressDialog() {
        cancelled = false;
        closed = false;

        cancelAction = new ActionItem(23, 1, this);
        progressBar = new ProgressWidget(0);
        progressBar.resetMaxProgress();
        statusText = new WrappedText();
        statusText.setWidth(DialogScreen.screenWidth());
        statusText.setFont(FontConfig.DEFAULT);
        statusText.appendText(AppCore.getInstance().getString(414));

        this.window = ActionHandler.buildDialogFromText(statusText, new ActionItem[] {cancelAction}, progressBar);
    }

    public final void updateProgress(int scale, int base, long recieved, long total){
        if (recieved > total) recieved = total;

        // The bar takes a percentage: scale 3 and base 4 give 75. Base must not be zero.
        progressBar.setProgress(100*scale/base);
        progressBar.repaint();

        statusText.clear();
        // Byte counts are shown in whole kilobytes, so 2048 of 5120 bytes reads 2/5; received is
        // first capped at total.
        statusText.appendText(AppCore.getInstance().getString(414) + ": " + (recieved / 1024)+"/"+(total / 1024)+AppCore.getInstance().getString(93));
        statusText.repaint();
    }

    public final void show(){
        if (closed) return;

        if (cancelled){
            cancelled = false;
        }

        ActionHandler.presentScreen(this.window, false);
    }

    public final void cancel(){
        close();
        // The dialog is closed first, and then a separate message screen with an OK command is
        // shown.
        ActionHandler.showScreenNoTarget(AppCore.getInstance().getString(416), new ActionItem[] {ActionFactory.okCommand()});
    }

    public final void close(){
        if (closed) return;
        // The flag is set before the window closes, so repeated calls do nothing; a failure in
        // window.close is only printed.
        closed = true;
        try {
            window.close();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public final boolean isCancelled(){
        return cancelled;
    }

    public final void onCommand(SelectionItem sourceScreen, ActionItem action) {
        if (action == cancelAction){
            cancelled = true;
            close();
        }
    }

    public final boolean isClosed(){
        return closed;
    }
}
