/*
 * An error of a provider operation or of a service it calls, with a code naming its kind.
 */
package ElviRix;

public class DataException extends Exception
{
	private final String code;

	public DataException(String code, String message)
	{
		super(message);
		this.code = code;
	}

	public DataException(String code, String message, Throwable cause)
	{
		super(message, cause);
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}
}
