/*
 * The directives of one offline test (HttpOfflineTest): the lines of the test file, the 1-based
 * inclusive line ranges of the request headers, request body, response headers and response body
 * (-1 when not given), and the checks and events the test asks for.
 */
package ElviRix;

public class OfflineTestSpec
{
	public String[] lines = new String[0];

	public int requestHeadersStart = -1;

	public int requestHeadersEnd = -1;

	public int requestLinesStart = -1;

	public int requestLinesEnd = -1;

	public int responseHeadersStart = -1;

	public int responseHeadersEnd = -1;

	public int responseLinesStart = -1;

	public int responseLinesEnd = -1;

	/** URL, XML, JSON, NDJSON (LDJSON, JSONLines, JSONL) or TEXT. */
	public String validateRequest = "";

	public String validateUrl = "";

	private String validateHttpMethod = "";

	public String statusCode = "";

	public String streamResponse = "";

	public String[] skipHeaders = new String[0];

	public String[] skipUrlParameters = new String[0];

	public String[] skipRequestElements = new String[0];

	public boolean caseSensitive = true;

	public boolean ignoreOrder = false;

	public boolean validateRequestHeaders = false;

	public boolean encodeRequest = false;

	public boolean encodeResponse = false;

	public boolean normalizeNewLines = false;

	public boolean fireDisconnect = false;

	public boolean fireTimeout = false;

	public boolean resetConnection = false;

	public boolean interrupted = false;

	public boolean incompleteResponse = false;

	public String getValidateHttpMethod()
	{
		return validateHttpMethod;
	}

	public void setValidateHttpMethod(String validateHttpMethod)
	{
		this.validateHttpMethod = validateHttpMethod;
	}

	/**
	 * True when ValidateRequestHeaders is given; a missing or wrong RequestHeaders range is then
	 * reported by the check itself.
	 */
	public boolean hasRequestHeaders()
	{
		return validateRequestHeaders;
	}

	public boolean hasRequestLines()
	{
		return requestLinesStart != -1 || requestLinesEnd != -1;
	}

	public boolean hasResponseHeaders()
	{
		return responseHeadersStart != -1 || responseHeadersEnd != -1;
	}

	public boolean hasResponseLines()
	{
		return responseLinesStart != -1 || responseLinesEnd != -1;
	}
}
