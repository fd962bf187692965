/*
 * Input that an encoder or checker cannot accept.
 */
package ElviRix;

public class VerifyException extends Exception
{
	public VerifyException(String message)
	{
		super(message);
	}
}
