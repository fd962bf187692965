/*
 * Checks AlgorithmOidMap in both directions: a name maps to its OID, and an OID maps back to the
 * first name listed for it. Unknown text, "" and null come back unchanged.
 */
package ElviRix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AlgorithmOidMapTest
{
  @Test
  void mapsNamesToOidsAndBackWithTheFirstMatchWinning()
  {
    assertEquals("2.16.840.1.101.3.4.2.1", AlgorithmOidMap.toOid("SHA-256"));
    assertEquals("SHA256", AlgorithmOidMap.toName("2.16.840.1.101.3.4.2.1"));
    assertEquals("RC2", AlgorithmOidMap.toName("1.2.840.113549.3.2"));
    // The lookup is case-sensitive: lowercase "sha256" is not found, so it is returned as it is.
    assertEquals("sha256", AlgorithmOidMap.toOid("sha256"));
    assertEquals("", AlgorithmOidMap.toName(""));
    assertNull(AlgorithmOidMap.toOid(null));
  }
}
