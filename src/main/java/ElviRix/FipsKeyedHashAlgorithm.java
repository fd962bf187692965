// A keyed hash algorithm bound to the BCFIPS MAC of its name.
package ElviRix;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;

class FipsKeyedHashAlgorithm extends KeyedHashAlgorithm
{
  final Mac mac;

  FipsKeyedHashAlgorithm(String name) throws CryptoException
  {
    BcFips.register();
    try
    {
      mac = Mac.getInstance(name, BcFips.NAME);
    }
    catch (GeneralSecurityException e)
    {
      throw new CryptoException(e.getMessage());
    }
  }
}
