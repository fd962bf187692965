// A random number generator made by a CryptoProvider.
package ElviRix;

public abstract class RandomNumberGenerator
{
}
