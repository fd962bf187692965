/*
 * Fills an operation's properties from its connection: url, the workbook's REST base
 * (<URL>/_vti_bin/ExcelRest.aspx/<File>); format, atom unless Format is json; cookies, from the
 * Cookies property or, with User and Password, from signing in to SharePoint Online through
 * OnlineAuthenticator once per connection.
 */
package ElviRix;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

class ConnectionSetup
{
	static void apply(DataSourceContext source, ExcelConnection conn, PropertySet props) throws DataException
	{
		String site = conn.getProperty("URL");
		String file = conn.getProperty("File");
		if (StringUtil.isEmpty(site) || StringUtil.isEmpty(file)) {
			throw CoreErrors.create("MissingProperty", "The connection needs URL and File.", new Object[0]);
		}
		StringBuilder path = new StringBuilder();
		for (String part : StringUtil.split(file, true, "/")) {
			path.append('/').append(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
		}
		props.setValue("url", site.replaceAll("/+$", "") + "/_vti_bin/ExcelRest.aspx" + path);
		props.setValue("format", "json".equalsIgnoreCase(StringUtil.trim(conn.getProperty("Format"))) ? "json" : "atom");
		String cookies = getCookies(conn, props);
		if (!StringUtil.isEmpty(cookies)) {
			props.setValue("cookies", cookies);
		}
	}

	private static String getCookies(ExcelConnection conn, PropertySet props) throws DataException
	{
		String cookies = conn.getProperty("Cookies");
		String user = conn.getProperty("User");
		String password = conn.getProperty("Password");
		if (!StringUtil.isEmpty(cookies) || StringUtil.isEmpty(user) || StringUtil.isEmpty(password)) {
			return cookies;
		}
		synchronized (conn) {
			if (conn.signInCookies == null) {
				conn.signInCookies = OnlineAuthenticator.getSharePointCookies(user, password, conn.getProperty("URL"), null, false, HttpConfig.from(props::getValue), conn);
			}
			return conn.signInCookies;
		}
	}
}
