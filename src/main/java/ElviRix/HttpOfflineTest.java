package ElviRix;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  Class that handles offline mode testing
 **/
public class HttpOfflineTest
{   
	/**
	* Reference to the HttpConnection object associated with this HttpOfflineTest object
	*/
	private final HttpConnection context;
	
	
	/**
	* Reference to the source property from the HttpConnection object
	*/
	private final String source;
	
	
	/**
	* The current NextData count
	*/
	private static int nextDataCount = 0;
	
	
	/**
	* Keeps track of the working line #
	*/
	private int workingLine;
	
	
	/**
	* Keeps track of the source property in use with the previous request
	*/
	private static String previousSource = "";
	
	
	
	/**
	* be set to true if the interrupt() method is called during the test run
	*/
	private boolean interrupted;
	
	
	private String disconnectMessage = "Disconnect error";
	
	
	/**
	* Constructor
	**/
	public HttpOfflineTest(HttpConnection context)
	{
		this.context = context;
		source = context.getSource();
	}
	
	
	
	/**
	* Checks to see whether the Source property changed between two requests, and if so
	* it resets the current NextData count
	**/
	public void checkSourceChanged()
	{
		// previousSource is static, so this comparison spans every instance. The first test after
		// a change of Source starts again at the first directive line.
		if (!source.equals(previousSource))
		{
			HttpOfflineTest.resetNextDataCount();
		}
		HttpOfflineTest.previousSource = source;
	}
	
	
	
	/**
	* Resets the NextData count to 0
	**/
	public static void resetNextDataCount()
	{
		HttpOfflineTest.nextDataCount = 0;
	}
	
	
	/**
	* Interrupts the test run
	**/
	public void interrupt()
	{
		interrupted = true;
	}
	
	
	/**
	* Executes and test case from a file of prerecorded data
	**/
	public void runTest(HttpRequest recorder, String method, Object data) throws HttpTestException
	{
		// Cleared before each run. interrupt may set it during streaming, and the Interrupted
		// directive checks it at the end.
		interrupted = false;
		disconnectMessage = "Disconnect error";
		
		// charset used to convert the request and response text to bytes
		String encoding = context.getCharset();
		Object requestData = data;
		
		// Load the test data from the Source property, either a file name or base64:// encoded data
		String allData;
		if (StringUtil.startsWith(source, "base64://", true))
		{
			allData = StringUtil.base64DecodeString(source.substring(9));
		}
		else
		{
			allData = StringUtil.readFile(source, "utf-8");
		}
		String newLine = "\r\n";  // Windows newline
		// Raw mode always splits on CRLF. Otherwise the newline style is detected from the data.
		// With no line breaks at all, newLine stays empty and directive parsing is skipped below.
		if (!context.isRawMode() && !allData.contains("\r\n"))
			{
			if (allData.contains("\n"))
				{
				newLine = "\n";   // Unix newline
			}
			else
			{
				newLine = "";     // no line breaks
			}
		}
		OfflineTestSpec spec = new OfflineTestSpec();
		spec.lines = StringUtil.splitLines(allData, false, newLine, false);
		
		try
		{
			if (newLine.length() > 0)
			{
				// parse the directives of the current test
				parseDirectives(spec, loadLines(spec.lines));
			}
			
			String requestLine = "";
			String responseLine = "";
			FileInputStream is = null;
			
			// Validate the submitted URL when the test specifies one
			if (!StringUtil.isEmpty(spec.validateUrl))
			{
				validateUrl(spec);
			}
			
			String expectedMethod = spec.getValidateHttpMethod();
			if (!StringUtil.isEmpty(expectedMethod) && !expectedMethod.equalsIgnoreCase(method))
			{
				throw new ValidationException("The submitted method does not match the expected method. Submitted " + method + ". Expected " + expectedMethod + ".\r\nLines: " + spec.requestLinesStart + "-" + spec.responseLinesStart);
			}
			
			if (spec.hasRequestHeaders())
			{
				// This routine validates that the request header specified matches the request header returned in the Source data.
				// It will throw an exception if there is an issue.
				validateRequestHeaders(spec, recorder);
			}
			
			if (spec.hasRequestLines())
			{
				requestLine = buildRequestLines(spec);
			}
			
			// The order of the recorder events follows a real exchange: request headers, optional
			// failure, status line, response headers, then body. Header and status events only
			// fire when StatusCode is given.
			if (!StringUtil.isEmpty(spec.statusCode))
			{
				recorder.fireHeaders(0); // simulate http request headers sending
			}
			
			// The error fires before the throw, so listeners see it just as they would a real
			// disconnect or timeout.
			if (spec.fireDisconnect || spec.fireTimeout)
			{
				recorder.fireError(1, disconnectMessage);
				throw new ValidationException(disconnectMessage);
			}
			
			if (spec.resetConnection)
			{
				throw new ValidationException("Cannot conclude ssl handshake. Cause: Connection reset.");
			}
			
			if (!StringUtil.isEmpty(spec.statusCode)) 
			{
				recorder.fireStatus("1.1", StringUtil.toIntOrDefault(spec.statusCode, HttpURLConnection.HTTP_OK), ""); // simulate the http/1.1 status line, 200 by default
			}
			
			if (spec.hasResponseHeaders())
			{
				// This routine records the response headers specified in the Source data and sets the cookies of SET_COOKIE headers.
				// It will throw an exception if there is an issue.
				validateResponseHeaders(spec, recorder);
			}
			
			if (!StringUtil.isEmpty(spec.statusCode))
			{
				recorder.fireHeaders(1); // simulate http response headers receiving
			}
			
			if (spec.hasResponseLines())
			{
				responseLine = buildResponseLines(spec);
			}
			else
			{
				if (!StringUtil.isEmpty(spec.streamResponse))
				{
					try
					{
						is = new FileInputStream(spec.streamResponse);
					}
					catch (Exception ex)
					{
						throw new HttpTestException("HttpOfflineTestReader", "Could not access " + spec.streamResponse + ": " + StringUtil.getErrorMessage(ex), ex);
					}
				}
			}
			
			try
			{
				if (!StringUtil.isEmpty(requestLine))
				{
					// Validate the submitted post data against the expected request
					validatePostData(requestLine, requestData, spec);
					// Post data is validated before it is streamed. A mismatch throws, and no
					// request transfer events are raised.
					this.streamBytes(recorder, spec.encodeRequest ? StringUtil.base64DecodeBytes(requestLine) : StringUtil.getBytes(requestLine, encoding), null, 0, this.context.getBufferSize());
				}
				
				// Inline response lines take priority. The streamed file is only opened when no
				// ResponseLines range is set.
				if (is == null)
				{
					this.streamBytes(recorder, spec.encodeResponse ? StringUtil.base64DecodeBytes(responseLine) : StringUtil.getBytes(responseLine, encoding), this.context.getStorageStream(), 1, this.context.getBufferSize());
				}
				else
				{
					this.streamInput(recorder, is, this.context.getStorageStream(), 1, this.context.getBufferSize());
				}
			}
			catch (Exception ex)
			{
				// The response file is closed here when the request side failed before streaming it.
				if (is != null)
				{
					try { is.close(); } catch (Exception closeError) { }
				}
				throw new HttpTestException("HttpOfflineTestReader", StringUtil.getErrorMessage(ex), ex);
			}
			
			if (spec.incompleteResponse)
			{ 
				throw new IncompleteResponseException("Http response data is incomplete.");
			}
			
			if (spec.interrupted)
			{ 
				if (!interrupted)
				{
					throw new HttpTestException("HttpOfflineTestReader", "Expected the connection to be interrupted, but interrupt() was not called");
				}
				
				throw new ValidationException("Interrupted.");
			}
		}
		catch (IncompleteResponseException ex)
		{
			// do not reset the nextdata counter
			throw ex;
		}
		catch (HttpTestException ex)
		{
			// Any other failure clears the NextData sequence, so the next run starts again from
			// the first directive line.
			HttpOfflineTest.resetNextDataCount();
			
			throw ex;
		}
	}
	
	
	
