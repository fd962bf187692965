// A random number generator bound to the BCFIPS SecureRandom of its name.
package ElviRix;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

class FipsRandomNumberGenerator extends RandomNumberGenerator
{
  final SecureRandom random;

  FipsRandomNumberGenerator(String name) throws CryptoException
  {
    BcFips.register();
    try
    {
      random = SecureRandom.getInstance(name, BcFips.NAME);
    }
    catch (GeneralSecurityException e)
    {
      throw new CryptoException(e.getMessage());
    }
  }
}
