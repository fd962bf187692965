/*
 * Checks that FipsCryptoProvider builds each algorithm it lists, with the name in any case, on the
 * BCFIPS provider, and refuses names it does not support or that FIPS mode forbids. providerOf
 * reads the provider from the JCA object each wrapper exposes, so one loop per algorithm family
 * can check every listed name.
 */
package ElviRix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class FipsCryptoProviderTest
{
  /**
   * One provider instance serves every test, its create methods called with varying names.
   */
  private final FipsCryptoProvider provider = new FipsCryptoProvider();

  private static String providerOf(Object algorithm)
  {
    // The checks run from the specific wrappers down to JcaSymmetricAlgorithm last, which the
    // final cast assumes; any other type fails with ClassCastException.
    if (algorithm instanceof FipsAsymmetricAlgorithm a) return a.generator.getProvider().getName();
    if (algorithm instanceof JcaHashAlgorithm h) return h.digest.getProvider().getName();
    if (algorithm instanceof FipsKeyedHashAlgorithm k) return k.mac.getProvider().getName();
    if (algorithm instanceof FipsRandomNumberGenerator r) return r.random.getProvider().getName();
    return ((JcaSymmetricAlgorithm) algorithm).cipher.getProvider().getName();
  }

  @Test
  void everyAcceptedNameInAnyCaseGivesItsAlgorithmBoundToBcfips() throws CryptoException
  {
    // Upper-casing the listed names shows that the lookup ignores case.
    for (Object name : provider.getAsymmetricAlgorithms())
      assertEquals("BCFIPS", providerOf(provider.createAsymmetricAlgorithm(((String) name).toUpperCase())));
    // Digest names are given with and without the hyphen and in mixed case.
    for (String name : List.of("SHA1", "Sha224", "SHA-224", "sha256", "SHA-256", "SHA384", "sha-384", "SHA512", "Sha-512"))
      assertEquals("BCFIPS", providerOf(provider.createDigestAlgorithm(name)));
    for (Object name : provider.getKeyedHashAlgorithms())
      assertEquals("BCFIPS", providerOf(provider.createKeyedHashAlgorithm(((String) name).toUpperCase())));
    for (Object name : provider.getSymmetricAlgorithms())
      assertEquals("BCFIPS", providerOf(provider.createSymmetricAlgorithm(((String) name).toUpperCase())));
    for (String name : List.of("Default", "NonceAndIV"))
      assertEquals("BCFIPS", providerOf(provider.createRandomNumberGenerator(name)));

    // These pin the JCA transformation behind each alias: ECDH stays ECDH, both AES AEAD spellings
    // give NoPadding modes, and 3DES maps to DESede.
    assertEquals("ECDH", ((FipsAsymmetricAlgorithm) provider.createAsymmetricAlgorithm("ECDH")).generator.getAlgorithm());
    assertEquals("AES/GCM/NoPadding", ((JcaAeadAlgorithm) provider.createSymmetricAlgorithm("AesGcm")).cipher.getAlgorithm());
    assertEquals("AES/CCM/NoPadding", ((JcaAeadAlgorithm) provider.createSymmetricAlgorithm("aes-ccm")).cipher.getAlgorithm());
    assertEquals("DESede", ((JcaSymmetricAlgorithm) provider.createSymmetricAlgorithm("3DES")).cipher.getAlgorithm());
    // The name RNG maps to the random source whose algorithm reports as default.
    assertEquals("default", ((FipsRandomNumberGenerator) provider.createRandomNumberGenerator("RNG")).random.getAlgorithm());
  }

  @Test
  void md5AndMd2FailForFipsModeAndOtherNamesAreNotSupported()
  {
    // MD5 gets a message specific to FIPS mode, unlike an unknown name such as sha3 below.
    assertEquals("Hash algorithm \"MD5\" is not supported in FIPS compliance mode.",
      assertThrows(CryptoException.class, () -> provider.createHashAlgorithm("MD5")).getMessage());
    assertTrue(assertThrows(CryptoException.class, () -> provider.createDigestAlgorithm("md2")).getMessage().contains("FIPS compliance mode"));
    assertEquals("Could not create hash algorithm: \"sha3\" not supported.",
      assertThrows(CryptoException.class, () -> provider.createHashAlgorithm("sha3")).getMessage());
    // Names outside the lists, including dh and hmacmd5, fail with a message ending in not
    // supported.
    assertTrue(assertThrows(CryptoException.class, () -> provider.createSymmetricAlgorithm("des")).getMessage().endsWith("not supported."));
    assertTrue(assertThrows(CryptoException.class, () -> provider.createKeyedHashAlgorithm("hmacmd5")).getMessage().endsWith("not supported."));
    assertTrue(assertThrows(CryptoException.class, () -> provider.createAsymmetricAlgorithm("dh")).getMessage().endsWith("not supported."));
    assertTrue(assertThrows(CryptoException.class, () -> provider.createRandomNumberGenerator("sha1prng")).getMessage().endsWith("not supported."));
    // An unknown transformation already fails in the constructor, as a CryptoException.
    assertThrows(CryptoException.class, () -> new JcaSymmetricAlgorithm("nosuchcipher", "BCFIPS"));
  }
}
