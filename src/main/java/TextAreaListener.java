/**
 * Single callback that receives the TextArea passed to textAreaChanged.
 */
public interface TextAreaListener
{
	void textAreaChanged(TextArea textArea);
}
