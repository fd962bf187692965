/*
 * The HTTP settings a connection takes from its operation's properties: the offline test source
 * (HTTPTestFile), the timeout in seconds (Timeout, 0 for none), and the charset, buffer size and
 * raw mode of the exchange.
 */
package ElviRix;

import java.util.function.Function;

public class HttpConfig
{
	private String source = "";

	private String charset = "UTF-8";

	private int bufferSize = 0;

	private int timeout = 60;

	private boolean rawMode = false;

	/**
	 * Reads the settings through a property lookup, which gives null for a property that is not
	 * set.
	 */
	public static HttpConfig from(Function<String, String> props)
	{
		HttpConfig config = new HttpConfig();
		config.source = StringUtil.nullToDefault(props.apply("HTTPTestFile"), "");
		config.timeout = StringUtil.toIntOrDefault(props.apply("Timeout"), config.timeout);
		return config;
	}

	/**
	 * The settings of an operation's properties.
	 */
	public static HttpConfig fromContext(ConnectionContext context)
	{
		return from(context::getProperty);
	}

	public String getSource()
	{
		return source;
	}

	public String getCharset()
	{
		return charset;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public boolean isRawMode()
	{
		return rawMode;
	}
}
