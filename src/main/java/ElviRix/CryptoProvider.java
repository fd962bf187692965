// A named set of algorithms that builds algorithm objects by name.
package ElviRix;

import java.util.List;

/**
 * Abstract base for a named crypto provider whose subclasses list the names of their asymmetric,
 * keyed-hash and symmetric algorithms and build algorithm objects by name. The lists are raw List
 * values. Hash and digest creation both yield a HashAlgorithm, and each create method is declared
 * to throw CryptoException.
 */
public abstract class CryptoProvider
{
  public abstract String getProviderName();

  public abstract List getAsymmetricAlgorithms();

  public abstract List getKeyedHashAlgorithms();

  public abstract List getSymmetricAlgorithms();

  public abstract AsymmetricAlgorithm createAsymmetricAlgorithm(String name) throws CryptoException;

  public abstract HashAlgorithm createHashAlgorithm(String name) throws CryptoException;

  public abstract HashAlgorithm createDigestAlgorithm(String name) throws CryptoException;

  public abstract KeyedHashAlgorithm createKeyedHashAlgorithm(String name) throws CryptoException;

  public abstract RandomNumberGenerator createRandomNumberGenerator(String name) throws CryptoException;

  public abstract SymmetricAlgorithm createSymmetricAlgorithm(String name) throws CryptoException;
}
