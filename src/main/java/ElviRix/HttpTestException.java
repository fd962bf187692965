/*
 * An error of a request or of an offline test, with a code naming where it arose.
 */
package ElviRix;

public class HttpTestException extends Exception
{
	private final String code;

	public HttpTestException(String code, String message)
	{
		super(message);
		this.code = code;
	}

	public HttpTestException(String code, String message, Throwable cause)
	{
		super(message, cause);
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}
}
