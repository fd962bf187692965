// An asymmetric algorithm bound to the BCFIPS key pair generator of its name.
package ElviRix;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;

class FipsAsymmetricAlgorithm extends AsymmetricAlgorithm
{
  final KeyPairGenerator generator;

  FipsAsymmetricAlgorithm(String name) throws CryptoException
  {
    BcFips.register();
    try
    {
      generator = KeyPairGenerator.getInstance(name, BcFips.NAME);
    }
    catch (GeneralSecurityException e)
    {
      throw new CryptoException(e.getMessage());
    }
  }
}
