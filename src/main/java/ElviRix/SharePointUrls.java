/*
 * Addresses of the Microsoft sign-in service that SharePoint Online sites use: the login host
 * for a site's host, and the user-realm and security token service URLs under it.
 */
package ElviRix;

public final class SharePointUrls
{
	private SharePointUrls()
	{
	}

	/** The login root that a SharePoint Online host (*.sharepoint.com) signs in at. */
	public static String getLoginRoot(String host)
	{
		return "https://login.microsoftonline.com";
	}

	/** Answers a POST of login=<user>&xml=1 with the user's RealmInfo (its STSAuthURL when federated). */
	public static String getRealmUrl(String loginRoot)
	{
		return loginRoot + "/GetUserRealm.srf";
	}

	/** The security token service that issues the BPOSIDCRL token. */
	public static String getStsUrl(String loginRoot)
	{
		return loginRoot + "/extSTS.srf";
	}
}
