/*
 * Signs in to SharePoint Online through OnlineAuthenticator against a local HTTPS server that
 * StandInServer starts once before the tests and stops after them. Each test calls
 * getSharePointCookies or getFederatedCookies with an account, password and site. It then checks
 * either the cookie text returned or, through message, the text of the DataException thrown.
 * Passing true as the boolean argument asks for the federated route, which succeeds for the
 * federated account and fails for the managed one.
 */
package ElviRix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.time.Instant;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import stub.StandInServer;

// SharePoint Online sign-in against the stand-in (stubs/data/signin.txt holds the accounts).
class OnlineAuthenticatorTest
{
	static final String SITE = "https://contoso.sharepoint.com/sites/sales";
	static final String ANN = "ann@contoso.onmicrosoft.com";
	static final String BOB = "bob@fabrikam.com";
	/**
	 * The federated domain's token service endpoint is passed explicitly only to
	 * getFederatedCookies; getSharePointCookies with true reaches the same service without being
	 * given it.
	 */
	static final String FABRIKAM_STS = "https://sts.fabrikam.com/adfs/services/trust/2005/usernamemixed";
	static StandInServer server;

	@BeforeAll
	static void start() throws Exception
	{
		// Port 443 is the default HTTPS port, which the https site URLs imply because they name no
		// port.
		server = StandInServer.start(443, Paths.get("target/standin"));
	}

	@AfterAll
	static void stop()
	{
		server.stop();
	}

	/**
	 * assertThrows fails the test if call throws nothing or throws another exception type;
	 * otherwise the DataException's message is returned for prefix or equality checks.
	 */
	static String message(Executable call)
	{
		return assertThrows(DataException.class, call).getMessage();
	}

	@Test
	void managedUserGetsSpoidcrlCookie() throws Exception
	{
		String cookies = OnlineAuthenticator.getSharePointCookies(ANN, "Contoso-2026", SITE, null, false, null, null);
		// The whole string must be a single SPOIDCRL pair whose value is 32 lowercase hex digits,
		// with nothing before or after it.
		assertTrue(cookies.matches("SPOIDCRL=[0-9a-f]{32}"), cookies);
	}

	@Test
	void federatedUserGetsSpoidcrlCookieThroughRealmSts() throws Exception
	{
		String cookies = OnlineAuthenticator.getSharePointCookies(BOB, "Fabrikam-2026", SITE, null, true, null, null);
		assertTrue(cookies.matches("SPOIDCRL=[0-9a-f]{32}"), cookies);
	}

	@Test
	void federatedCookiesAndExpiry() throws Exception
	{
		// The result holds two strings: the cookie text with both FedAuth and rtFa, and their
		// expiry as an ISO-8601 instant, which must lie in the future.
		String[] result = OnlineAuthenticator.getFederatedCookies(BOB, "Fabrikam-2026", SITE, null, FABRIKAM_STS, "urn:sharepoint:contoso", null);
		assertTrue(result[0].contains("FedAuth=") && result[0].contains("rtFa="), result[0]);
		assertTrue(Instant.parse(result[1]).isAfter(Instant.now()), result[1]);
		// a password with XML's special characters goes into the request as text
		result = OnlineAuthenticator.getFederatedCookies("carol@fabrikam.com", "R&D<2026>", SITE, null, FABRIKAM_STS, "urn:sharepoint:contoso", null);
		assertTrue(result[0].contains("FedAuth="), result[0]);
	}

	@Test
	void signInFailures()
	{
		// A wrong password for the managed account surfaces only as an unrecognized response, so
		// just the prefix is compared.
		assertTrue(message(() -> OnlineAuthenticator.getSharePointCookies(ANN, "wrong", SITE, null, false, null, null))
			.startsWith("Unrecognized response when getting SharePoint online security cookies"));
		// An empty username gets its own message instead of a generic sign-in failure.
		assertTrue(message(() -> OnlineAuthenticator.getSharePointCookies("", "Contoso-2026", SITE, null, false, null, null))
			.startsWith("Username is empty"));
		// a managed domain has no STS of its own to federate with
		assertTrue(message(() -> OnlineAuthenticator.getSharePointCookies(ANN, "Contoso-2026", SITE, null, true, null, null))
			.startsWith("Unrecognized response when getting SharePoint online SSO authentication URL"));
		// a site that answers without the IDCRL header
		assertTrue(message(() -> OnlineAuthenticator.getSharePointCookies(ANN, "Contoso-2026", "https://localhost/sites/sales", null, false, null, null))
			.startsWith("Cannot extract required information from IDCRL header., IdcrlType=, ServicePolicy=,"));
	}

	@Test
	void federatedStsFaultTextSurfaces()
	{
		String fault = "The user name or password is incorrect.";
		// For the federated account, the token service's fault text becomes the whole message.
		// This holds whether the service is called directly or reached through
		// getSharePointCookies, so the test uses equality rather than a prefix.
		assertEquals(fault, message(() -> OnlineAuthenticator.getFederatedCookies(BOB, "wrong", SITE, null, FABRIKAM_STS, "urn:sharepoint:contoso", null)));
		assertEquals(fault, message(() -> OnlineAuthenticator.getSharePointCookies(BOB, "wrong", SITE, null, true, null, null)));
	}
}
