/**
 * Handler of one server-pushed command; args are the arguments after the command id.
 */
public interface Job {
	void run(Object[] args);
}
