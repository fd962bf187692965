/*
 * Stand-in for SharePoint Online sign-in, part of the stand-in server (not the real service):
 * the user-realm lookup and the security token service of the login host, a federated domain's
 * own token service (SAML assertions), a site's IDCRL challenge, its IDCRL endpoint that turns
 * a token into an SPOIDCRL cookie, and its /_trust/ page that turns an assertion into cookies.
 * Accounts, federated domains and fixed cookies come from <data>/signin.txt. Other requests go on
 * to the next handler (the REST part), whose cookie check this sets: it then takes an SPOIDCRL
 * cookie issued here or named in signin.txt, or the one the workbook names.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Routes each request by host, path and method: the login host's realm lookup and token service
 * come first, then any federated token-service URL from signin.txt. Hosts outside sharepoint.com
 * go to the next handler; on a site, the IDCRL endpoint, the /_trust/ page and the IDCRL challenge
 * are handled here. The handlers share in-memory state: federatedSts records each assertion's ID,
 * audience and user with an expiry, which loginSts and trust look up; loginSts stores the tokens
 * that idcrl accepts; setCookie adds the cookies that hasSession and the REST part's cookie check
 * accept. A federated sign-in therefore calls the federated token service, then the login token
 * service, then the IDCRL endpoint.
 */
public class SignInHandler implements HttpHandler
{
	static final String LOGIN_HOST = "login.microsoftonline.com";
	static final String ROOT_DOMAIN = "sharepoint.com";
	static final String IDCRL_ENDPOINT = "/_vti_bin/idcrl.svc/";
	static final String MICROSOFT_ONLINE = "urn:federation:MicrosoftOnline";
	static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
	static final String TRUST = "http://schemas.xmlsoap.org/ws/2005/02/trust";
	static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	static final String SAML = "urn:oasis:names:tc:SAML:1.0:assertion";

