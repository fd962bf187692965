// Registers the BCFIPS JCA provider of bc-fips, once, for the crypto classes that use it by name.
package ElviRix;

import java.security.Security;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

final class BcFips
{
  static final String NAME = "BCFIPS";

  static synchronized void register()
  {
    if (Security.getProvider(NAME) == null)
      Security.addProvider(new BouncyCastleFipsProvider());
  }
}
