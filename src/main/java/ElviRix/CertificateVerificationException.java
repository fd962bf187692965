/*
 * A certificate or chain that does not pass verification, with its error code.
 */
package ElviRix;

public class CertificateVerificationException extends Exception
{
	private final int code;

	public CertificateVerificationException(int code, String message)
	{
		super(message);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	/** The text for a failure of the underlying certificate checks. */
	public static String describe(Exception e)
	{
		return "Failed to verify certificate chain: " + StringUtil.getErrorMessage(e);
	}
}
