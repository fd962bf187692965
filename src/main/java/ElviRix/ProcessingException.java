/*
 * A failure while a task copies or encodes data.
 */
package ElviRix;

public class ProcessingException extends Exception
{
	public ProcessingException(String message)
	{
		super(message);
	}

	public ProcessingException(Throwable cause)
	{
		super(StringUtil.getErrorMessage(cause), cause);
	}
}