	/**
	 * Finds the directive line for this call. With no NextData sequence in progress, this is line
	 * 0. Otherwise it jumps forward by each NextData=N offset until it has made nextDataCount
	 * jumps. Throws if a jump lands past the end of the file. Leaves workingLine at the chosen
	 * directive line, which parseDirectives uses as the base for relative line numbers.
	 */
	private String[] loadLines(String[] lines) throws HttpTestException
	{
		int currentNextDataCount = 0;
		workingLine = 0;
		
		String[] lineDirectives = null;
		
		search:
		while (true)
		{
			if (workingLine >= lines.length)
			{
				throw new ValidationException("The working line: " + workingLine + " is greater than file lines.");
			}
			
			// Process the current line
			lineDirectives = StringUtil.tokenize(lines[workingLine], "|");
			for (int i = 0; i < lineDirectives.length; i++)
			{
				lineDirectives[i] = StringUtil.replace(lineDirectives[i], "%7C", "|"); // This is for the url line that may have an "|"
				lineDirectives[i] = StringUtil.replace(lineDirectives[i], " =", "="); // This guards against unintentional spaces
			}
			
			// If the nextDataCount is 0 just proceed
			if (nextDataCount <= 0)
			{
				break;
			}
			// If the currentNextDataCount doesn't catch up to nextDataCount skip appropriate lines
			else if (currentNextDataCount != nextDataCount && lines[workingLine].toLowerCase().contains("nextdata="))
			{
				for (String directive: lineDirectives)
				{
					if (directive.toLowerCase().startsWith("nextdata="))
					{
						// The jump is relative to the current line. For example, with nextdata=5
						// on line 0, the next directive line checked is line 5.
						workingLine+=StringUtil.toInt(directive.substring("nextdata=".length()));
						currentNextDataCount++;
						continue search; // found the nextdata directive in the current line, so check the line it leads to
					}
				}
				break; // nextdata= only inside another directive: the sequence ends at this line
			}
			else
			{
				break;
			}
		}
		
		// If the currentNextDataCount doesn't equal nextDataCount, reset the nextDataCount (and thereby the trigger)
		if (currentNextDataCount != nextDataCount || !lines[workingLine].toLowerCase().contains("nextdata="))
		{
			HttpOfflineTest.resetNextDataCount();
		} 
		else
		{ 
			// set the trigger for the next time the test is called
			nextDataCount++;
		}
		
		return lineDirectives;
	}
	
	
	
