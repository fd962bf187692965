/*
 * Runs Diffie-Hellman key agreement through the BCFIPS provider using raw BigInteger values. One
 * call creates a private and public value pair for the given group. The other combines a peer's
 * public value with one's own private value into the shared secret. Both calls must use the same
 * prime and generator. Any provider or parameter error is rethrown as CryptoException with only
 * the original message.
 */
package ElviRix;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

public class DiffieHellman
{
  static { BcFips.register(); }

  // Returns the private value x and the public value y
  public static BigInteger[] generateKeyPair(BigInteger generator, BigInteger prime, int keySize)
    throws CryptoException
  {
    try
    {
      // keySize / 8 becomes the private value's length in bits, so a keySize of 2048 asks for a
      // 256-bit private value.
      DHParameterSpec parameterSpec = new DHParameterSpec(prime, generator, keySize / 8);

      KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("DH", "BCFIPS");
      keyPairGenerator.initialize(parameterSpec, SecureRandom.getInstance("DEFAULT", "BCFIPS"));

      KeyPair keyPair = keyPairGenerator.generateKeyPair();

      BigInteger[] values = new BigInteger[2];
      values[0] = ((DHPrivateKey)keyPair.getPrivate()).getX();
      values[1] = ((DHPublicKey)keyPair.getPublic()).getY();
      return values;
    }
    catch (Exception e)
    {
      throw new CryptoException(e.getMessage());
    }
  }

  public static byte[] computeSecret(BigInteger publicValue, BigInteger privateValue, BigInteger prime, BigInteger generator)
    throws CryptoException
  {
    try
    {
      // The spec constructors take the prime before the generator, the reverse of
      // generateKeyPair's parameter order.
      DHPublicKeySpec publicKeySpec = new DHPublicKeySpec(publicValue, prime, generator);
      DHPrivateKeySpec privateKeySpec = new DHPrivateKeySpec(privateValue, prime, generator);

      KeyFactory keyFactory = KeyFactory.getInstance("DH", "BCFIPS");

      PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
      PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);

      KeyAgreement keyAgreement = KeyAgreement.getInstance("DH", "BCFIPS");

      keyAgreement.init(privateKey);
      // Passing true as the last phase completes the two-party agreement in a single step.
      keyAgreement.doPhase(publicKey, true);

      return keyAgreement.generateSecret();
    }
    catch (Exception e) {
      throw new CryptoException(e.getMessage());
    }
  }
}
