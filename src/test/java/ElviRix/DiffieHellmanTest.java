/*
 * Checks DiffieHellman key agreement. Two key pairs made in one 2048-bit group must reach the same
 * secret from either side. A group too small for the requested size must fail with exactly the
 * message the BCFIPS provider gives for the same parameters.
 */
package ElviRix;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPairGenerator;

import javax.crypto.spec.DHParameterSpec;

import org.junit.jupiter.api.Test;

class DiffieHellmanTest
{
  // The 2048-bit MODP group of RFC 3526 (group 14), generator 2.
  private static final BigInteger PRIME = new BigInteger(
    "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
    + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
    + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
    + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
    + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
    + "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
  private static final BigInteger TWO = BigInteger.TWO;

  @Test
  void twoPartiesOfOneGroupComputeTheSameSecret() throws CryptoException
  {
    // Each result holds the private exponent at index 0 and the public value at index 1, as the
    // g^x mod p check below confirms.
    BigInteger[] ann = DiffieHellman.generateKeyPair(TWO, PRIME, 2048);
    BigInteger[] bob = DiffieHellman.generateKeyPair(TWO, PRIME, 2048);
    assertEquals(TWO.modPow(ann[0], PRIME), ann[1]);

    byte[] secret = DiffieHellman.computeSecret(bob[1], ann[0], PRIME, TWO);
    // A 2048-bit prime gives a 256-byte secret, since 2048 / 8 = 256.
    assertEquals(256, secret.length);
    // Each side combines the other's public value with its own private one, so the two arrays must
    // match byte for byte.
    assertArrayEquals(secret, DiffieHellman.computeSecret(ann[1], bob[0], PRIME, TWO));
  }

  @Test
  void aBadParameterFailsWithTheProvidersMessage() throws Exception
  {
    BigInteger prime = BigInteger.valueOf(23), generator = BigInteger.valueOf(5);
    String message = assertThrows(CryptoException.class, () -> DiffieHellman.generateKeyPair(generator, prime, 64)).getMessage();

    // The same parameters go straight to the BCFIPS generator here, with private value length 8.
    // The equality below proves the wrapper passes the provider's text through unchanged rather
    // than writing its own.
    KeyPairGenerator direct = KeyPairGenerator.getInstance("DH", "BCFIPS");
    assertEquals(assertThrows(Exception.class, () -> {
      direct.initialize(new DHParameterSpec(prime, generator, 8));
      direct.generateKeyPair();
    }).getMessage(), message);
    assertTrue(message.contains("2^(l-1) <= p"), message);
  }
}