	/**
	 * Fills the spec from one directive line. Directive names are matched case-insensitively.
	 * Directives that are not recognized are silently ignored. Range values are "start,end" and
	 * are relative to the directive line. For example, with workingLine 4 and RequestLines=1,3,
	 * the stored range becomes 6..8, which is a 1-based inclusive range over spec.lines. A value
	 * of -1 is left unchanged, and so is any value whose shifted result would not be positive.
	 */
	private void parseDirectives(OfflineTestSpec spec, String[] lineDirectives) throws HttpTestException
	{
		// loop through the directives and update the spec line numbers as we go
		for (String directive : lineDirectives)
		{
			directive = directive.trim();
			String directiveToLower = directive.toLowerCase();
			
			if (directiveToLower.startsWith("requestheaders="))
			{
				String requestHeaders = directive.substring("requestHeaders=".length()); 
				// A range without a comma, or with the comma first, is ignored and leaves the spec
				// defaults in place.
				if (requestHeaders.indexOf(",") > 0)
				{
					spec.requestHeadersStart = StringUtil.toInt(requestHeaders.substring(0, requestHeaders.indexOf(",")).trim());
					if (spec.requestHeadersStart != -1 && spec.requestHeadersStart + workingLine + 1 > 0)
					{
						spec.requestHeadersStart += workingLine + 1;
					}
					spec.requestHeadersEnd = StringUtil.toInt(requestHeaders.substring(requestHeaders.indexOf(",")+1).trim());
					if (spec.requestHeadersEnd != -1 && spec.requestHeadersEnd + workingLine + 1 > 0)
					{
						spec.requestHeadersEnd += workingLine + 1;
					}
				}
			}
			else if (directiveToLower.startsWith("requestlines="))
			{    
				String requestLines = directive.substring("requestLines=".length()); 
				if (requestLines.indexOf(",") > 0)
				{
					spec.requestLinesStart = StringUtil.toInt(requestLines.substring(0, requestLines.indexOf(",")).trim());
					if (spec.requestLinesStart != -1 && spec.requestLinesStart + workingLine + 1 > 0)
					{
						spec.requestLinesStart += workingLine + 1;
					}
					spec.requestLinesEnd = StringUtil.toInt(requestLines.substring(requestLines.indexOf(",")+1).trim());
					if (spec.requestLinesEnd != -1 && spec.requestLinesEnd + workingLine + 1 > 0)
					{
						spec.requestLinesEnd += workingLine + 1;
					}
				}
			} 
			else if (directiveToLower.startsWith("responselines="))
			{   
				String responseLines = directive.substring("responseLines=".length());
				if (responseLines.indexOf(",") > 0)
				{
					spec.responseLinesStart = StringUtil.toInt(responseLines.substring(0, responseLines.indexOf(",")).trim());
					if (spec.responseLinesStart != -1 && spec.responseLinesStart + workingLine + 1 > 0)
					{
						spec.responseLinesStart += workingLine + 1;
					}
					spec.responseLinesEnd = StringUtil.toInt(responseLines.substring(responseLines.indexOf(",")+1).trim());
					if (spec.responseLinesEnd != -1 && spec.responseLinesEnd + workingLine + 1 > 0)
					{
						spec.responseLinesEnd += workingLine + 1;
					}
				}
			}   
			else if (directiveToLower.startsWith("responseheaders="))
			{   
				String responseHeaders = directive.substring("responseHeaders=".length());
				if (responseHeaders.indexOf(",") > 0)
				{
					spec.responseHeadersStart = StringUtil.toInt(responseHeaders.substring(0, responseHeaders.indexOf(",")).trim());
					if (spec.responseHeadersStart != -1 && spec.responseHeadersStart + workingLine + 1 > 0)
					{
						spec.responseHeadersStart += workingLine + 1;
					}
					spec.responseHeadersEnd = StringUtil.toInt(responseHeaders.substring(responseHeaders.indexOf(",")+1).trim());
					if (spec.responseHeadersEnd != -1 && spec.responseHeadersEnd + workingLine + 1 > 0)
					{
						spec.responseHeadersEnd += workingLine + 1;
					}
				}
			}  
			else if (directiveToLower.startsWith("validaterequest="))
			{
				spec.validateRequest = directive.substring("validaterequest=".length()).trim();
			}   
			else if (directiveToLower.equals("caseinsensitive"))
			{
				spec.caseSensitive = false;
			}   
			else if (directiveToLower.equals("ignoreorder"))
			{
				spec.ignoreOrder = true;
			}
			else if (directiveToLower.equals("validaterequestheaders"))
			{
				spec.validateRequestHeaders = true;
			}   
			else if (directiveToLower.equals("encoderequest"))
			{
				spec.encodeRequest = true;
			}   
			else if (directiveToLower.equals("encoderesponse"))
			{
				spec.encodeResponse = true;
			}   
			else if (directiveToLower.startsWith("statuscode="))
			{
				spec.statusCode = directive.substring("statuscode=".length()).trim();
			}   
			else if (directiveToLower.startsWith("validateurl="))
			{
				spec.validateUrl = directive.substring("validateurl=".length()).trim();
			}   
			else if (directiveToLower.startsWith("validatehttpmethod="))
			{
				spec.setValidateHttpMethod(directive.substring("validatehttpmethod=".length()).trim());
			}   
			else if (directiveToLower.equals("firedisconnect"))
			{
				spec.fireDisconnect = true;
			}   
			else if (directiveToLower.equals("firetimeout"))
			{
				spec.fireTimeout = true;
				// This also changes the message used by the fireDisconnect path for this run, because
				// runTest reports both through disconnectMessage.
				disconnectMessage = "Timeout";
			} 
			else if (directiveToLower.equals("normalizenewlines"))
			{
				spec.normalizeNewLines = true;
			} 
			else if (directiveToLower.equals("resetconnection"))
			{
				spec.resetConnection = true;
			}   
			else if (directiveToLower.equals("interrupted"))
			{
				spec.interrupted = true;
			} 
			else if (directiveToLower.equals("incompleteresponse"))
			{
				spec.incompleteResponse = true;
			}  
			else if (directiveToLower.startsWith("skipheaders="))
			{
				// The list is taken from the lowercased directive, so skipped header names must be
				// compared in lowercase.
				spec.skipHeaders = StringUtil.tokenize(directiveToLower.substring(12), ",");
			}    
			else if (directiveToLower.startsWith("skipurlparameters="))
			{
				spec.skipUrlParameters = StringUtil.tokenize(directiveToLower.substring(18), "+");
			}    
			else if (directiveToLower.startsWith("skiprequestelements="))
			{
				spec.skipRequestElements = StringUtil.tokenize(directiveToLower.substring(20), "+");
			}    
			else if (directiveToLower.startsWith("streamresponse="))
			{
				// The path keeps its case and is resolved relative to the directory of the Source
				// file.
				spec.streamResponse = StringUtil.combinePath(StringUtil.getDirectory(source), directive.substring(15));
			}        
		}
	}
	
	
	
