/*
 * One HTTP exchange on an HttpConnection's settings: sends the request (GET unless a body or form
 * fields are set) and keeps the response status, headers (by lowercase name), cookies from
 * Set-Cookie, and body. When the connection has an offline test source, HttpOfflineTest answers
 * instead of the network. Either way the response arrives through the recorder events (fireStatus,
 * fireSetCookie, fireTransfer, ...), which HttpOfflineTest fires on this request.
 */
package ElviRix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class HttpRequest
{
	/** The prefix of the test values that HttpOfflineTest records for the response headers. */
	private static final String RESPONSE_HEADER_PREFIX = "HttpOfflineTestResponseHeaders:";

	private final HttpConnection connection;

	private String body = null;

	private final StringBuilder formData = new StringBuilder();

	private HttpSender sender = null;

	private HttpURLConnection http = null;

	private HttpOfflineTest offlineTest = null;

	private int statusCode = 0;

	private final Hashtable<String, String> responseHeaders = new Hashtable<String, String>();

	private final Hashtable<String, String> cookies = new Hashtable<String, String>();

	private final Hashtable<String, String> testValues = new Hashtable<String, String>();

	private final ByteArrayOutputStream response = new ByteArrayOutputStream();

	public HttpRequest(HttpConnection connection)
	{
		this.connection = connection;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	/**
	 * Adds a form field, sent URL-encoded as the body when no body is set.
	 */
	public void addFormField(String name, String value)
	{
		Charset charset = Charset.forName(connection.getCharset());
		formData.append(formData.length() > 0 ? "&" : "").append(URLEncoder.encode(name, charset)).append("=").append(URLEncoder.encode(value, charset));
	}

	/**
	 * The sender is handed the response text when the body has arrived.
	 */
	public void setSender(HttpSender sender)
	{
		this.sender = sender;
	}

	/**
	 * Sends the request with GET, or with POST when a body or form fields are set.
	 */
	public void send() throws HttpTestException
	{
		send(getPostData() == null ? "GET" : "POST");
	}

	public void post() throws HttpTestException
	{
		send("POST");
	}

	/**
	 * Sends the request with the given method and reads the whole response. A status of 400 or
	 * more is not an error: its body is read as any other.
	 */
	public void send(String method) throws HttpTestException
	{
		statusCode = 0;
		responseHeaders.clear();
		cookies.clear();
		response.reset();
		String postData = getPostData();
		if (!StringUtil.isEmpty(connection.getSource()))
		{
			offlineTest = new HttpOfflineTest(connection);
			offlineTest.checkSourceChanged();
			offlineTest.runTest(this, method, postData);
			return;
		}
		try
		{
			http = (HttpURLConnection)URI.create(connection.getUrl().replace(" ", "%20")).toURL().openConnection();
			http.setInstanceFollowRedirects(false);
			http.setRequestMethod(method);
			http.setConnectTimeout(connection.getTimeout() * 1000);
			http.setReadTimeout(connection.getTimeout() * 1000);
			for (Map.Entry<String, String> header : connection.getRequestHeaders().entrySet())
			{
				http.setRequestProperty(header.getKey(), header.getValue());
			}
			if (postData != null)
			{
				if (StringUtil.isEmpty(connection.getContentType()) && body == null)
				{
					http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				}
				http.setDoOutput(true);
				byte[] bytes = StringUtil.getBytes(postData, connection.getCharset());
				fireHeaders(0);
				try (OutputStream out = http.getOutputStream())
				{
					out.write(bytes);
				}
				fireTransfer(0, bytes.length, 10, bytes);
				fireEndTransfer(0);
			}
			else
			{
				fireHeaders(0);
			}
			int code = http.getResponseCode();
			fireStatus("1.1", code, http.getResponseMessage());
			for (Map.Entry<String, List<String>> field : http.getHeaderFields().entrySet())
			{
				if (field.getKey() == null)
				{
					continue; // the status line
				}
				for (String value : field.getValue())
				{
					addResponseHeader(field.getKey(), value);
					if (field.getKey().equalsIgnoreCase("Set-Cookie"))
					{
						String pair = value.indexOf(';') < 0 ? value : value.substring(0, value.indexOf(';'));
						if (pair.indexOf('=') > 0)
						{
							fireSetCookie(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1).trim(), null, null, null, false);
						}
					}
				}
			}
			fireHeaders(1);
			InputStream in = code >= HttpURLConnection.HTTP_BAD_REQUEST ? http.getErrorStream() : http.getInputStream();
			OutputStream storage = connection.getStorageStream();
			try
			{
				if (in != null)
				{
					byte[] buffer = new byte[connection.getBufferSize() < 1 ? 8192 : connection.getBufferSize()];
					int len;
					while ((len = in.read(buffer)) != -1)
					{
						if (storage != null)
						{
							storage.write(buffer, 0, len);
						}
						else
						{
							byte[] packet = new byte[len];
							System.arraycopy(buffer, 0, packet, 0, len);
							fireTransfer(1, len, 10, packet);
						}
					}
				}
				fireEndTransfer(1);
			}
			finally
			{
				if (in != null) in.close();
				if (storage != null) storage.close();
			}
		}
		catch (IOException | IllegalArgumentException e)
		{
			fireError(1, StringUtil.getErrorMessage(e));
			throw new HttpTestException("HttpRequest", StringUtil.getErrorMessage(e), e);
		}
		finally
		{
			if (http != null && !connection.isKeepAlive())
			{
				http.disconnect();
			}
		}
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	/**
	 * The response body in the connection's charset; empty when it went to a storage stream.
	 */
	public String getResponseText()
	{
		return StringUtil.decodeBytes(response.toByteArray(), connection.getCharset());
	}

	byte[] getResponseBytes()
	{
		return response.toByteArray();
	}

	/**
	 * The response headers by lowercase name; repeated headers are joined with ", ".
	 */
	public Hashtable<String, String> getResponseHeaders()
	{
		return responseHeaders;
	}

	/**
	 * The cookies the response set, name to value.
	 */
	public Hashtable<String, String> getCookies()
	{
		return cookies;
	}

	/**
	 * A value HttpOfflineTest recorded, such as "HttpOfflineTestRequestHeaders:accept"; null when
	 * none was.
	 */
	public String getTestValue(String name)
	{
		return testValues.get(name);
	}

	/**
	 * Interrupts the exchange: an offline test is told so, a network exchange is disconnected.
	 */
	public void interrupt()
	{
		if (offlineTest != null)
		{
			offlineTest.interrupt();
		}
		if (http != null)
		{
			http.disconnect();
		}
	}

	public void close()
	{
		if (http != null)
		{
			http.disconnect();
			http = null;
		}
	}

	private String getPostData()
	{
		return body != null ? body : formData.length() > 0 ? formData.toString() : null;
	}

	private void addResponseHeader(String name, String value)
	{
		String key = name.toLowerCase();
		String previous = responseHeaders.get(key);
		responseHeaders.put(key, previous == null ? value : previous + ", " + value);
	}

	/* The recorder events. direction is 0 for the request and 1 for the response. */

	/**
	 * The request headers were sent (0) or the response headers received (1); the headers
	 * themselves arrive through the other events, so nothing is kept here.
	 */
	void fireHeaders(int direction)
	{
	}

	/**
	 * The exchange failed; the exception that follows carries the message, so nothing is kept.
	 */
	void fireError(int code, String message)
	{
	}

	void fireStatus(String httpVersion, int code, String description)
	{
		statusCode = code;
	}

	/**
	 * Keeps a value of the test; the response headers among them become this request's response
	 * headers.
	 */
	void setTestValue(String name, String value)
	{
		testValues.put(name, value);
		if (name.startsWith(RESPONSE_HEADER_PREFIX))
		{
			addResponseHeader(name.substring(RESPONSE_HEADER_PREFIX.length()), value);
		}
	}

	void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure)
	{
		cookies.put(name, value);
	}

	/**
	 * A part of the request (0) or response (1) body; the response parts are kept.
	 */
	void fireTransfer(int direction, int length, int lineFeed, byte[] data)
	{
		if (direction == 1)
		{
			response.write(data, 0, length);
		}
	}

	/**
	 * The request (0) or response (1) body is complete; the response text goes to the sender.
	 */
	void fireEndTransfer(int direction)
	{
		if (direction == 1 && sender != null)
		{
			sender.setContent(getResponseText());
		}
	}
}
