/*
 * Signs a user in to a hosted site through a chain of HTTP and SOAP calls and returns the cookies
 * the site sets. getSharePointCookies posts the login to a realm address, probes the site for its
 * IDCRL challenge header, gets a binary token either directly with the credentials or by
 * exchanging an assertion from a federated token service, and presents that token to get cookies.
 * getFederatedCookies takes one token request and then a wsignin1.0 form post. Each path
 * reconfigures a single HttpConnection's URL, content type, keep-alive and headers before every
 * request, so the setter order matters.
 */
package ElviRix;

import java.util.Enumeration;
import java.util.Hashtable;

public class OnlineAuthenticator {
   /**
    * Returns the cookies as name=value pairs joined by semicolons, or throws DataException with
    * code 500 when a step yields an unexpected response. Username and password are XML-escaped
    * once here because later steps paste them verbatim into XML envelopes; getStsAuthUrl also
    * receives the escaped username.
    */
   public static String getSharePointCookies(String username, String password, String siteUrl, String domain, boolean useFederation, HttpConfig settings, Object context) throws DataException {
      if (!StringUtil.isEmpty(username)) {
         username = StringUtil.escapeXml(username);
      }

      if (!StringUtil.isEmpty(password)) {
         password = StringUtil.escapeXml(password);
      }

      HttpConnection connection = new HttpConnection(settings, context);
      String host = StringUtil.getHost(siteUrl);
      String loginRoot = SharePointUrls.getLoginRoot(host);
      String realmUrl = SharePointUrls.getRealmUrl(loginRoot);
      String stsUrl = SharePointUrls.getStsUrl(loginRoot);
      // These four are filled from the probe's challenge header below; all must end up non-empty,
      // with idcrlType equal to BPOSIDCRL ignoring case, or the method throws.
      String idcrlType = "";
      String endpoint = "";
      String serviceTarget = "";
      String servicePolicy = "";
      String siteRoot = "https://" + host;
      String baseUrl = siteRoot;
      HttpExecutor executor = new HttpExecutor();
      // Runs before the probe. It fails early on an empty username and, in federation mode,
      // returns the token-service address that requestSecurityToken uses later. It leaves the
      // connection pointed at the realm, hence the reset to the site root next.
      String stsAuthUrl = getStsAuthUrl(domain, username, realmUrl, connection, executor, useFederation);
      connection.setUrl(siteRoot);
      HttpRequest request = new HttpRequest(connection);

      String[] headerParts;
      try {
         // Probe the site so that it answers with its IDCRL authentication header
         try {
            connection.addHeader("X-IDCRL_ACCEPTED", "t");
            // Errors from send are swallowed so a failing probe still falls through to the header
            // inspection below.
            request.send();
         } catch (Exception ignored) {
         }

         // Each comma-separated part is split on '='; only parts giving exactly two pieces are
         // used, keys match case-insensitively, and values are unquoted. Example: a part
         // ENDPOINT="/path" sets endpoint to /path, and an unknown key is ignored.
         headerParts = parseAuthenticateHeader(request.getResponseHeaders());
         if (headerParts.length > 0) {
            for(int i = 0; i < headerParts.length; ++i) {
               String[] pair = StringUtil.split(headerParts[i], true, "=");
               if (pair.length == 2) {
                  String key = pair[0];
                  String value = StringUtil.unquote(pair[1], true);
                  if (key.equalsIgnoreCase("IDCRL TYPE")) {
                     idcrlType = value;
                  } else if (key.equalsIgnoreCase("ENDPOINT")) {
                     endpoint = value;
                  } else if (key.equalsIgnoreCase("ROOTDOMAIN")) {
                     serviceTarget = value;
                  } else if (key.equalsIgnoreCase("POLICY")) {
                     servicePolicy = value;
                  }
               }
            }
         }
      } finally {
         // Closes the probe request even when header parsing throws.
         request.close();
      }

      if (!idcrlType.equalsIgnoreCase("BPOSIDCRL") || endpoint.length() == 0 || serviceTarget.length() == 0 || servicePolicy.length() == 0) {
         // The message echoes all four values so the missing or mismatched one can be seen.
         StringBuilder message = new StringBuilder();
         message.append("Cannot extract required information from IDCRL header.");
         message.append(", IdcrlType=");
         message.append(idcrlType);
         message.append(", ServicePolicy=");
         message.append(servicePolicy);
         message.append(", ServiceTarget=");
         message.append(serviceTarget);
         message.append(", Endpoint=");
         message.append(endpoint);
         throw new DataException("500", message.toString());
      } else {
         if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
         }

         String endpointUrl = baseUrl + endpoint;
         // The URL is cleared here and set to the token service only after the request body is
         // built.
         connection.setUrl("");
         String tokenResponse;
         // Direct path: the credentials go straight to stsUrl in a UsernameToken, and the reply
         // must carry the binary token that fetchSharePointCookies reads.
         if (!useFederation) {
            DateValue now = new DateValue();
            // The timestamp spans five minutes: a Created of 10:00:00 gives an Expires of
            // 10:05:00, both with the zone offset from the XXX pattern.
            String dateFormat = "yyyy-MM-dd'T'HH:mm:ssXXX";
            String created = now.format(dateFormat);
            now.addMinutes(5);
            String expires = now.format(dateFormat);
            StringBuilder envelope = new StringBuilder();
            envelope.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            envelope.append("\r\n<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\" ");
            envelope.append("\r\n    xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" ");
            envelope.append("\r\n    xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\" ");
            envelope.append("\r\n    xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" ");
            envelope.append("\r\n    xmlns:wsa=\"http://www.w3.org/2005/08/addressing\" ");
            envelope.append("\r\n    xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">");
            envelope.append("\r\n  <S:Header>");
            envelope.append("\r\n    <wsa:Action S:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</wsa:Action>");
            envelope.append("\r\n    <wsa:To S:mustUnderstand=\"1\">").append(stsUrl).append("</wsa:To>");
            envelope.append("\r\n    <ps:AuthInfo xmlns:ps=\"http://schemas.microsoft.com/LiveID/SoapServices/v1\" Id=\"PPAuthInfo\">");
            envelope.append("\r\n      <ps:BinaryVersion>5</ps:BinaryVersion>");
            envelope.append("\r\n      <ps:HostingApp>Managed IDCRL</ps:HostingApp>");
            envelope.append("\r\n    </ps:AuthInfo>");
            envelope.append("\r\n    <wsse:Security>");
            envelope.append("\r\n      <wsse:UsernameToken wsu:Id=\"user\">");
            envelope.append("\r\n         <wsse:Username>").append(username).append("</wsse:Username>");
            envelope.append("\r\n        <wsse:Password>").append(password).append("</wsse:Password>");
            envelope.append("\r\n      </wsse:UsernameToken>");
            envelope.append("\r\n      <wsu:Timestamp Id=\"Timestamp\">");
            envelope.append("\r\n        <wsu:Created>").append(created).append("</wsu:Created>");
            envelope.append("\r\n        <wsu:Expires>").append(expires).append("</wsu:Expires>");
            envelope.append("\r\n      </wsu:Timestamp>");
            envelope.append("\r\n    </wsse:Security>");
            envelope.append("\r\n  </S:Header>");
            envelope.append("\r\n  <S:Body>");
            envelope.append("\r\n    <wst:RequestSecurityToken xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\" Id=\"RST0\">");
            envelope.append("\r\n      <wst:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</wst:RequestType>");
            envelope.append("\r\n      <wsp:AppliesTo>");
            envelope.append("\r\n        <wsa:EndpointReference>");
            // serviceTarget and servicePolicy come from the probe header and tell the token
            // service which service the token is requested for.
            envelope.append("\r\n          <wsa:Address>").append(serviceTarget).append("</wsa:Address>");
            envelope.append("\r\n        </wsa:EndpointReference>");
            envelope.append("\r\n      </wsp:AppliesTo>");
            envelope.append("\r\n      <wsp:PolicyReference URI=\"").append(servicePolicy).append("\"></wsp:PolicyReference>");
            envelope.append("\r\n    </wst:RequestSecurityToken>");
            envelope.append("\r\n  </S:Body>");
            envelope.append("\r\n</S:Envelope>");
            connection.setContentType("application/soap+xml; charset=utf-8");
            request = new HttpRequest(connection);
            request.setBody(envelope.toString());
            connection.setUrl(stsUrl);
            // Keep-alive is on only for this POST and switched off right after, so later requests
            // on the shared connection do not inherit it.
            connection.setKeepAlive(true);
            tokenResponse = executor.execute(request, "POST");
            connection.setKeepAlive(false);
         } else {
            // Federated path: first a token for the fixed federation address from the
            // realm-provided service, then an exchange of its assertion at stsUrl for the binary
            // token.
            String federationResponse = requestSecurityToken(connection, stsAuthUrl, "urn:federation:MicrosoftOnline", username, password);
            tokenResponse = requestFederatedToken(connection, federationResponse, stsUrl, serviceTarget, servicePolicy);
         }

         // Both paths end here with a token response that must contain a BinarySecurityToken.
         return fetchSharePointCookies(connection, tokenResponse, endpointUrl);
      }
   }

   /**
    * Returns a two-element array of the cookie string and the token's expiry text. The credentials
    * are XML-escaped here because this path does not go through getSharePointCookies; stsUrl and
    * appliesTo are used as given.
    */
   public static String[] getFederatedCookies(String username, String password, String siteUrl, HttpConfig settings, String stsUrl, String appliesTo, Object context) throws DataException {
      HttpConnection connection = new HttpConnection(settings, context);
      String host = StringUtil.getHost(siteUrl);
      String siteRoot = "https://" + host;
      connection.setUrl(siteRoot);
      String tokenResponse = requestSecurityToken(connection, stsUrl, appliesTo, StringUtil.escapeXml(username), StringUtil.escapeXml(password));
      String[] signInResult = signInWithWresult(connection, siteRoot, tokenResponse);
      // Copies only the first two entries of the sign-in result.
      return new String[]{signInResult[0], signInResult[1]};
   }

   /**
    * Posts a WS-Trust Issue request for appliesTo with a UsernameToken and a five-minute
    * timestamp, and returns the raw reply text unchecked, leaving parsing to callers. Username and
    * password must already be XML-escaped. Keep-alive is left on; requestFederatedToken switches
    * it off for the follow-up request.
    */
   private static String requestSecurityToken(HttpConnection connection, String stsUrl, String appliesTo, String username, String password) throws DataException {
      connection.setContentType("application/soap+xml");
      DateValue now = new DateValue();
      String dateFormat = "yyyy-MM-dd'T'HH:mm:ssXXX";
      String created = now.format(dateFormat);
      now.addMinutes(5);
      String expires = now.format(dateFormat);
      StringBuilder envelope = new StringBuilder();
      envelope.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      envelope.append("\r\n<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">");
      envelope.append("\r\n  <s:Header>");
      envelope.append("\r\n    <a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action>");
      envelope.append("\r\n    <a:ReplyTo>");
      envelope.append("\r\n      <a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address>");
      envelope.append("\r\n    </a:ReplyTo>");
      envelope.append("\r\n    <a:To s:mustUnderstand=\"1\">").append(stsUrl).append("</a:To>");
      envelope.append("\r\n    <o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">");
      envelope.append("\r\n      <u:Timestamp Id=\"Timestamp\">");
      envelope.append("\r\n        <u:Created>").append(created).append("</u:Created>");
      envelope.append("\r\n        <u:Expires>").append(expires).append("</u:Expires>");
      envelope.append("\r\n      </u:Timestamp>");
      envelope.append("\r\n      <o:UsernameToken>");
      envelope.append("\r\n        <o:Username>").append(username).append("</o:Username>");
      envelope.append("\r\n        <o:Password>").append(password).append("</o:Password>");
      envelope.append("\r\n      </o:UsernameToken>");
      envelope.append("\r\n    </o:Security>");
      envelope.append("\r\n  </s:Header>");
      envelope.append("\r\n  <s:Body>");
      envelope.append("\r\n    <t:RequestSecurityToken xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">");
      envelope.append("\r\n      <wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">");
      envelope.append("\r\n        <a:EndpointReference>");
      envelope.append("\r\n          <a:Address>").append(appliesTo).append("</a:Address>");
      envelope.append("\r\n        </a:EndpointReference>");
      envelope.append("\r\n      </wsp:AppliesTo>");
      envelope.append("\r\n      <t:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</t:KeyType>");
      envelope.append("\r\n      <t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>");
      envelope.append("\r\n    </t:RequestSecurityToken>");
      envelope.append("\r\n  </s:Body>");
      envelope.append("\r\n</s:Envelope>");
      HttpRequest request = new HttpRequest(connection);
      request.setBody(envelope.toString());
      connection.setUrl(stsUrl);
      connection.setKeepAlive(true);
      HttpExecutor executor = new HttpExecutor();
      return executor.execute(request, "POST");
   }

   /**
    * Accepts the federation reply only when it holds a RequestedSecurityToken Assertion; otherwise
    * a SOAP fault's detail text becomes the error message, and without a fault a generic
    * credentials message is thrown. The assertion is then wrapped in a new Issue request asking
    * stsUrl for a SAML 1.0 token for serviceTarget under servicePolicy, and the raw reply is
    * returned.
    */
   private static String requestFederatedToken(HttpConnection connection, String federationResponse, String stsUrl, String serviceTarget, String servicePolicy) throws DataException {
      XmlDocument document = new XmlDocument();
      document.load(federationResponse);
      if (!document.exists("/Envelope/Body/RequestSecurityTokenResponse/RequestedSecurityToken/Assertion")) {
         if (document.exists("/Envelope/Body/Fault/Detail/Text")) {
            document.select("/Envelope/Body/Fault/Detail/Text");
            throw new DataException("500", document.getText());
         } else {
            throw new DataException("500", "0 Unrecognized response when getting Federated Active Directory authentication, please check your credentials.");
         }
      } else {
         // Selecting the Assertion makes getOuterXml below return that element with its own tags,
         // which is placed whole inside wsse:Security.
         document.select("/Envelope/Body/RequestSecurityTokenResponse/RequestedSecurityToken/Assertion");
         StringBuilder envelope = new StringBuilder();
         envelope.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
         envelope.append("\r\n<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\" ");
         envelope.append("\r\n    xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" ");
         envelope.append("\r\n    xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\" ");
         envelope.append("\r\n    xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" ");
         envelope.append("\r\n    xmlns:wsa=\"http://www.w3.org/2005/08/addressing\" ");
         envelope.append("\r\n    xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">");
         envelope.append("\r\n  <S:Header>");
         envelope.append("\r\n    <wsa:Action S:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</wsa:Action>");
         envelope.append("\r\n    <wsa:To S:mustUnderstand=\"1\">").append(stsUrl).append("</wsa:To>");
         envelope.append("\r\n    <ps:AuthInfo xmlns:ps=\"http://schemas.microsoft.com/LiveID/SoapServices/v1\" Id=\"PPAuthInfo\">");
         envelope.append("\r\n      <ps:BinaryVersion>5</ps:BinaryVersion>");
         envelope.append("\r\n      <ps:HostingApp>Managed IDCRL</ps:HostingApp>");
         envelope.append("\r\n    </ps:AuthInfo>");
         envelope.append("\r\n    <wsse:Security>").append(document.getOuterXml()).append("</wsse:Security>");
         envelope.append("\r\n  </S:Header>");
         envelope.append("\r\n  <S:Body>");
         envelope.append("\r\n    <wst:RequestSecurityToken xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\" Id=\"RST0\">");
         envelope.append("\r\n      <wst:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</wst:RequestType>");
         envelope.append("\r\n      <wsp:AppliesTo>");
         envelope.append("\r\n        <wsa:EndpointReference>");
         envelope.append("\r\n          <wsa:Address>").append(serviceTarget).append("</wsa:Address>");
         envelope.append("\r\n        </wsa:EndpointReference>");
         envelope.append("\r\n      </wsp:AppliesTo>");
         envelope.append("\r\n      <wsp:PolicyReference URI=\"").append(servicePolicy).append("\"></wsp:PolicyReference>");
         envelope.append("\r\n      <wst:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</wst:KeyType>\r\n");
         envelope.append("\r\n      <wst:TokenType>urn:oasis:names:tc:SAML:1.0:assertion</wst:TokenType>\r\n");
         envelope.append("\r\n    </wst:RequestSecurityToken>");
         envelope.append("\r\n  </S:Body>");
         envelope.append("\r\n</S:Envelope>");
         connection.setContentType("application/soap+xml; charset=utf-8");
         connection.setUrl(stsUrl);
         // Turning keep-alive off here ends the keep-alive that requestSecurityToken enabled.
         connection.setKeepAlive(false);
         HttpRequest request = new HttpRequest(connection);
         request.setBody(envelope.toString());
         HttpExecutor executor = new HttpExecutor();
         return executor.execute(request, "POST");
      }
   }

   /**
    * Reads the BinarySecurityToken text from the token reply, sends it as the Authorization header
    * to endpointUrl, and joins the cookies the site sets. Example: token abc gives the header
    * BPOSIDCRL abc, and cookies A=1 and B=2 come back as A=1;B=2, in the Hashtable's enumeration
    * order.
    */
   private static String fetchSharePointCookies(HttpConnection connection, String tokenResponse, String endpointUrl) throws DataException {
      XmlDocument document = new XmlDocument();
      document.load(tokenResponse);
      if (!document.exists("/Envelope/Body/RequestSecurityTokenResponse/RequestedSecurityToken/BinarySecurityToken/")) {
         throw new DataException("500", "Unrecognized response when getting SharePoint online security cookies, please check your credentials.");
      } else {
         document.select("/Envelope/Body/RequestSecurityTokenResponse/RequestedSecurityToken/BinarySecurityToken/");
         String authorization = "BPOSIDCRL " + document.getText();
         // Clearing the content type keeps the SOAP type from the token step off this request.
         connection.setContentType("");
         connection.setAuthorization(authorization);
         connection.setUrl(endpointUrl);
         HttpRequest request = null;

         try {
            request = new HttpRequest(connection);
            // Send errors are swallowed; the request's cookies are read afterwards regardless.
            request.send();
         } catch (Exception ignored) {
         } finally {
            if (request != null) {
               request.close();
            }

         }

         StringBuilder cookies = new StringBuilder();
         Hashtable cookieTable = request.getCookies();
         Enumeration names = cookieTable.keys();
         int count = 0;

         while(names.hasMoreElements()) {
            // A semicolon goes before every pair except the first.
            if (count > 0) {
               cookies.append(";");
            }

            String name = StringUtil.asString(names.nextElement());
            String value = StringUtil.asString(cookieTable.get(name));
            cookies.append(name).append("=").append(value);
            ++count;
         }

         return cookies.toString();
      }
   }

   /**
    * Requires both an Assertion and a Lifetime Expires in the token reply, reporting a SOAP
    * fault's detail text when present and a generic credentials message otherwise. The whole
    * RequestSecurityTokenResponse is posted as the wresult form field to the site's /_trust/
    * address, with wctx set to the site root and wa to wsignin1.0. The result pairs the cookie
    * string with the expiry text.
    */
   private static String[] signInWithWresult(HttpConnection connection, String siteRoot, String tokenResponse) throws DataException {
      XmlDocument document = new XmlDocument();
      document.load(tokenResponse);
      if (!document.exists("/Envelope/Body/RequestSecurityTokenResponse/RequestedSecurityToken/Assertion")) {
         if (document.exists("/Envelope/Body/Fault/Detail/Text")) {
            document.select("/Envelope/Body/Fault/Detail/Text");
            throw new DataException("500", document.getText());
         } else {
            throw new DataException("500", "0 Unrecognized response when getting Federated Active Directory authentication, please check your credentials.");
         }
      } else if (!document.exists("/Envelope/Body/RequestSecurityTokenResponse/Lifetime/Expires")) {
         if (document.exists("/Envelope/Body/Fault/Detail/Text")) {
            document.select("/Envelope/Body/Fault/Detail/Text");
            throw new DataException("500", document.getText());
         } else {
            throw new DataException("500", "0 Unrecognized response when getting Federated Active Directory authentication, please check your credentials.");
         }
      } else {
         document.select("/Envelope/Body/RequestSecurityTokenResponse/Lifetime/Expires");
         String expires = document.getText();
         // Re-selecting the response element makes getOuterXml return the full
         // RequestSecurityTokenResponse, not just Expires.
         document.select("/Envelope/Body/RequestSecurityTokenResponse");
         connection.setContentType("application/x-www-form-urlencoded");
         connection.setUrl(siteRoot + "/_trust/");
         HttpRequest request = new HttpRequest(connection);
         request.addFormField("wresult", document.getOuterXml());
         request.addFormField("wctx", siteRoot);
         request.addFormField("wa", "wsignin1.0");

         try {
            // Post errors are swallowed so that cookie collection below still runs.
            request.post();
         } catch (Exception ignored) {
         } finally {
            request.close();
         }

         StringBuilder cookies = new StringBuilder();
         Hashtable cookieTable = request.getCookies();
         Enumeration names = cookieTable.keys();
         int count = 0;

         while(names.hasMoreElements()) {
            if (count > 0) {
               cookies.append(";");
            }

            String name = StringUtil.asString(names.nextElement());
            String value = StringUtil.asString(cookieTable.get(name));
            cookies.append(name).append("=").append(value);
            ++count;
         }

         return new String[]{cookies.toString(), expires};
      }
   }

   private static String getStsAuthUrl(String domain, String username, String realmUrl, HttpConnection connection, HttpExecutor executor, boolean useFederation) throws DataException {
      if (StringUtil.isEmpty(username)) {
         throw new DataException("500", "Username is empty, please check your credentials.");
      } else {
         StringBuilder body = new StringBuilder();
         body.append("login=");
         if (StringUtil.isEmpty(domain)) {
            body.append(username);
         } else {
            body.append("dummy@").append(domain);
         }

         body.append("&xml=1");
         connection.setContentType("application/x-www-form-urlencoded");
         connection.setUrl(realmUrl);
         HttpRequest request = new HttpRequest(connection);
         request.setBody(body.toString());
         String response = executor.execute(request, "POST");
         XmlDocument document = new XmlDocument();
         // Ignoring namespaces lets the prefix-free paths below match the RealmInfo elements.
         document.ignoreNamespaces();
         document.load(response);
         String stsAuthUrl;
         if (!document.exists("/RealmInfo/STSAuthURL/") && useFederation) {
            throw new DataException("500", "Unrecognized response when getting SharePoint online SSO authentication URL, please check your credentials.");
         } else {
            if (useFederation) {
               document.select("/RealmInfo/STSAuthURL/");
               stsAuthUrl = document.getText();
            } else {
               stsAuthUrl = "";
            }

            return stsAuthUrl;
         }
      }
   }

   /**
    * Takes the value of the first enumerated header whose name contains the lowercase text
    * www-authenticate, trims it and splits it on commas. Name matching is case-sensitive, and
    * because Hashtable order is unspecified, which value is used when several names match is not
    * fixed. With no match, the empty string is split.
    */
   private static String[] parseAuthenticateHeader(Hashtable headers) {
      Enumeration names = headers.keys();
      String header = "";

      while(names.hasMoreElements()) {
         String name = StringUtil.asString(names.nextElement());
         String value = StringUtil.asString(headers.get(name));
         if (name.contains("www-authenticate")) {
            header = value;
            break;
         }
      }

      header = StringUtil.trim(header);
      return StringUtil.split(header, false, ",");
   }
}