	private void validateUrl(OfflineTestSpec spec) throws HttpTestException
	{
		compareUrls(spec, spec.validateUrl, context.getUrl());
	}
	
	
	
	/**
	 * Compares the base URL and the query parameters. Parameters are compared as a multiset of
	 * decoded "name=value" strings, so their order does not matter. Empty parameters are dropped.
	 * Parameters starting with any skip pattern, case-insensitively, are also dropped. The spec
	 * may be null, in which case nothing is skipped and line numbers are left out of messages.
	 */
	public static void compareUrls(OfflineTestSpec spec, String expectedUrl, String submittedUrl) throws HttpTestException
	{
		Vector<String> requestedParameters = new Vector<String>();
		Vector<String> testParameters = new Vector<String>();
		String requestedBaseUrl = expectedUrl;
		String testBaseUrl = submittedUrl;
		
		// extract parameters from expected url
		if (expectedUrl.indexOf('?') > 0 && expectedUrl.length() > expectedUrl.indexOf('?'))
		{
			requestedParameters = StringUtil.toVector(StringUtil.tokenize((expectedUrl.substring(expectedUrl.indexOf('?')+1)), "&"));
			for (int i=0; i<requestedParameters.size(); i++)
			{
				if (StringUtil.isEmpty(requestedParameters.get(i)) || spec != null && matchesSkipPattern(spec.skipUrlParameters, requestedParameters.get(i)))
				{
					// Step back one so the element shifted into slot i is still checked.
					requestedParameters.remove(i);
					i--;
				}
				else
				{
					// decode parameter value
					requestedParameters.set(i, StringUtil.urlDecode(requestedParameters.get(i)));
				}
			}
			
			// extract base url
			requestedBaseUrl = expectedUrl.substring(0, expectedUrl.indexOf('?'));
		}
		
		// extract parameters from test url
		if (testBaseUrl.indexOf('?') > 0 && testBaseUrl.length() > testBaseUrl.indexOf('?'))
		{
			testParameters = StringUtil.toVector(StringUtil.tokenize((testBaseUrl.substring(testBaseUrl.indexOf('?')+1)), "&"));
			for (int i=0; i<testParameters.size(); i++)
			{
				if (StringUtil.isEmpty(testParameters.get(i)) || spec != null && matchesSkipPattern(spec.skipUrlParameters, testParameters.get(i)))
				{
					testParameters.remove(i);
					i--;
				}
				else
				{
					// decode parameter value
					testParameters.set(i, StringUtil.urlDecode(testParameters.get(i)));
				}
			}
			
			// extract base url
			testBaseUrl = testBaseUrl.substring(0, testBaseUrl.indexOf('?'));
		}
		
		// compare base urls
		if (!StringUtil.urlDecode(testBaseUrl).equals(StringUtil.urlDecode(requestedBaseUrl))) {
			throw new ValidationException("The submitted url does not match the expected url.\r\nSubmitted " + submittedUrl + ".\r\nExpected " + expectedUrl + (spec != null ? ".\r\nLines: " + spec.requestLinesStart + "-" + spec.responseLinesStart : ""));
		}
		
		// compare parameters
		if (testParameters.size() != requestedParameters.size())
		{
			throw new ValidationException("The number of submitted parameters does not match the expected parameters.\r\nSubmitted " + submittedUrl + (spec != null ? ".\r\nExpected " + expectedUrl + ".\r\nLines: " + spec.requestLinesStart + "-" + spec.responseLinesStart : ""));
		}
		StringBuilder paramsNotFound = new StringBuilder();
		for (String requestedParameter : requestedParameters)
		{
			if (!testParameters.contains(requestedParameter))
			{
				paramsNotFound.append(paramsNotFound.length() > 0 ? "&" : "").append(requestedParameter);
			}
		}
		if (paramsNotFound.length() > 0)
		{
			throw new ValidationException("The submitted parameters do not match the expected parameters.\r\nMissing parameters include " + paramsNotFound.toString() + (spec != null ? ".\r\nLines: " + spec.requestLinesStart + "-" + spec.responseLinesStart : ""));
		}
	}
	
	
	
	/**
	 * This is a prefix match, not a full-name match. For example, the pattern "ts" skips both
	 * "ts=1" and "tsx=2".
	 */
	private static boolean matchesSkipPattern(String[] skipPatterns, String pattern)
	{
		for (String skipPattern : skipPatterns)
		{
			if (StringUtil.startsWith(pattern, skipPattern, true))
			{
				return true;
			}
		}
		return false;
	}
	
	
	
