/*
 * The settings of a connection's HTTP requests: URL, request headers, cookies to send, content
 * type, keep-alive, authorization, timeout and storage stream, with the HttpConfig they start from
 * (charset, buffer size, raw mode and the offline test source). An HttpRequest reads them when it
 * is sent, so they may change between requests.
 */
package ElviRix;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpConnection
{
	private final HttpConfig config;

	/**
	 * The component this connection works for; the client itself does not read it.
	 */
	private final Object owner;

	private String url = "";

	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	private final Map<String, String> cookies = new LinkedHashMap<String, String>();

	private String contentType = "";

	private String authorization = "";

	private boolean keepAlive = false;

	private int timeout;

	private OutputStream storageStream = null;

	/**
	 * A null config gives the defaults of HttpConfig.
	 */
	public HttpConnection(HttpConfig config, Object owner)
	{
		this.config = config != null ? config : new HttpConfig();
		this.owner = owner;
		this.timeout = this.config.getTimeout();
	}

	public Object getOwner()
	{
		return owner;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getUrl()
	{
		return url;
	}

	/**
	 * Adds a request header, or replaces the value of one of that name.
	 */
	public void addHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public void addCookie(String name, String value)
	{
		cookies.put(name, value);
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setAuthorization(String authorization)
	{
		this.authorization = authorization;
	}

	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = keepAlive;
	}

	public boolean isKeepAlive()
	{
		return keepAlive;
	}

	/**
	 * Seconds to wait for a connection and for each read; 0 waits without limit.
	 */
	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public int getTimeout()
	{
		return timeout;
	}

	/**
	 * When set, a response body is written to this stream, which is closed afterwards, instead of
	 * being kept by the request.
	 */
	public void setStorageStream(OutputStream storageStream)
	{
		this.storageStream = storageStream;
	}

	public OutputStream getStorageStream()
	{
		return storageStream;
	}

	/**
	 * The headers a request sends besides those of the HTTP layer: the added ones, then
	 * Content-Type, Authorization and Cookie when they are set.
	 */
	public Hashtable<String, String> getRequestHeaders()
	{
		Hashtable<String, String> result = new Hashtable<String, String>(headers);
		if (!StringUtil.isEmpty(contentType))
		{
			result.put("Content-Type", contentType);
		}
		if (!StringUtil.isEmpty(authorization))
		{
			result.put("Authorization", authorization);
		}
		if (!cookies.isEmpty())
		{
			StringBuilder cookie = new StringBuilder();
			for (Map.Entry<String, String> entry : cookies.entrySet())
			{
				cookie.append(cookie.length() > 0 ? "; " : "").append(entry.getKey()).append("=").append(entry.getValue());
			}
			result.put("Cookie", cookie.toString());
		}
		return result;
	}

	/**
	 * The offline test file, or base64:// data, that answers every request instead of the
	 * network; empty when requests go to the network.
	 */
	public String getSource()
	{
		return config.getSource();
	}

	public String getCharset()
	{
		return config.getCharset();
	}

	public int getBufferSize()
	{
		return config.getBufferSize();
	}

	public boolean isRawMode()
	{
		return config.isRawMode();
	}
}
