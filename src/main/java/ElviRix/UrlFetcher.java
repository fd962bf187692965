/*
 * A plain GET of one URL on the HTTP client, read as bytes.
 */
package ElviRix;

import java.io.IOException;

public class UrlFetcher
{
	private final HttpConnection connection;

	private final HttpRequest request;

	/**
	 * A null config gives the defaults of HttpConfig.
	 */
	public UrlFetcher(HttpConfig config, Object owner)
	{
		connection = new HttpConnection(config, owner);
		request = new HttpRequest(connection);
	}

	/**
	 * Seconds; 0 waits without limit.
	 */
	public void setTimeout(int timeout)
	{
		connection.setTimeout(timeout);
	}

	/**
	 * Gets the URL; the body is read whatever the status.
	 */
	public void open(String url) throws IOException
	{
		connection.setUrl(url);
		try
		{
			request.send("GET");
		}
		catch (HttpTestException e)
		{
			throw new IOException(e.getMessage(), e);
		}
		finally
		{
			request.close();
		}
	}

	public byte[] readBytes()
	{
		return request.getResponseBytes();
	}
}
