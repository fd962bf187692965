/*
 * The sink a StreamTask writes to: a stream written directly or handed to a wrapper.
 */
package ElviRix;

import java.io.IOException;
import java.io.OutputStream;

public class TaskOutput
{
	private final OutputStream stream;

	public TaskOutput(OutputStream stream)
	{
		this.stream = stream;
	}

	public void write(byte[] buffer, int offset, int length) throws IOException
	{
		stream.write(buffer, offset, length);
	}

	public OutputStream getOutputStream()
	{
		return stream;
	}
}
