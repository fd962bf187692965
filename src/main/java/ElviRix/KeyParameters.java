// The key material a BlockCipherBase is set up from.
package ElviRix;

public interface KeyParameters
{
}
