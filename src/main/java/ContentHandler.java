import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Content that ObjectSerializer stores under a type name registered with Utils.registerType:
 * the object writes its state and reads it back into a fresh instance made with newInstance().
 */
public interface ContentHandler {
	public void writeTo(DataOutputStream out) throws IOException;

	public void readFrom(DataInputStream in) throws IOException;
}
