/*
 * Writes the Base64 of what is written to it to the stream it wraps; close writes the final
 * padded group and closes the wrapped stream.
 */
package ElviRix;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

public class EncodingOutputStream extends FilterOutputStream
{
	public EncodingOutputStream(OutputStream out)
	{
		super(Base64.getEncoder().wrap(out));
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException
	{
		out.write(buffer, offset, length);
	}
}
