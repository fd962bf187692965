/*
 * Looks up algorithm names and dotted object identifier strings in both directions, through a
 * fixed table searched from the start. Matching is exact and case-sensitive. Null, empty or
 * unmatched input is returned unchanged.
 */
package ElviRix;

class AlgorithmOidMap
{
  public String name = "";
  public String oid = "";
  /**
   * Several names share one identifier; for example RC2, RC2CBC40, RC2CBC64, RC2CBC128 and RC2CBC
   * all map to 1.2.840.113549.3.2.
   */
  private static final AlgorithmOidMap[] ENTRIES = { new AlgorithmOidMap("RC2", "1.2.840.113549.3.2"), new AlgorithmOidMap("RC2CBC40", "1.2.840.113549.3.2"), new AlgorithmOidMap("RC2CBC64", "1.2.840.113549.3.2"), new AlgorithmOidMap("RC2CBC128", "1.2.840.113549.3.2"), new AlgorithmOidMap("SHA1", "1.3.14.3.2.26"), new AlgorithmOidMap("MD2", "1.2.840.113549.2.2"), new AlgorithmOidMap("MD5", "1.2.840.113549.2.5"), new AlgorithmOidMap("MD2RSA", "1.2.840.113549.1.1.2"), new AlgorithmOidMap("MD4RSA", "1.2.840.113549.1.1.3"), new AlgorithmOidMap("MD5RSA", "1.2.840.113549.1.1.4"), new AlgorithmOidMap("SHA1RSA", "1.2.840.113549.1.1.5"), new AlgorithmOidMap("RC2CBC", "1.2.840.113549.3.2"), new AlgorithmOidMap("RC4", "1.2.840.113549.3.4"), new AlgorithmOidMap("DES", "1.3.14.3.2.7"), new AlgorithmOidMap("3DES", "1.2.840.113549.3.7"), new AlgorithmOidMap("DESCBC", "1.3.14.3.2.7"), new AlgorithmOidMap("3DESCBC", "1.3.14.3.2.7"), new AlgorithmOidMap("DES_EDE3_CBC", "1.2.840.113549.3.7"), new AlgorithmOidMap("AES", "2.16.840.1.101.3.4.1.2"), new AlgorithmOidMap("AESCBC128", "2.16.840.1.101.3.4.1.2"), new AlgorithmOidMap("AESCBC192", "2.16.840.1.101.3.4.1.22"), new AlgorithmOidMap("AESCBC256", "2.16.840.1.101.3.4.1.42"), new AlgorithmOidMap("AESGCM", "2.16.840.1.101.3.4.1.6"), new AlgorithmOidMap("AESGCM128", "2.16.840.1.101.3.4.1.6"), new AlgorithmOidMap("AESGCM192", "2.16.840.1.101.3.4.1.26"), new AlgorithmOidMap("AESGCM256", "2.16.840.1.101.3.4.1.46"), new AlgorithmOidMap("SHA256", "2.16.840.1.101.3.4.2.1"), new AlgorithmOidMap("SHA-256", "2.16.840.1.101.3.4.2.1"), new AlgorithmOidMap("SHA384", "2.16.840.1.101.3.4.2.2"), new AlgorithmOidMap("SHA-384", "2.16.840.1.101.3.4.2.2"), new AlgorithmOidMap("SHA512", "2.16.840.1.101.3.4.2.3"), new AlgorithmOidMap("SHA-512", "2.16.840.1.101.3.4.2.3"), new AlgorithmOidMap("SHA224", "2.16.840.1.101.3.4.2.4"), new AlgorithmOidMap("SHA-224", "2.16.840.1.101.3.4.2.4") };

  public AlgorithmOidMap(String name, String oid) {
    this.name = name; this.oid = oid; } 
  /**
   * The first exact name match wins. So "sha256" is not found and comes back as is, while
   * "SHA-256" and "SHA256" give the same identifier.
   */
  static String toOid(String name) { if ((name != null) && (name.length() > 0)) {
      for (int i = 0; i < ENTRIES.length; i++) {
        if (name.equals(ENTRIES[i].name)) {
          return ENTRIES[i].oid;
        }
      }
      return name;
    }
    return name; } 
  /**
   * Because the first matching entry wins, a shared identifier always maps back to the earliest
   * name in the table. For example, 1.2.840.113549.3.2 yields RC2, and 2.16.840.1.101.3.4.2.1
   * yields SHA256, not SHA-256.
   */
  static String toName(String oid) { if ((oid != null) && (oid.length() > 0)) {
      for (int i = 0; i < ENTRIES.length; i++) {
        if (oid.equals(ENTRIES[i].oid)) {
          return ENTRIES[i].name;
        }
      }
      return oid;
    }
    return oid;
  }
}
