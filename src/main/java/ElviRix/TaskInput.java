/*
 * The source a StreamTask reads from: a stream read directly or handed to a wrapper.
 */
package ElviRix;

import java.io.IOException;
import java.io.InputStream;

public class TaskInput
{
	private final InputStream stream;

	public TaskInput(InputStream stream)
	{
		this.stream = stream;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		return stream.read(buffer, offset, length);
	}

	public InputStream getInputStream()
	{
		return stream;
	}
}
