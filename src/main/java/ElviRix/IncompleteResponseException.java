/*
 * A response whose data ended before it was complete.
 */
package ElviRix;

public class IncompleteResponseException extends HttpTestException
{
	public IncompleteResponseException(String message)
	{
		super("", message);
	}
}
