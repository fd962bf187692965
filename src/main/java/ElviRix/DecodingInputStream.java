/*
 * Reads the bytes that the Base64 text of the wrapped stream stands for; line breaks are skipped.
 */
package ElviRix;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

public class DecodingInputStream extends FilterInputStream
{
	public DecodingInputStream(InputStream in)
	{
		super(Base64.getMimeDecoder().wrap(in));
	}
}
