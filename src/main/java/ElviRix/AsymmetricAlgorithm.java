// An asymmetric (public-key) algorithm made by a CryptoProvider.
package ElviRix;

public abstract class AsymmetricAlgorithm
{
}
