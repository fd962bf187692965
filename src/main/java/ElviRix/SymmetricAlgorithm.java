// A symmetric cipher made by a CryptoProvider.
package ElviRix;

public abstract class SymmetricAlgorithm
{
}
