/**
 * Target without data for action lists that only offer commands (the photo actions of the own
 * profile): one action row, nothing to draw.
 */
public class EmptyPage extends Message {

    public EmptyPage() {
    }

    public Image2 getIcon() {
        return null;
    }

    public StyledText[] getRows() {
        return null;
    }

    public StyledText[] getItems() {
        return null;
    }

    public String getTitle() {
        return null;
    }

    public int getHeaderCount() {
        return 0;
    }
}