	/**
	 * Every header line in the range is recorded as a test value. Host, User-Agent and
	 * Content-Length count as matched whatever their value. Other headers must equal the value
	 * actually sent. OAuth Authorization headers are compared after their volatile fields are
	 * normalized. The run fails if fewer headers matched than the range holds, minus the skipped
	 * ones.
	 */
	private void validateRequestHeaders(OfflineTestSpec spec, HttpRequest recorder) throws HttpTestException
	{
		// The header line range must lie within the file
		if (spec.requestHeadersEnd <= spec.requestHeadersStart - 1 || spec.requestHeadersStart - 1 <= -1 || spec.requestHeadersEnd > spec.lines.length)
		{
			throw new ValidationException("There is a problem with the test. Please make sure the RequestHeaders are set properly.");
		}
		
		Hashtable<String, String> requestHeaders = context.getRequestHeaders();
		int matchCount = 0; // number of headers that matched
		
		// Loop through an all the stored headers, checking to see if the header exists (and value if there is one).
		int headersLeft = spec.requestHeadersEnd - spec.requestHeadersStart;
		String[] headers = spec.lines;
		
		// line numbers are 1-based
		for (int i = spec.requestHeadersStart-1; i < spec.requestHeadersEnd; i++)
		{
			if (headersLeft == 0)
			{
				break;
			}
			
			String currentHeader = headers[i];
			
			// Continuation header, skip
			if (currentHeader.startsWith(":"))
			{
				continue;
			}
			
			if (currentHeader.indexOf(':') < 0)
			{
				// Lines without a colon are only allowed for the HTTP request line
				if (currentHeader.contains("HTTP"))
				{
					continue;
				}
				else
				{
					throw new ValidationException("The request header (" + currentHeader + ") is not valid.");
				}
			}
			String headerName = currentHeader.substring(0, currentHeader.indexOf(":"));
			String headerValue = currentHeader.substring(currentHeader.indexOf(":")+1).trim();
			// The value is recorded before the skip check, so skipped headers can still be read
			// back by the test.
			recorder.setTestValue("HttpOfflineTestRequestHeaders:" + headerName.toLowerCase(), headerValue);
			
			if (StringUtil.contains(spec.skipHeaders, headerName.toLowerCase()))
			{
				headersLeft--; 
				continue;  // specified to skip this header
			}
			
			// This section handles the headers that don't have a set value returned.
			if (StringUtil.equalsIgnoreCase(headerName, "Host"))
			{
				matchCount++;
			}
			else if (StringUtil.equalsIgnoreCase(headerName, "User-Agent")) 
			{
				matchCount++;
			}
			else if (StringUtil.equalsIgnoreCase(headerName, "Content-Length")) 
			{
				matchCount++;
			}
			else if (StringUtil.equalsIgnoreCase(headerName, "Accept-Encoding") && StringUtil.equalsIgnoreCase(headerValue, "gzip, deflate")) 
			{
				matchCount++;
			}
			else if (requestHeaders.containsKey(headerName)) //This handles all the headers that do have a set value returned.
			{
				String requestValue = requestHeaders.get(headerName);
				
				// OAuth headers have time stamp and nonce and signature in it so we need to do a special validation for them
				if (headerName.equals("Authorization") && headerValue.contains("OAuth"))
				{
					// Timestamp, nonce and signature change on every request. Replacing them lets
					// the remaining OAuth parameters be compared exactly.
					headerValue = normalizeOAuth(headerValue);
					requestValue = normalizeOAuth(requestValue);
				}
				else if (StringUtil.equalsIgnoreCase(requestHeaders.get("Authorization"), headerValue)) {
					matchCount++;
					continue;
				}
				
				if (requestValue.equals(headerValue))
				{
					matchCount++;
				}
				else
				{
					throw new ValidationException("The request header (" + headerName + ") value does not match: \r\n" +
							"Expected: " + headerValue + "\r\n" +
							"Actual: " + requestValue);
				}
			}
		}
		
		if (matchCount < headersLeft)
		{
			throw new ValidationException("There is a problem with the test. Please make sure all the RequestHeaders are set properly.");
		}
	}
	
	
	
	/**
	 * Joins lines Start..End (1-based, inclusive). Outside raw mode, each line gets CRLF,
	 * including the last one.
	 */
	private String buildRequestLines(OfflineTestSpec spec) throws HttpTestException
	{
		StringBuilder requestData = new StringBuilder();
		
		if (spec.requestLinesEnd <= spec.requestLinesStart-1 || spec.requestLinesStart-1 <= -1 || spec.requestLinesEnd > spec.lines.length) {
			throw new ValidationException("There is a problem with the test. Please make sure the RequestLines are set properly.");
		}
		
		// Loop through all the stored data and add it to the requestData variable.
		// -1 because line numbers are 1-based.
		for (int i = spec.requestLinesStart-1; i < spec.requestLinesEnd; i++)
		{
			requestData.append(spec.lines[i]);
			if (!context.isRawMode())
			{
				requestData.append("\r\n");
			}
		}
		
		return requestData.toString();
	}
	
	
	
	/**
	 * Each line is split at the first ": ". Set-Cookie lines are parsed as name=value up to the
	 * first '='. Any line that cannot be split is reported as a malformed range.
	 */
	private void validateResponseHeaders(OfflineTestSpec spec, HttpRequest recorder) throws HttpTestException
	{
		String delimiter = ": ";
		
		// The header line range must lie within the file
		if (spec.responseHeadersEnd <= spec.responseHeadersStart - 1 || spec.responseHeadersStart - 1 <= -1 || spec.responseHeadersEnd > spec.lines.length) {
			throw new ValidationException("There is a problem with the test. Please make sure the ResponseHeaders are set properly.");
		}   
		
		for (int i = spec.responseHeadersStart-1; i < spec.responseHeadersEnd; i++)
		{
			String currentHeader = spec.lines[i];
			
			// Continuation header, skip
			if (currentHeader.startsWith(":"))
			{
				// After a continuation line, later lines are split on a bare ':'. This setting is
				// kept for the rest of the loop.
				delimiter = ":";
				continue;
			}
			
			int headerLength = 0;
			
			try
			{
				headerLength = currentHeader.indexOf(delimiter);
				String headerName = currentHeader.substring(0, headerLength);
				String headerValue = currentHeader.substring(headerLength+delimiter.length());
				
				if (StringUtil.equalsIgnoreCase(headerName, "Set-Cookie"))
				{
					// Parse the name and value for setting the cookie
					int index = headerValue.indexOf("=");
					String cookieName = headerValue.substring(0, index);
					String cookieValue = headerValue.substring(index+1);
					
					recorder.fireSetCookie(cookieName, cookieValue, null, null, null, false);
				}
				
				recorder.setTestValue("HttpOfflineTestResponseHeaders:" + headerName.toLowerCase(), headerValue);
			}
			catch (Exception ex)
			{
				throw new ValidationException("There is a problem with the test. Please make sure the ResponseHeaders are specified properly.");
			}
		}
		
	}
	
	
	