	private final HttpHandler next;
	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, String> federatedDomains = new HashMap<>();
	// "name=value" of the cookies issued here or named in signin.txt
	private final Set<String> cookies = ConcurrentHashMap.newKeySet();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final Map<String, Instant> assertions = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	public SignInHandler(Path data, HttpHandler next) throws IOException
	{
		this.next = next;
		for (String line : Files.readAllLines(data.resolve("signin.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f.length == 3 && f[0].equals("user")) {
				passwords.put(f[1].toLowerCase(), f[2]);
			} else if (f.length == 3 && f[0].equals("federated")) {
				federatedDomains.put(f[1].toLowerCase(), f[2]);
			} else if (f.length == 2 && f[0].equals("cookie")) {
				cookies.add(f[1]);
			}
		}
		ExcelRestHandler.cookieCheck = (cookie, workbookCookie) -> cookie != null && (cookies.contains("SPOIDCRL=" + cookie) || cookie.equals(workbookCookie));
	}

	// whether a request carries an SPOIDCRL cookie issued here or named in signin.txt
	private boolean hasSession(HttpExchange exchange)
	{
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";")) {
				if (cookie.trim().startsWith("SPOIDCRL=") && cookies.contains(cookie.trim())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		String host = hostOf(exchange);
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (host.equals(LOGIN_HOST) && method.equals("POST") && path.equals("/GetUserRealm.srf")) {
			realm(exchange);
		} else if (host.equals(LOGIN_HOST) && method.equals("POST") && path.equals("/extSTS.srf")) {
			loginSts(exchange);
		} else if (method.equals("POST") && federatedDomains.containsValue("https://" + host + path)) {
			federatedSts(exchange, "https://" + host + path);
		} else if (!host.endsWith("." + ROOT_DOMAIN)) {
			next.handle(exchange);
		} else if (path.equals(IDCRL_ENDPOINT)) {
			idcrl(exchange);
		} else if (method.equals("POST") && path.equals("/_trust/")) {
			trust(exchange);
		} else if (exchange.getRequestHeaders().containsKey("X-IDCRL_ACCEPTED") && !hasSession(exchange)) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "IDCRL Type=\"BPOSIDCRL\", EndPoint=\""
				+ IDCRL_ENDPOINT + "\", RootDomain=\"" + ROOT_DOMAIN + "\", Policy=\"MBI\"");
			send(exchange, 401, "text/plain", "Sign in with an IDCRL token.");
		} else {
			next.handle(exchange);
		}
	}

	// login=<user>&xml=1: the user's realm, with the domain's token service if it is federated
	private void realm(HttpExchange exchange) throws IOException
	{
		String login = form(body(exchange)).getOrDefault("login", "");
		String sts = federatedDomains.get(login.substring(login.indexOf('@') + 1).toLowerCase());
		StringBuilder xml = new StringBuilder("<RealmInfo Success=\"true\"><Login>").append(esc(login)).append("</Login>");
		xml.append("<NameSpaceType>").append(sts == null ? "Managed" : "Federated").append("</NameSpaceType>");
		xml.append("<IsFederatedNS>").append(sts != null).append("</IsFederatedNS>");
		if (sts != null) {
			xml.append("<STSAuthURL>").append(esc(sts)).append("</STSAuthURL>");
		}
		send(exchange, 200, "text/xml", xml.append("</RealmInfo>").toString());
	}

	// the login host's token service: a BinarySecurityToken for a managed account's password or
	// for an assertion that a federated domain's token service issued to Microsoft Online
	private void loginSts(HttpExchange exchange) throws IOException
	{
		Document request = parse(body(exchange));
		String user = null;
		Element assertion = request == null ? null : first(request, SAML, "Assertion");
		if (assertion != null) {
			user = assertionUser(assertion, MICROSOFT_ONLINE);
		} else if (request != null) {
			String name = text(request, WSSE, "Username");
			if (name != null && !federatedDomains.containsKey(name.substring(name.indexOf('@') + 1).toLowerCase())
				&& passwordMatches(name, text(request, WSSE, "Password"))) {
				user = name;
			}
		}
		if (user == null || !ROOT_DOMAIN.equals(appliesTo(request)) || !timestampsValid(request)) {
			fault(exchange, "The user name, password or token is not valid for this service.");
			return;
		}
		String token = "t=" + randomId();
		// Tokens are kept for the life of the handler, and idcrl never checks an expiry, even
		// though the response states one hour; the real login service refuses a token once it has
		// expired.
		tokens.put(token, user);
		send(exchange, 200, "application/soap+xml", response(ROOT_DOMAIN, Instant.now().plusSeconds(3600),
			"<wsse:BinarySecurityToken Id=\"Compact0\">" + esc(token) + "</wsse:BinarySecurityToken>"));
	}

	// a federated domain's token service: a SAML assertion for the right account and password
	private void federatedSts(HttpExchange exchange, String stsUrl) throws IOException
	{
		Document request = parse(body(exchange));
		String name = request == null ? null : text(request, WSSE, "Username");
		String appliesTo = appliesTo(request);
		if (name == null || appliesTo == null || !stsUrl.equals(federatedDomains.get(name.substring(name.indexOf('@') + 1).toLowerCase()))
			|| !passwordMatches(name, text(request, WSSE, "Password")) || !timestampsValid(request)) {
			fault(exchange, "The user name or password is incorrect.");
			return;
		}
		Instant now = Instant.now();
		Instant expires = now.plusSeconds(3600);
		String id = "_" + randomId();
		assertions.put(id + " " + appliesTo + " " + name, expires);
		String issuer = stsUrl.substring(0, stsUrl.indexOf('/', 8));
		// The assertion carries no signature. assertionUser accepts it only if its ID, audience
		// and user are found in the assertions map, whereas a real federated token service signs
		// its assertions and the service receiving them checks that signature.
		String assertion = "<saml:Assertion xmlns:saml=\"" + SAML + "\" MajorVersion=\"1\" MinorVersion=\"1\" AssertionID=\"" + id
			+ "\" Issuer=\"" + esc(issuer) + "\" IssueInstant=\"" + now + "\"><saml:Conditions NotBefore=\"" + now
			+ "\" NotOnOrAfter=\"" + expires + "\"><saml:AudienceRestrictionCondition><saml:Audience>" + esc(appliesTo)
			+ "</saml:Audience></saml:AudienceRestrictionCondition></saml:Conditions><saml:AuthenticationStatement"
			+ " AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:password\" AuthenticationInstant=\"" + now
			+ "\"><saml:Subject><saml:NameIdentifier>" + esc(name) + "</saml:NameIdentifier></saml:Subject>"
			+ "</saml:AuthenticationStatement></saml:Assertion>";
		send(exchange, 200, "application/soap+xml", response(appliesTo, expires, assertion));
	}

	// the site's IDCRL endpoint: an SPOIDCRL cookie for a token the login host issued
	private void idcrl(HttpExchange exchange) throws IOException
	{
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.startsWith("BPOSIDCRL ") || !tokens.containsKey(authorization.substring(10))) {
			send(exchange, 401, "text/plain", "The IDCRL token is not valid.");
			return;
		}
		setCookie(exchange, "SPOIDCRL");
		send(exchange, 200, "text/plain", "");
	}

	// the site's /_trust/ page: FedAuth and rtFa cookies for a response holding an issued assertion
	private void trust(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = form(body(exchange));
		Document wresult = parse(form.getOrDefault("wresult", ""));
		Element assertion = wresult == null ? null : first(wresult, SAML, "Assertion");
		if (!"wsignin1.0".equals(form.get("wa")) || assertion == null || assertionUser(assertion, null) == null) {
			send(exchange, 403, "text/plain", "The sign-in response is not valid.");
			return;
		}
		setCookie(exchange, "FedAuth");
		setCookie(exchange, "rtFa");
		send(exchange, 200, "text/html", "<html><body>Signed in.</body></html>");
	}

	// the user of an assertion that a token service here issued and that has not expired, or null
	private String assertionUser(Element assertion, String audience)
	{
		NodeList users = assertion.getElementsByTagNameNS(SAML, "NameIdentifier");
		NodeList targets = assertion.getElementsByTagNameNS(SAML, "Audience");
		if (users.getLength() == 0 || targets.getLength() == 0) {
			return null;
		}
		String user = users.item(0).getTextContent();
		String target = targets.item(0).getTextContent();
		Instant expires = assertions.get(assertion.getAttribute("AssertionID") + " " + target + " " + user);
		boolean valid = expires != null && expires.isAfter(Instant.now()) && (audience == null || audience.equals(target));
		return valid ? user : null;
	}

	// whether each wsu:Created and wsu:Expires of a request is an xsd:dateTime with an offset
	private static boolean timestampsValid(Document request)
	{
		for (String name : new String[] { "Created", "Expires" }) {
			NodeList nodes = request.getElementsByTagNameNS(WSU, name);
			for (int i = 0; i < nodes.getLength(); i++) {
				try {
					OffsetDateTime.parse(nodes.item(i).getTextContent().trim());
				} catch (DateTimeParseException ex) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean passwordMatches(String user, String password)
	{
		return password != null && password.equals(passwords.get(user.toLowerCase()));
	}

	private static String response(String appliesTo, Instant expires, String token)
	{
		return "<S:Envelope xmlns:S=\"" + SOAP + "\" xmlns:wst=\"" + TRUST + "\" xmlns:wsse=\"" + WSSE + "\" xmlns:wsu=\"" + WSU
			+ "\" xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\">"
			+ "<S:Body><wst:RequestSecurityTokenResponse><wst:Lifetime><wsu:Created>" + Instant.now() + "</wsu:Created><wsu:Expires>"
			+ expires + "</wsu:Expires></wst:Lifetime><wsp:AppliesTo><wsa:EndpointReference><wsa:Address>" + esc(appliesTo)
			+ "</wsa:Address></wsa:EndpointReference></wsp:AppliesTo><wst:RequestedSecurityToken>" + token
			+ "</wst:RequestedSecurityToken></wst:RequestSecurityTokenResponse></S:Body></S:Envelope>";
	}

	private static void fault(HttpExchange exchange, String message) throws IOException
	{
		send(exchange, 500, "application/soap+xml", "<S:Envelope xmlns:S=\"" + SOAP + "\"><S:Body><S:Fault><S:Code><S:Value>S:Sender"
			+ "</S:Value></S:Code><S:Reason><S:Text xml:lang=\"en-US\">Authentication failed.</S:Text></S:Reason><S:Detail><S:Text>"
			+ esc(message) + "</S:Text></S:Detail></S:Fault></S:Body></S:Envelope>");
	}

	private void setCookie(HttpExchange exchange, String name)
	{
		String cookie = name + "=" + randomId();
		cookies.add(cookie);
		exchange.getResponseHeaders().add("Set-Cookie", cookie + "; path=/; secure; HttpOnly");
	}

	private String randomId()
	{
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder id = new StringBuilder();
		for (byte b : bytes) {
			id.append(String.format("%02x", b));
		}
		return id.toString();
	}

	private static String hostOf(HttpExchange exchange)
	{
		String host = exchange.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.toLowerCase();
		return host.indexOf(':') < 0 ? host : host.substring(0, host.indexOf(':'));
	}

	private static String body(HttpExchange exchange) throws IOException
	{
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(String body)
	{
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static Document parse(String xml)
	{
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception ex) {
			return null;
		}
	}

	private static Element first(Document document, String ns, String name)
	{
		NodeList nodes = document.getElementsByTagNameNS(ns, name);
		return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
	}

	private static String text(Document document, String ns, String name)
	{
		Element element = document == null ? null : first(document, ns, name);
		return element == null ? null : element.getTextContent().trim();
	}

	// the address in a token request's AppliesTo
	private static String appliesTo(Document request)
	{
		Element appliesTo = request == null ? null : first(request, "http://schemas.xmlsoap.org/ws/2004/09/policy", "AppliesTo");
		NodeList address = appliesTo == null ? null : appliesTo.getElementsByTagNameNS("http://www.w3.org/2005/08/addressing", "Address");
		return address == null || address.getLength() == 0 ? null : address.item(0).getTextContent().trim();
	}

	private static String esc(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException
	{
		StandInServer.send(exchange, status, type, body);
	}
}
