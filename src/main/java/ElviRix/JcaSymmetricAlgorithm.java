// A symmetric cipher bound to the JCA cipher of its name (3des and tripledes are DESede) in the given provider.
package ElviRix;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

class JcaSymmetricAlgorithm extends SymmetricAlgorithm
{
  final Cipher cipher;

  JcaSymmetricAlgorithm(String name, String provider) throws CryptoException
  {
    BcFips.register();
    try
    {
      cipher = Cipher.getInstance(name.equals("3des") || name.equals("tripledes") ? "DESede" : name, provider);
    }
    catch (GeneralSecurityException e)
    {
      throw new CryptoException(e.getMessage());
    }
  }
}
