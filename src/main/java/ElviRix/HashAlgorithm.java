// A hash (message digest) algorithm made by a CryptoProvider.
package ElviRix;

public abstract class HashAlgorithm
{
}
