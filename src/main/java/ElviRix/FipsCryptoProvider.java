/*
 * A crypto provider that offers only a fixed set of algorithm names and builds algorithm objects
 * for them, most of them tied to the BCFIPS JCA provider. The constructor fills lower-case name
 * lists, and each create method lower-cases the requested name before matching, so lookups ignore
 * case. Names that are not accepted raise CryptoException, and md5 and md2 get a message naming
 * FIPS compliance mode.
 */
package ElviRix;

import java.util.List;
import java.util.Vector;

class FipsCryptoProvider extends CryptoProvider
{
	/**
	 * Lower-case algorithm names, filled once in the constructor; the getters return these same
	 * list objects.
	 */
	private List asymmetricAlgorithms;

	private List hashAlgorithms;

	private List keyedHashAlgorithms;

	private List randomAlgorithms;

	private List symmetricAlgorithms;

	public FipsCryptoProvider()
	{
		asymmetricAlgorithms = new Vector();
		hashAlgorithms = new Vector();
		keyedHashAlgorithms = new Vector();
		randomAlgorithms = new Vector();
		symmetricAlgorithms = new Vector();

		asymmetricAlgorithms.add("dsa");
		asymmetricAlgorithms.add("ecdsa");
		asymmetricAlgorithms.add("rsa");

		// Each SHA-2 size is listed with and without a hyphen so both spellings match.
		hashAlgorithms.add("sha1");
		hashAlgorithms.add("sha224");
		hashAlgorithms.add("sha-224");
		hashAlgorithms.add("sha256");
		hashAlgorithms.add("sha-256");
		hashAlgorithms.add("sha384");
		hashAlgorithms.add("sha-384");
		hashAlgorithms.add("sha512");
		hashAlgorithms.add("sha-512");

		keyedHashAlgorithms.add("hmacsha1");
		keyedHashAlgorithms.add("hmacsha224");
		keyedHashAlgorithms.add("hmacsha256");
		keyedHashAlgorithms.add("hmacsha384");
		keyedHashAlgorithms.add("hmacsha512");

		randomAlgorithms.add("default");
		randomAlgorithms.add("nonceandiv");

		symmetricAlgorithms.add("aes");
		symmetricAlgorithms.add("aes-gcm");
		symmetricAlgorithms.add("3des");
		symmetricAlgorithms.add("tripledes");
	}

	@Override
	public String getProviderName()
	{
		return "Acme Labs FIPS-Compliant Crypto Provider";
	}

	@Override
	public List getAsymmetricAlgorithms()
	{
		return asymmetricAlgorithms;
	}

	@Override
	public List getKeyedHashAlgorithms()
	{
		return keyedHashAlgorithms;
	}

	@Override
	public List getSymmetricAlgorithms()
	{
		return symmetricAlgorithms;
	}

	@Override
	public AsymmetricAlgorithm createAsymmetricAlgorithm(String name) throws CryptoException
	{
		String lowerName = name.toLowerCase();

		// ecdh is accepted here even though it is not in the advertised list.
		if (asymmetricAlgorithms.contains(lowerName) || lowerName.equals("ecdh"))
			return new FipsAsymmetricAlgorithm(lowerName);

		throw new CryptoException("Could not create asymmetric algorithm: \"" + name + "\" not supported.");
	}

	@Override
	public HashAlgorithm createHashAlgorithm(String name) throws CryptoException
	{
		String lowerName = name.toLowerCase();
		if(hashAlgorithms.contains(lowerName))
			return new JcaHashAlgorithm(lowerName, "BCFIPS");
			
		if(lowerName.equals("md5") || lowerName.equals("md2"))
			throw new CryptoException("Hash algorithm \"" + name + "\" is not supported in FIPS compliance mode.");
			
		throw new CryptoException("Could not create hash algorithm: \"" + name + "\" not supported.");
	}

	@Override
	public HashAlgorithm createDigestAlgorithm(String name) throws CryptoException
	{
		// Digests and hashes share one set of names and one construction path.
		return createHashAlgorithm(name);
	}

	@Override
	public KeyedHashAlgorithm createKeyedHashAlgorithm(String name) throws CryptoException
	{
		String lowerName = name.toLowerCase();
		if (keyedHashAlgorithms.contains(lowerName))
			return new FipsKeyedHashAlgorithm(lowerName);
		
		throw new CryptoException("Could not create keyed hash algorithm: \"" + name + "\" not supported.");
	}

	@Override
	public RandomNumberGenerator createRandomNumberGenerator(String name) throws CryptoException
	{
		String lowerName = name.toLowerCase();
		// rng is an alias for the default generator.
		if (lowerName.equals("rng"))
			lowerName = "default";
		
		if (randomAlgorithms.contains(lowerName))
			return new FipsRandomNumberGenerator(lowerName);
		
		throw new CryptoException("Could not create random number generator: \"" + name + "\" not supported.");
	}

	@Override
	public SymmetricAlgorithm createSymmetricAlgorithm(String name) throws CryptoException
	{
		String lowerName = name.toLowerCase();

		// Symmetric names are matched directly rather than through the list, so the unlisted
		// aesgcm and aes-ccm are accepted as well; the GCM and CCM names go to the AEAD class.
		if (lowerName.equals("aes") || lowerName.equals("3des") || lowerName.equals("tripledes"))
			return new JcaSymmetricAlgorithm(lowerName, "BCFIPS");
			
		if (lowerName.equals("aes-gcm") || lowerName.equals("aesgcm") || lowerName.equals("aes-ccm"))
			return new JcaAeadAlgorithm(lowerName, "BCFIPS");
				
		throw new CryptoException("Could not create symmetric algorithm: \"" + name + "\" not supported.");
	}
}
