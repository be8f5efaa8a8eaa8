/**
 * Checked exception type that adds no fields or behaviour.
 */
public final class RequestException extends Exception
{
}
