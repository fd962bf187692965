/*
 * A request or response that does not match what was expected.
 */
package ElviRix;

public class ValidationException extends HttpTestException
{
	public ValidationException(String message)
	{
		super("", message);
	}

	public ValidationException(Exception cause)
	{
		super("", StringUtil.getErrorMessage(cause), cause);
	}
}
