/*
 * Builds short-lived EC certificates with Bouncy Castle and runs CertChainVerifier.verifyChain
 * against them. A leaf signed by a root among the candidates passes, and so does a self-signed
 * certificate that is itself a candidate. Expiry, a missing issuer and revocation each raise
 * CertificateVerificationException. An empty candidate list lets even an expired certificate pass.
 * The revocation case serves a signed CRL from a local HTTP server at the leaf's distribution
 * point.
 */
package ElviRix;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CertChainVerifierTest
{
  /**
   * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
   */
  private static final long DAY = 86_400_000L;
  /**
   * One key pair signs every leaf subject and both "Other" self-signed certificates. A chain
   * failure in these tests therefore comes from the issuer, not from a different key.
   */
  private static final KeyPair ROOT_KEY = newKey(), LEAF_KEY = newKey();
  private static final X500Name ROOT = new X500Name("CN=Test Root");
  /**
   * Must follow ROOT_KEY and ROOT, because static fields initialize in order. This is a
   * self-signed root with serial 1, valid until one day ahead.
   */
  private static final CertificateInfo ROOT_CERT = cert(ROOT, ROOT_KEY, ROOT, ROOT_KEY, 1, 1);

  private static KeyPair newKey()
  {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(256);
      return generator.generateKeyPair();
    } catch (Exception e) {
      // Checked exceptions are wrapped so that the static field initializers can call this.
      throw new IllegalStateException(e);
    }
  }

  private static ContentSigner signer(PrivateKey key) throws Exception
  {
    return new JcaContentSignerBuilder("SHA256withECDSA").build(key);
  }

  /** A certificate valid from 2 days ago to `to` days ahead, with these CRL distribution point URIs. */
  private static CertificateInfo cert(X500Name subject, KeyPair subjectKey, X500Name issuer, KeyPair issuerKey, int serial,
    int to, String... crlUris)
  {
    try {
      long now = System.currentTimeMillis();
      // Validity runs from two days back to `to` days ahead. With to = -1, notAfter is one day
      // ago, so the certificate is already expired. With to = 1, it is valid for one more day.
      JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial),
        new Date(now - 2 * DAY), new Date(now + to * DAY), subject, subjectKey.getPublic());
      // The extension is added only when URIs are given. All of them go, in order, into the full
      // name of a single distribution point.
      if (crlUris.length > 0) {
        GeneralName[] names = new GeneralName[crlUris.length];
        for (int i = 0; i < names.length; i++)
          names[i] = new GeneralName(GeneralName.uniformResourceIdentifier, crlUris[i]);
        org.bouncycastle.asn1.x509.DistributionPoint point = new org.bouncycastle.asn1.x509.DistributionPoint(
          new DistributionPointName(new GeneralNames(names)), null, null);
        builder.addExtension(Extension.cRLDistributionPoints, false,
          new CRLDistPoint(new org.bouncycastle.asn1.x509.DistributionPoint[] { point }));
      }
      // The certificate is signed with the issuer's private key, so for a self-signed certificate
      // the subject and issuer keys are the same pair.
      X509Certificate x509 = new JcaX509CertificateConverter().getCertificate(builder.build(signer(issuerKey.getPrivate())));
      return new CertificateInfo(x509);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static CertificateInfo leaf(int serial, String... crlUris)
  {
    // Every leaf is issued by ROOT under ROOT_KEY and valid for one day. The serial makes each
    // subject distinct and is the number the CRL test revokes.
    return cert(new X500Name("CN=leaf " + serial), LEAF_KEY, ROOT, ROOT_KEY, serial, 1, crlUris);
  }

  private static Vector<CertificateInfo> candidates(CertificateInfo... certs)
  {
    return new Vector<>(java.util.List.of(certs));
  }

  @Test
  void passesALeafUnderARootAmongTheCandidatesAndATrustedSelfSignedCertificate() throws Exception
  {
    // An unrelated self-signed certificate among the candidates must not stop the leaf from
    // chaining to ROOT_CERT.
    CertificateInfo other = cert(new X500Name("CN=Other"), LEAF_KEY, new X500Name("CN=Other"), LEAF_KEY, 9, 1);
    CertChainVerifier.verifyChain(leaf(2), candidates(other, ROOT_CERT));
    CertChainVerifier.verifyChain(ROOT_CERT, candidates(other, ROOT_CERT));
  }

  @Test
  void failsAnExpiredCertificateAndOneWithoutAChainUnlessThereAreNoCandidates()
  {
    CertificateInfo expired = cert(new X500Name("CN=old"), LEAF_KEY, ROOT, ROOT_KEY, 5, -1);
    CertificateVerificationException e = assertThrows(CertificateVerificationException.class,
      () -> CertChainVerifier.verifyChain(expired, candidates(ROOT_CERT)));
    assertEquals("The certificate is expired.", e.getMessage());
    // Expiry is reported with code 690.
    assertEquals(690, e.getCode());

    // The leaf's issuer, ROOT, is absent from these candidates, so no chain can be built.
    CertificateInfo otherRoot = cert(new X500Name("CN=Other"), LEAF_KEY, new X500Name("CN=Other"), LEAF_KEY, 9, 1);
    e = assertThrows(CertificateVerificationException.class,
      () -> CertChainVerifier.verifyChain(leaf(2), candidates(otherRoot)));
    assertTrue(e.getMessage().startsWith("Failed to verify certificate chain: "), e.getMessage());
    // a self-signed certificate that is not among the candidates is not trusted
    assertThrows(CertificateVerificationException.class, () -> CertChainVerifier.verifyChain(ROOT_CERT, candidates(otherRoot)));

    // With no candidates, the expired certificate does not throw.
    assertDoesNotThrow(() -> CertChainVerifier.verifyChain(expired, new Vector<>()));
  }

  @Test
  void failsACertificateListedInTheCrlAtItsDistributionPoint() throws Exception
  {
    long now = System.currentTimeMillis();
    X509v2CRLBuilder crl = new X509v2CRLBuilder(ROOT, new Date(now - DAY));
    // Only serial 3 is revoked, so leaf(4) passes and leaf(3) fails.
    crl.addCRLEntry(BigInteger.valueOf(3), new Date(now - DAY), CRLReason.keyCompromise);
    // Signed with ROOT_KEY, so the CRL verifies against ROOT_CERT, which issued both leaves.
    byte[] der = crl.build(signer(ROOT_KEY.getPrivate())).getEncoded();

    // Port 0 lets the system pick a free port, and the server listens on loopback only.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/root.crl", exchange -> {
      // The declared length equals the DER byte count, so the client reads the whole CRL.
      exchange.sendResponseHeaders(200, der.length);
      exchange.getResponseBody().write(der);
      exchange.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/root.crl";
      // the CRL served there does not list serial 4; an ldap URI before the http one is passed over
      CertChainVerifier.verifyChain(leaf(4, url), candidates(ROOT_CERT));
      // Serial 3 is listed in the CRL, so verification fails with this fixed message.
      CertificateVerificationException e = assertThrows(CertificateVerificationException.class,
        () -> CertChainVerifier.verifyChain(leaf(3, "ldap:///CN=Test%20Root", url), candidates(ROOT_CERT)));
      assertEquals("Failed to verify CRL.", e.getMessage());
    } finally {
      // Stopped with no delay, inside finally, so the server stops even when an assertion fails.
      server.stop(0);
    }
  }
}
