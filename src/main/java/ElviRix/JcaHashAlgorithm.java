// A hash algorithm bound to the JCA message digest of its name in the given provider.
package ElviRix;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

class JcaHashAlgorithm extends HashAlgorithm
{
  final MessageDigest digest;

  JcaHashAlgorithm(String name, String provider) throws CryptoException
  {
    BcFips.register();
    try
    {
      digest = MessageDigest.getInstance(name, provider);
    }
    catch (GeneralSecurityException e)
    {
      throw new CryptoException(e.getMessage());
    }
  }
}
