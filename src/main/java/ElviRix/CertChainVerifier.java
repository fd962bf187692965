/*
 * Decides whether a certificate is accepted against a set of candidate certificates, throwing
 * CertificateVerificationException with code 690 on any failure. verifyChain checks validity and
 * accepts a self-signed certificate only when it is itself a candidate. Otherwise it splits the
 * candidates into self-signed roots and intermediates, builds a PKIX path from them, and then
 * looks the certificate up in the CRLs named by its distribution-points extension. Path building
 * runs before the CRL lookup, so a certificate without a path never causes CRL downloads.
 */
package ElviRix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Vector;

class CertChainVerifier {
   /**
    * A null certificate or an empty candidate list returns without any check. Any nonzero
    * checkValidity result is reported as expiry.
    */
   public static void verifyChain(CertificateInfo certificate, Vector<CertificateInfo> candidates) throws CertificateVerificationException {
      if (certificate != null) {
         if (candidates.size() != 0) {
            if (certificate.checkValidity() != 0) {
               throw new CertificateVerificationException(690, "The certificate is expired.");
            } else if (isSelfSigned(certificate) && candidates.stream().anyMatch(c -> c.getCertificate().equals(certificate.getCertificate()))) {
               // A self-signed certificate passes only when it is itself among the trusted candidates
               return;
            } else {
               // Self-signed candidates become trust anchors, the rest serve as intermediates
               Vector<CertificateInfo> roots = new Vector<CertificateInfo>();
               Vector<CertificateInfo> intermediates = new Vector<CertificateInfo>();

               for(int i = 0; i < candidates.size(); ++i) {
                  if (isSelfSigned(candidates.get(i))) {
                     roots.add(candidates.get(i));
                  } else {
                     intermediates.add(candidates.get(i));
                  }
               }

               buildChain(certificate, roots, intermediates);
               checkCrl(certificate);
            }
         }
      }
   }

   /**
    * Reads the whole body at url as bytes and turns it into a String in the given charset.
    * checkCrl passes ISO-8859-1, which maps each byte to one char and back, so the binary CRL
    * survives the round trip to bytes.
    */
   private static String fetchUrlContent(String url, String charset, int timeout) throws IOException {
      UrlFetcher fetcher = new UrlFetcher(null, new Object());
      fetcher.setTimeout(timeout);
      fetcher.open(url);
      byte[] content = fetcher.readBytes();
      return new String(content, charset);
   }

   /**
    * Counts the certificate as self-signed when its signature verifies with the key from its own
    * getPublicKey; any exception, such as a signature mismatch, yields false.
    */
   private static boolean isSelfSigned(CertificateInfo certificate) {
      try {
         certificate.getCertificate().verify(certificate.getPublicKey());
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * The selector targets exactly this certificate, and the PKIX builder searches the
    * intermediates for a path to one of the roots. Revocation is disabled here because checkCrl
    * does its own CRL lookup afterwards. An empty roots set makes the PKIXBuilderParameters
    * constructor throw, and a missing path makes build throw; both land in the catch and are
    * reported through describe.
    */
   private static void buildChain(CertificateInfo certificate, Vector<CertificateInfo> roots, Vector<CertificateInfo> intermediates) throws CertificateVerificationException {
      X509CertSelector selector = new X509CertSelector();
      selector.setCertificate(certificate.getCertificate());
      HashSet<TrustAnchor> anchors = new HashSet<TrustAnchor>();

      for(int i = 0; i < roots.size(); ++i) {
         // The null argument gives the anchor no name constraints.
         anchors.add(new TrustAnchor(roots.get(i).getCertificate(), null));
      }

      HashSet<X509Certificate> intermediateCerts = new HashSet<X509Certificate>();

      for(int i = 0; i < intermediates.size(); ++i) {
         intermediateCerts.add(intermediates.get(i).getCertificate());
      }

      try {
         PKIXBuilderParameters parameters = new PKIXBuilderParameters(anchors, selector);
         parameters.setRevocationEnabled(false);
         CollectionCertStoreParameters storeParameters = new CollectionCertStoreParameters(intermediateCerts);
         parameters.addCertStore(CertStore.getInstance("Collection", storeParameters));
         CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
         PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult)builder.build(parameters);
         if (result == null) {
            throw new CertificateVerificationException(690, "Faile to build certificate chain.");
         }
      } catch (Exception e) {
         throw new CertificateVerificationException(690, CertificateVerificationException.describe(e));
      }
   }

   /**
    * Downloads each CRL the certificate names and throws when that CRL lists it. URLs without an
    * http or https scheme are skipped. Network or parse failures end in the generic CRL error.
    */
   private static void checkCrl(CertificateInfo certificate) throws CertificateVerificationException {
      try {
         X509Certificate x509 = certificate.getCertificate();
         Vector<String> urls = getCrlUrls(certificate);

         for(int i = 0; i < urls.size(); ++i) {
            String url = urls.get(i).trim();
            if (url.startsWith("http://") || url.startsWith("https://")) {
               String content = fetchUrlContent(url, "ISO-8859-1", 0);
               ByteArrayInputStream stream = new ByteArrayInputStream(content.getBytes("ISO-8859-1"));
               CertificateFactory factory = CertificateFactory.getInstance("X.509");
               X509CRL crl = (X509CRL)factory.generateCRL(stream);
               if (crl.isRevoked(x509)) {
                  throw new CertificateVerificationException(690, "The certificate is revoked by CRL:" + url);
               }
            }
         }
      } catch (Exception e) {
         throw new CertificateVerificationException(690, "Failed to verify CRL.");
      }
   }

   /**
    * Returns an empty vector when the certificate lacks the extension. Otherwise the extension
    * bytes go through Asn1Reader, its content is decoded as distribution points starting at offset
    * 0, and each point contributes its uri in order.
    */
   private static Vector<String> getCrlUrls(CertificateInfo certificate) {
      Vector<String> urls = new Vector<String>();
      // CRL Distribution Points extension
      byte[] extension = certificate.getExtensionValue("2.5.29.31");
      if (extension != null && extension.length != 0) {
         Asn1Reader reader = new Asn1Reader(extension);
         reader.parse(extension);
         CrlDistributionPoints points = new CrlDistributionPoints();
         points.decode(reader.content, 0);

         for(int i = 0; i < points.size(); ++i) {
            DistributionPoint point = points.get(i);
            urls.add(point.uri);
         }

         return urls;
      } else {
         return urls;
      }
   }
}
