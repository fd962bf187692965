package ElviRix;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class HttpClientTest
{
	/** A base64:// test source: the directive line, then the numbered lines. */
	private static String spec(String... lines)
	{
		// Lines are joined with CRLF, the last one included, and UTF-8 encoded before base64.
		return "base64://" + Base64.getEncoder().encodeToString((String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.UTF_8));
	}

	private static String file(String name) throws Exception
	{
		// Resolves a classpath resource under /http to a file system path.
		return Paths.get(HttpClientTest.class.getResource("/http/" + name).toURI()).toString();
	}

	private static HttpConnection connection(String source)
	{
		// Map::get serves as the property lookup, so only HTTPTestFile is set and every other key
		// reads null.
		HttpConnection connection = new HttpConnection(HttpConfig.from(Map.of("HTTPTestFile", source)::get), null);
		// A default URL; the tests that check URLs replace it.
		connection.setUrl("http://localhost/x");
		return connection;
	}

	/**
	 * Sets the body before sending with the given method; the tests pass null with GET.
	 */
	private static HttpRequest replay(String source, String method, String body) throws HttpTestException
	{
		HttpRequest request = new HttpRequest(connection(source));
		request.setBody(body);
		request.send(method);
		return request;
	}

	private static String fails(Class<? extends Throwable> type, Executable run)
	{
		return assertThrows(type, run).getMessage();
	}

	@Test
	void replaysRecordedResponseAndChecksUrlAndMethod() throws Exception
	{
		HttpConnection connection = connection(file("replay.txt"));
		connection.setUrl("http://localhost/x?a=1&ts=123&b=2");
		HttpRequest request = new HttpRequest(connection);
		HttpSender sender = new HttpSender();
		request.setSender(sender);
		request.send();
		// The replayed body keeps its CRLF line endings.
		assertEquals("hello\r\nworld\r\n", sender.getContent());
		assertEquals(201, request.getStatusCode());
		assertEquals("text/plain", request.getResponseHeaders().get("content-type"));
		// Cookies from the recorded response come back as a name-to-value map.
		assertEquals(Map.of("SPOIDCRL", "abc"), request.getCookies());

		// Each change below breaks one check in turn: the path, the parameter count, a parameter's
		// value, and finally the method, with the parameters reordered.
		connection.setUrl("http://localhost/y?a=1&b=2");
		assertTrue(fails(ValidationException.class, request::send).startsWith("The submitted url does not match the expected url."));
		connection.setUrl("http://localhost/x?a=1");
		assertTrue(fails(ValidationException.class, request::send).startsWith("The number of submitted parameters does not match"));
		connection.setUrl("http://localhost/x?a=1&b=3");
		assertTrue(fails(ValidationException.class, request::send).contains("Missing parameters include b=2"));
		connection.setUrl("http://localhost/x?b=2&a=1");
		// post sends POST while the recording expects GET, so the method check reports it.
		assertTrue(fails(ValidationException.class, request::post).startsWith("The submitted method does not match the expected method. Submitted POST. Expected GET."));
	}

	@Test
	void validatesRequestHeaders() throws Exception
	{
		// RequestHeaders=1,5 selects the recorded request line and its four headers; X-Trace is
		// left out of the comparison but still stored as a test value.
		String source = spec("ValidateRequestHeaders|RequestHeaders=1,5|SkipHeaders=X-Trace", "POST /x HTTP/1.1", "Host: h", "Content-Type: text/xml", "X-Trace: 42", "Authorization: Bearer t");
		HttpConnection connection = connection(source);
		connection.setContentType("text/xml");
		connection.setAuthorization("Bearer t");
		HttpRequest request = new HttpRequest(connection);
		request.send();
		// The skipped header is kept under HttpOfflineTestRequestHeaders: with its name in
		// lowercase.
		assertEquals("42", request.getTestValue("HttpOfflineTestRequestHeaders:x-trace"));

		connection.setContentType("text/plain");
		assertEquals("The request header (Content-Type) value does not match: \r\nExpected: text/xml\r\nActual: text/plain", fails(ValidationException.class, request::send));
		// An empty content type drops a header the recording lists, which fails with a hint about
		// RequestHeaders.
		connection.setContentType("");
		assertTrue(fails(ValidationException.class, request::send).contains("make sure all the RequestHeaders are set properly"));
		// A start before the first line is a bad range, not an index error.
		HttpRequest badRange = new HttpRequest(connection(spec("ValidateRequestHeaders|RequestHeaders=-1,2", "GET /x HTTP/1.1", "Host: h")));
		assertTrue(fails(ValidationException.class, badRange::send).contains("make sure the RequestHeaders are set properly"));
	}

	@Test
	void validatesXmlJsonAndNdjsonBodies() throws Exception
	{
		// CaseInsensitive lets names and prefixes differ in case, IgnoreOrder lets sibling
		// elements swap, and SkipRequestElements=c ignores c's value.
		String xml = spec("ValidateRequest=XML|RequestLines=1,1|CaseInsensitive|IgnoreOrder|SkipRequestElements=c", "<A:root xmlns:A=\"urn:x\"><c>0</c><b ID=\"1\">x</b></A:root>");
		// This passes although the names differ in case, the children are swapped and c holds a
		// different value.
		replay(xml, "POST", "<a:Root xmlns:a=\"urn:x\"><B id=\"1\">x</B><C>t-1</C></a:Root>");
		assertTrue(fails(HttpTestException.class, () -> replay(xml, "POST", "<a:Root xmlns:a=\"urn:x\"><B id=\"1\">y</B><C/></a:Root>")).contains("Expected element b to have value x, but instead found y"));
		// Without CaseInsensitive, root and Root differ and the comparison fails on the element
		// name.
		String strictXml = spec("ValidateRequest=XML|RequestLines=1,1", "<root/>");
		assertTrue(fails(HttpTestException.class, () -> replay(strictXml, "POST", "<Root/>")).startsWith("Element names do not match. Expected root but found Root"));

		// IgnoreOrder accepts keys in another order, and ts is skipped, so 0 and 99 both pass.
		String json = spec("ValidateRequest=JSON|RequestLines=1,1|IgnoreOrder|SkipRequestElements=ts", "{\"b\":2,\"a\":\"x\",\"ts\":0}");
		replay(json, "POST", "{\"a\":\"x\",\"b\":2,\"ts\":99}");
		assertTrue(fails(HttpTestException.class, () -> replay(json, "POST", "{\"a\":\"y\",\"b\":2,\"ts\":0}")).contains("Expected element a to have value x, but instead found y"));

		// Each body line is compared with one expected line; a trailing newline after the last
		// line is accepted.
		String ndjson = spec("ValidateRequest=NDJSON|RequestLines=1,2", "{\"n\":1}", "{\"n\":2}");
		replay(ndjson, "POST", "{\"n\":1}\n{\"n\":2}\n");
		// A mismatch reports the zero-based index of the failing line, so the second line is index
		// 1.
		assertTrue(fails(HttpTestException.class, () -> replay(ndjson, "POST", "{\"n\":1}\n{\"n\":3}")).endsWith("; Index: 1."));
		assertTrue(fails(HttpTestException.class, () -> replay(ndjson, "POST", "{\"n\":1}")).contains("The number of submitted lines does not match"));
		// A GET without a body fails when the source expects post data.
		assertEquals("Component failed to submit postdata when postdata was expected.", fails(HttpTestException.class, () -> replay(ndjson, "GET", null)));
	}

	@Test
	void validatesUrlAndTextBodies() throws Exception
	{
		// The expected form holds percent-encoded values, and wctx is skipped, so its different
		// value passes.
		HttpRequest form = new HttpRequest(connection(spec("ValidateRequest=URL|RequestLines=1,1|SkipUrlParameters=wctx", "wa=wsignin1.0&wresult=%3Cx%2F%3E&wctx=z")));
		form.addFormField("wresult", "<x/>");
		form.addFormField("wa", "wsignin1.0");
		form.addFormField("wctx", "https://h");
		// The fields were added in another order than the recording lists them, yet the post
		// passes.
		form.post();
		// Fields accumulate on the request, so the next post sends four parameters against the
		// three expected.
		form.addFormField("extra", "1");
		assertTrue(fails(HttpTestException.class, form::post).startsWith("The number of submitted parameters does not match"));

		// NormalizeNewLines lets LF endings match the CRLF-ended expected lines, and
		// CaseInsensitive ignores case.
		replay(spec("ValidateRequest=TEXT|RequestLines=1,2|NormalizeNewLines|CaseInsensitive", "Hello", "World"), "POST", "hello\nworld\n");
		// Without those options, LF endings and a missing final newline do not match.
		assertTrue(fails(HttpTestException.class, () -> replay(spec("ValidateRequest=TEXT|RequestLines=1,2", "Hello", "World"), "POST", "Hello\nWorld"))
			.startsWith("The submitted request text does not match the expected request text."));
		// With EncodeRequest the expected line is base64; the body in this call matches it and the
		// different body in the next call does not.
		replay(spec("ValidateRequest=TEXT|RequestLines=1,1|EncodeRequest", "cGluZw=="), "POST", "ping");
		assertThrows(HttpTestException.class, () -> replay(spec("ValidateRequest=TEXT|RequestLines=1,1|EncodeRequest", "cGluZw=="), "POST", "pong"));
	}

	@Test
	void encodesAndStreamsResponses() throws Exception
	{
		// The response is base64 of UTF-8 bytes, so the é must come back intact after decoding.
		String encoded = Base64.getEncoder().encodeToString("h\u00e9llo".getBytes(StandardCharsets.UTF_8));
		assertEquals("h\u00e9llo", replay(spec("EncodeResponse|ResponseLines=1,1", encoded), "GET", null).getResponseText());
		assertEquals("streamed", replay(file("stream.txt"), "GET", null).getResponseText());
	}

	@Test
	void firesFailures() throws Exception
	{
		// Each of these directives makes send fail with a fixed message instead of replying.
		assertEquals("Disconnect error", fails(ValidationException.class, () -> replay(spec("FireDisconnect"), "GET", null)));
		assertEquals("Timeout", fails(ValidationException.class, () -> replay(spec("FireTimeout"), "GET", null)));
		assertEquals("Cannot conclude ssl handshake. Cause: Connection reset.", fails(ValidationException.class, () -> replay(spec("ResetConnection"), "GET", null)));

		String interrupted = spec("Interrupted|ResponseLines=1,1", "x");
		// Interrupted requires the client to call interrupt(), so a plain request fails.
		assertEquals("Expected the connection to be interrupted, but interrupt() was not called", fails(HttpTestException.class, () -> replay(interrupted, "GET", null)));
		// Overriding fireTransfer interrupts the request during the transfer, so send then fails
		// with Interrupted.
		HttpRequest request = new HttpRequest(connection(interrupted))
		{
			@Override
			void fireTransfer(int direction, int length, int lineFeed, byte[] data)
			{
				interrupt();
			}
		};
		assertEquals("Interrupted.", fails(ValidationException.class, request::send));
	}

	@Test
	void nextDataWalksTheSequence() throws Exception
	{
		// Three entries, each a directive line followed by one response line; the first entry also
		// requires GET, and the second answers as incomplete.
		String source = spec("NextData=2|ResponseLines=1,1|ValidateHttpMethod=GET", "one", "NextData=2|ResponseLines=1,1|IncompleteResponse", "two", "ResponseLines=1,1", "three");
		// A failure starts the sequence again; an incomplete response does not.
		assertThrows(ValidationException.class, () -> replay(source, "POST", "x"));
		assertEquals("one\r\n", replay(source, "GET", null).getResponseText());
		assertEquals("Http response data is incomplete.", fails(IncompleteResponseException.class, () -> replay(source, "GET", null)));
		assertEquals("three\r\n", replay(source, "GET", null).getResponseText());
		// After the last entry the sequence wraps around to the first.
		assertEquals("one\r\n", replay(source, "GET", null).getResponseText());

		// nextdata= inside another directive ends the sequence at that line instead of looping there
		String inside = spec("NextData=2|ResponseLines=1,1", "one", "ResponseLines=1,1|SkipHeaders=nextdata=1", "two");
		assertEquals("one\r\n", replay(inside, "GET", null).getResponseText());
		assertEquals("two\r\n", replay(inside, "GET", null).getResponseText());
		// The timeout fails the test if the third call loops instead of returning.
		assertEquals("two\r\n", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> replay(inside, "GET", null)).getResponseText());
		// After that the sequence starts again at the first entry.
		assertEquals("one\r\n", replay(inside, "GET", null).getResponseText());
	}

	@Test
	void getsAndPostsOverTheNetwork() throws Exception
	{
		// Port 0 picks a free port. The handler echoes the method, Content-Type, Cookie, X-Test
		// and body, sets a cookie and a header, and answers 404 for /missing.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String reply = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
				+ exchange.getRequestHeaders().getFirst("Cookie") + " " + exchange.getRequestHeaders().getFirst("X-Test") + " "
				+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
			exchange.getResponseHeaders().add("X-Reply", "ok");
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			// Passing the exact byte count sends a fixed-length body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		try
		{
			String base = "http://localhost:" + server.getAddress().getPort();
			// Without a config the connection sends real requests over the network.
			HttpConnection connection = new HttpConnection(null, null);
			connection.setUrl(base + "/get");
			connection.addCookie("SPOIDCRL", "xyz");
			connection.addHeader("X-Test", "t");
			HttpRequest get = new HttpRequest(connection);
			HttpSender sender = new HttpSender();
			get.setSender(sender);
			get.send();
			get.close();
			// The GET carries no Content-Type, so the echo shows null there and an empty body at
			// the end.
			assertEquals("GET null SPOIDCRL=xyz t ", sender.getContent());
			assertEquals(200, get.getStatusCode());
			assertEquals("ok", get.getResponseHeaders().get("x-reply"));
			// Set-Cookie attributes such as Path are dropped, leaving only the name and value.
			assertEquals(Map.of("sid", "abc"), get.getCookies());

			connection.setUrl(base + "/post");
			HttpRequest post = new HttpRequest(connection);
			post.addFormField("wa", "wsignin1.0");
			post.addFormField("wctx", "https://h/a b");
			post.post();
			// The form body is URL-encoded: : and / become %3A and %2F, and the space becomes +.
			assertEquals("POST application/x-www-form-urlencoded SPOIDCRL=xyz t wa=wsignin1.0&wctx=https%3A%2F%2Fh%2Fa+b", post.getResponseText());
			connection.setContentType("application/soap+xml");
			HttpRequest soap = new HttpRequest(connection);
			soap.setBody("<e/>");
			// HttpExecutor.execute returns the response text directly and reuses the connection's
			// cookie and header.
			assertEquals("POST application/soap+xml SPOIDCRL=xyz t <e/>", new HttpExecutor().execute(soap, "POST"));

			// The fetcher reads the /missing body even though the server answers 404.
			UrlFetcher fetcher = new UrlFetcher(null, new Object());
			fetcher.setTimeout(5);
			fetcher.open(base + "/missing");
			// No cookie or header was given to the fetcher, so the echo shows null for all three.
			assertEquals("GET null null null ", new String(fetcher.readBytes(), StandardCharsets.UTF_8));
		}
		finally
		{
			// Stops the server at once, even when an assertion above has failed.
			server.stop(0);
		}
	}
}
