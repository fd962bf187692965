// The checked error of the crypto classes: an unsupported name or a provider failure.
package ElviRix;

public class CryptoException extends Exception
{
  public CryptoException(String message)
  {
    super(message);
  }
}
