import java.util.Vector;

/**
 * One character of a prefix tree of emoticon codes; children hold the characters that may
 * follow.
 */
public final class TrieNode {
    private final char value;
    public final Vector children = new Vector();

    public TrieNode(char value) {
        this.value = value;
    }

    /**
     * The child holding ch, or null.
     */
    public final TrieNode child(char ch) {
        for (int i = 0; i < children.size(); i++) {
            TrieNode node = (TrieNode) children.elementAt(i);
            if (node.value == ch) {
                return node;
            }
        }
        return null;
    }
}
