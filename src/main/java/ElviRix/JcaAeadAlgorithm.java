// An AEAD cipher: AES in the GCM or CCM mode that its name ends with, bound in the given provider.
package ElviRix;

class JcaAeadAlgorithm extends JcaSymmetricAlgorithm
{
  JcaAeadAlgorithm(String name, String provider) throws CryptoException
  {
    super("AES/" + name.substring(name.length() - 3).toUpperCase() + "/NoPadding", provider);
  }
}
