// A keyed hash (MAC) algorithm made by a CryptoProvider.
package ElviRix;

public abstract class KeyedHashAlgorithm
{
}