	private String buildResponseLines(OfflineTestSpec spec) throws HttpTestException
	{
		StringBuilder responseData = new StringBuilder();
		
		if (spec.responseLinesEnd <= spec.responseLinesStart-1 || spec.responseLinesStart-1 <= -1 || spec.responseLinesEnd > spec.lines.length)
		{
			throw new ValidationException("There is a problem with the test. Please make sure the ResponseLines are set properly.");
		}
		
		// Loop through all the stored data and add it to the responseData variable.
		// -1 because line numbers are 1-based.
		for (int i = spec.responseLinesStart-1; i < spec.responseLinesEnd; i++)
		{
			responseData.append(spec.lines[i]);
			if (!context.isRawMode())
			{
				responseData.append("\r\n");
			}
		}
		
		return responseData.toString();
	}
	
	
	
	/**
	 * Compares the post data the component sent with the expected lines, according to
	 * ValidateRequest. Null submitted data always fails. A byte[] is converted to a string for the
	 * structured modes. The text mode uses the raw bytes directly, or their base64 form when
	 * EncodeRequest is set.
	 */
	private void validatePostData(String requestData, Object actualRequestData, OfflineTestSpec spec) throws HttpTestException
	{ 
		if (actualRequestData == null)
		{
			throw new ValidationException("Component failed to submit postdata when postdata was expected.");
		}
		byte[] bytesRequestData = (actualRequestData instanceof byte[]) ? (byte[])actualRequestData : null; 
		String strRequestData = (actualRequestData instanceof String) ? (String)actualRequestData : StringUtil.bytesToString(bytesRequestData);
		
		
		// Validate post body xml or text
		String validateRequestValue = spec.validateRequest.toLowerCase();
		if (validateRequestValue.equals("url"))
		{
			// The "URL?" prefix makes both sides valid query strings, so compareUrls can reuse its
			// parameter comparison for form bodies.
			compareUrls(spec, "URL?" + (spec.encodeRequest ? StringUtil.base64DecodeString(requestData).trim() : requestData.trim()), "URL?" + strRequestData.trim());
		}
		else if (validateRequestValue.equals("xml"))
		{
			XmlDocument testDocument = new XmlDocument();  // This is the datastring that is pulled from the specified file
			XmlDocument requestDocument = new XmlDocument();  // This is the datastring that came from the request
			
			testDocument.config("ResolveXPathOnSet=false");
			requestDocument.config("ResolveXPathOnSet=false");
			
			// Load XML into XmlDocuments
			requestDocument.loadXml(strRequestData);
			testDocument.loadXml(requestData);
			
			// Set XML paths to top-most element
			requestDocument.setXPath("/[1]");
			testDocument.setXPath("/[1]");
			
			try
			{
				compareXml(requestDocument, testDocument, spec.caseSensitive, spec.ignoreOrder, spec.skipRequestElements);
			}
			catch (HttpTestException ex)
			{
				throw new HttpTestException("", ex.getMessage() + " Lines: " + spec.requestLinesStart + "-" + spec.responseLinesStart + ".");
			}
		}
		else if (validateRequestValue.equals("json"))
		{
			JsonNode testJson = new JsonNode(); // used to store the print contents of the validation file for later comparison
			JsonNode requestJson = new JsonNode();
			
			requestJson.loadJson(strRequestData);
			testJson.loadJson(requestData);
			
			requestJson.setXPath("/");
			testJson.setXPath("/");
			
			try
			{
				compareJson(requestJson, testJson, spec.caseSensitive, spec.ignoreOrder, spec.skipRequestElements);
			}
			catch (HttpTestException ex)
			{
				throw new HttpTestException("", ex.getMessage() + " Lines: " + spec.requestLinesStart + "-" + spec.responseLinesStart + ".");
			}
		}
		else if (validateRequestValue.equals("ndjson") || validateRequestValue.equals("ldjson") || validateRequestValue.equals("jsonlines") || validateRequestValue.equals("jsonl"))
		{
			// Each line is compared as a separate JSON document. The line counts must be equal,
			// and the index is added to any error.
			String[] requestArray = StringUtil.split(strRequestData, true, "\n");
			String[] validateRequestArray = StringUtil.split(requestData, true, "\n");
			
			if (requestArray.length != validateRequestArray.length)
			{
				throw new ValidationException("Unable to validate " + spec.validateRequest + " request.  The number of submitted lines does not match the number of lines in the file.");
			}
			
			for (int i = 0; i < requestArray.length; i++)
			{
				JsonNode requestJson = new JsonNode();
				JsonNode testJson = new JsonNode();
				
				requestJson.loadJson(requestArray[i]);
				testJson.loadJson(validateRequestArray[i]);
				
				requestJson.setXPath("/");
				testJson.setXPath("/");
				
				try
				{
					compareJson(requestJson, testJson, spec.caseSensitive, spec.ignoreOrder, spec.skipRequestElements);
				}
				catch (HttpTestException ex)
				{
					throw new HttpTestException("", ex.getMessage() + " Lines: " + spec.requestLinesStart + "-" + spec.responseLinesStart + "; Index: " + i + ".");
				}
			}
		}
		else if (validateRequestValue.equals("text"))
		{
			String toCheck = null;
			
			if (spec.encodeRequest)
			{
				if (bytesRequestData != null)
				{
					toCheck = StringUtil.base64EncodeBytes(bytesRequestData);
				}
				else
				{
					toCheck = StringUtil.base64EncodeString(strRequestData.trim());
				}
			}
			else
			{
				toCheck = StringUtil.decodeBytes(bytesRequestData, context.getCharset());
				
				// fall back to the string form when no bytes were submitted
				if (StringUtil.isEmpty(toCheck))
				{
					toCheck = strRequestData.trim();
				}
			}
			
			String testData = requestData;
			
			if(!context.isRawMode())
			{
				testData = testData.trim();
			}
			
			// ignore crlf vs lf issues on text posts
			if (spec.normalizeNewLines) 
			{
				testData = testData.replace("\r\n", "\n");
				toCheck = toCheck.replace("\r\n", "\n");
				
				// trim the submitted data in case of sloppy spaces or a trailing crlf/lf
				toCheck = toCheck.trim();
			}
			
			// The expected text is trimmed outside raw mode. The submitted text is trimmed only
			// when NormalizeNewLines is set or it came from the string form.
			boolean validated = (spec.caseSensitive && testData.equals(toCheck) || !spec.caseSensitive && StringUtil.equalsIgnoreCase(testData, toCheck));
			
			if (!validated)
			{
				throw new ValidationException("The submitted request text does not match the expected request text.\r\nSubmitted: " + toCheck + ".\r\nExpected: " + requestData.trim());
			}
		}
		else
		{
			throw new ValidationException("Unable to validate a request of type " + spec.validateRequest + ". Only XML, JSON, NDJSON, URL and TEXT are currently supported.");
		}
	}
	
	
	
