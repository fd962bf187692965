/*
 * Encodes a string for use in a URL and passes status callbacks on to a listener; every other
 * listener callback does nothing.
 */
package ElviRix;

public class ExcelUrlEncoder extends ComponentBase implements ComponentListener
{
	private StatusListener listener;

	public ExcelUrlEncoder(StatusListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Runs the string's bytes through Encoder, then rewrites the result: * becomes %2a, %20
	 * becomes a space, and a final . becomes %2E, so a%20b*. turns into a b%2a%2E.
	 */
	public static String encodeForUrl(String paramName)
			throws VerifyException
	{
		Encoder encoder = new Encoder(null, new Object());
		encoder.setInput(StringUtil.toBytes(paramName));

		encoder.setMode(3);

		encoder.setFormat(2);

		String paramValue = StringUtil.bytesToString(encoder.encode());

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < paramValue.length(); i++)
		{
			char ch = paramValue.charAt(i);

			if (ch == '*')
			{
				sb.append("%2a");
			}
			else
			{
				// The % must start before the last three characters, so a %20 that ends the string
				// stays encoded.
				if ((i < paramValue.length() - 3) && (ch == '%') && (paramValue.charAt(i + 1) == '2') && (paramValue.charAt(i + 2) == '0'))
				{
					sb.append(' ');
					i += 2;
				}
				else
				{
					if ((i == paramValue.length() - 1) && (ch == '.'))
						sb.append("%2E");
					else
						sb.append(ch);
				}
			}
		}
		return sb.toString();
	}

	@Override
	public void onLog(String message)
	{
	}

	@Override
	public void onMessage(String message)
	{
	}

	@Override
	public void onConversion(String type, String from, String to, boolean dateTime)
	{
	}

	@Override
	public void onFile(String file)
	{
	}

	@Override
	public void onStatus(int statusCode, String statusMessage)
	{
		// Forwards the status only when a listener is set.
		if (this.listener != null)
			this.listener.onStatus(statusCode, statusMessage);
	}

	@Override
	public void onStateChange(String state, String[] stateArgs)
	{
	}

	@Override
	public void onParams(String params)
	{
	}

	@Override
	public void onName(String name)
	{
	}

	@Override
	public void onParameter(String paramName)
	{
	}

	@Override
	public void onQuery(String queryString, String method)
	{
	}

	@Override
	public void onRequest(String url, String msg, String additionalInformation, boolean write)
	{
	}

	@Override
	public void onAccess(String details, String acl)
	{
	}
}
