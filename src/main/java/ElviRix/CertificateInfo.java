/*
 * An X.509 certificate as the certificate checks see it: the certificate, its key, its validity now
 * and its extensions.
 */
package ElviRix;

import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

class CertificateInfo
{
	private final X509Certificate certificate;

	CertificateInfo(X509Certificate certificate)
	{
		this.certificate = certificate;
	}

	X509Certificate getCertificate()
	{
		return certificate;
	}

	PublicKey getPublicKey()
	{
		return certificate.getPublicKey();
	}

	/** 0 when the certificate is valid now, 1 when it has expired, -1 when it is not valid yet. */
	int checkValidity()
	{
		try {
			certificate.checkValidity();
			return 0;
		} catch (CertificateExpiredException e) {
			return 1;
		} catch (CertificateNotYetValidException e) {
			return -1;
		}
	}

	/** The DER of the extension with this OID (an OCTET STRING around its value), or null. */
	byte[] getExtensionValue(String oid)
	{
		return certificate.getExtensionValue(oid);
	}
}