	/**
	 * a is the submitted document and b is the expected one. The comparison walks both trees
	 * recursively through their XPath cursors and restores each cursor after every child. An
	 * expected text of "*" matches any value. Skip patterns exempt element values, but not names,
	 * children or attributes.
	 */
	private void compareXml(XmlDocument a, XmlDocument b, boolean caseSensitive, boolean ignoreOrder, String[] skipElements) throws HttpTestException
	{
		if ((caseSensitive || !b.getElementName().toLowerCase().equals(a.getElementName().toLowerCase())) && 
			(!caseSensitive || !b.getElementName().equals(a.getElementName())))
		{
			
			throw new ValidationException("Element names do not match. Expected " + b.getElementName() + " but found " + a.getElementName());
		}
		
		if ((caseSensitive || !b.getPrefix().toLowerCase().equals(a.getPrefix().toLowerCase())) && 
			(!caseSensitive || !b.getPrefix().equals(a.getPrefix())))
		{
			throw new ValidationException("Prefixes do not match. For element " + b.getElementName() + " expected prefix " + b.getPrefix() + " but found " + a.getPrefix());
		}
		
		if (b.getChildCount() != a.getChildCount())
		{
			throw new ValidationException("Children count does not match for element " + b.getElementName()+".");
		}
		
		if (b.getAttributeCount() != a.getAttributeCount())
		{
			throw new ValidationException("Attribute count does not match for element " + b.getElementName()+".");
		}
		
		int i,j;
		String myAttr = null, myAttrPrefix = null, myAttrValue = null;
		String yourAttr = null, yourAttrPrefix = null, yourAttrValue = null;
		// check attribute values
		for (i = 0; i < b.getAttributeCount(); i++)
		{
			myAttr = b.getAttributeName(i);
			myAttrPrefix = b.getAttributePrefix(i);
			myAttrValue = b.getAttributeValue(i);
			yourAttr = null;
			yourAttrPrefix = null;
			yourAttrValue = null;
			for (j = 0; j < a.getAttributeCount(); j++)
			{
				if (StringUtil.equalsIgnoreCase(myAttr, a.getAttributeName(j)) &&
					StringUtil.equalsIgnoreCase(myAttrPrefix, a.getAttributePrefix(j)))
				{
					yourAttr = a.getAttributeName(j);
					yourAttrPrefix = a.getAttributePrefix(j);
					yourAttrValue = a.getAttributeValue(j);
					break;
				}
			}
			
			if (yourAttr == null)
			{
				throw new ValidationException("Provider missing attribute [" + myAttr + "] for element [" + b.getElementName()+"]");
			}
			
			if (caseSensitive && !myAttr.equals(yourAttr))
			{
				throw new ValidationException("Attributes do not match for element " + b.getElementName() + ". Expected attribute named " + b.getAttributeName(i) + " but instead found " + a.getAttributeName(j)+".");
			}
			
			if (caseSensitive && !myAttrPrefix.equals(yourAttrPrefix) ||
				!caseSensitive && !StringUtil.equalsIgnoreCase(myAttrPrefix, yourAttrPrefix))
			{
				throw new ValidationException("Attribute prefixes do not match for element " + b.getElementName() + " attribute " + b.getAttributeName(i) + ". Expected prefix " + b.getAttributePrefix(i) + " but instead found " + a.getAttributePrefix(j)+".");
			}
			
			if (!myAttrValue.equals(yourAttrValue))
			{
				throw new ValidationException("Attribute values do not match for element " + b.getElementName() + " attribute " + b.getAttributeName(i) + ". Expected value " + b.getAttributeValue(i) + " but instead found " + a.getAttributeValue(j)+".");
			}
		}
		
		// check element value
		if (!matchesSkipPattern(skipElements, b.getElementName()) && !b.getText().equals("*") && !b.getText().equals(a.getText()))
		{
			throw new ValidationException("Element values do not match. Expected element " + b.getElementName()+" to have value " + b.getText()+", but instead found " + a.getText()+".");
		}
		
		String xpathA, xpathB;
		
		for (i = 0; i < b.getChildCount(); i++) 
		{
			xpathB = b.getXPath();
			xpathA = a.getXPath();
			// set child nodes for comparison
			b.setXPath(xpathB + "/[" + (i+1) + "]");
			// The child count is read before the cursor moves, because the ignoreOrder search
			// needs to know how many siblings to scan.
			int aElements = a.getChildCount();
			a.setXPath(xpathA + "/[" + (i+1) + "]");
			
			// With ignoreOrder, the first sibling whose name matches is used. Repeated names can
			// therefore all pair with the same submitted element.
			if (ignoreOrder && !StringUtil.equalsIgnoreCase(a.getElementName(), b.getElementName()))
			{
				boolean found = false;
				for (j = 0; j < aElements; j++)
				{
					a.setXPath(xpathA + "/[" + (j+1) + "]");
					if (StringUtil.equalsIgnoreCase(a.getElementName(), b.getElementName()))
					{
						found = true;
						break;
					}
				}
				if (!found)
				{
					throw new ValidationException("Element name not found in submitted xml. Expected " + b.getElementName() + " but could not find it.");
				}
			}
			
			compareXml(a,b, caseSensitive, ignoreOrder, skipElements);
			
			// reset paths
			b.setXPath(xpathB);
			a.setXPath(xpathA);
		}
		
	}
	
	
	
	/**
	 * a is the submitted document and b is the expected one. Values are compared exactly, unless
	 * the element name matches a skip pattern. With ignoreOrder, a child whose name or value
	 * differs is searched for among its siblings by name.
	 */
	private void compareJson(JsonNode a, JsonNode b, boolean caseSensitive, boolean ignoreOrder, String[] skipElements) throws HttpTestException
	{
		if ((caseSensitive || !b.getElementName().toLowerCase().equals(a.getElementName().toLowerCase())) && 
			(!caseSensitive || !b.getElementName().equals(a.getElementName())))
		{
			throw new ValidationException("Element names do not match. Expected " + b.getElementName() + " but found " + a.getElementName());
		}
		
		if (b.getChildCount() != a.getChildCount())
		{
			throw new ValidationException("Children count does not match for element " + b.getElementName()+".");
		}
		
		// check element value
		if (!matchesSkipPattern(skipElements, b.getElementName()) && !b.getValue().equals(a.getValue()))
		{
			throw new ValidationException("Element values do not match. Expected element " + b.getElementName()+" to have value " + b.getValue()+", but instead found " + a.getValue()+".");
		}
		
		String xpathA;
		
		for (int i = 0; i < b.getChildCount(); i++) 
		{
			xpathA = b.getXPath();
			// set child nodes for comparison
			b.setXPath(xpathA + "/[" + (i+1) + "]");
			// The child path is built from b's path, which assumes both cursors sit at the same
			// path.
			a.setXPath(xpathA + "/[" + (i+1) + "]");
			
			int aElements;
			if (ignoreOrder)
			{
				if (!a.getElementName().equalsIgnoreCase(b.getElementName()) || 
					a.getElementName().equals("") && b.getElementName().equals("") && !StringUtil.equalsIgnoreCase(a.getValue(), b.getValue()))
				{
					a.setXPath(xpathA);
					aElements = a.getChildCount();
					for (int k = 0; k < aElements; k++)
					{
						a.setXPath(xpathA + "/[" + (k+1) + "]");
						if (a.getElementName().equalsIgnoreCase(b.getElementName()))
						{
							if (!matchesSkipPattern(skipElements, b.getElementName()) && !StringUtil.equalsIgnoreCase(a.getValue(), b.getValue()))
							{
								throw new ValidationException("Element values do not match. Expected element " + b.getElementName()+" to have value " + b.getValue()+", but instead found " + a.getValue()+".");
							}
							break;
						} 
						else
						{
							a.setXPath(xpathA);
						}
					}
				}
			}
			
			compareJson(a, b, caseSensitive, ignoreOrder, skipElements);
			
			// reset paths
			b.setXPath(xpathA);
			a.setXPath(xpathA);
		}
		
	}
	
	
	
	private String normalizeOAuth(String actualString)
	{
		actualString = StringUtil.replaceRegex(actualString, "oauth_timestamp=\"\\d*?\"", "oauth_timestamp=\"TIMESTAMP\"");
		actualString = StringUtil.replaceRegex(actualString, "oauth_nonce=\".*?\"", "oauth_nonce=\"NONCE\"");
		actualString = StringUtil.replaceRegex(actualString, "oauth_signature=\".*?\"", "oauth_signature=\"CONSTANT_SIGNATURE\"");
		return actualString;
	}
	
	
	
	private void streamBytes(HttpRequest recorder, byte[] input, OutputStream storageStream, int kind, int bufferSize) throws Exception 
	{
		if (input == null) 
		{
			streamInput(recorder, null, storageStream, kind, bufferSize);
		} 
		else
		{
			streamInput(recorder, new ByteArrayInputStream(input), storageStream, kind, bufferSize);
		}
	}
	
	
	
	/**
	 * Pushes the data to storageStream if one is given. Otherwise it raises one fireTransfer per
	 * buffer read, using trimmed copies of the buffer. A bufferSize below 1 falls back to 100 KB.
	 * fireEndTransfer fires even when input is null. Both streams are closed afterwards, even on
	 * failure.
	 */
	private void streamInput(HttpRequest recorder, InputStream input, OutputStream storageStream, int kind, int bufferSize) throws Exception 
	{
		// just simulate streaming by pushing a bit of data at a time to the recorder.
		//
		// Warning: both provided streams are closed when done, the caller should not use them anymore!
		final int LINEFEED = 10; 
		
		try 
		{
			
			// read all incoming data
			if (input != null)
			{
				if (bufferSize < 1) bufferSize = 100 * 1024;
				byte[] buf = new byte[bufferSize];
				int len;
				while ((len = input.read(buf)) != -1) 
				{
					if (storageStream != null) 
					{
						storageStream.write(buf, 0, len);
					}
					else
					{				
						byte[] packet = buf;
						if (len < buf.length)
						{
							packet = new byte[len];
							System.arraycopy(buf, 0, packet, 0, len);
						}
						
						recorder.fireTransfer(
							kind,
							len,
							LINEFEED,
							packet
							);
					}
				}
			}
			
			recorder.fireEndTransfer(kind);
		}
		finally 
		{
			if (input != null) input.close();
			if (storageStream != null) storageStream.close();
		}
	}
	
}
