/*
 * Abstract cipher contract: set up from key parameters, split input into blocks, and join blocks
 * back into bytes.
 */
package ElviRix;

public abstract class BlockCipherBase extends AsymmetricAlgorithm {
	public abstract void initCipher(KeyParameters parameters)
			throws CryptoException;

	public abstract byte[][] splitBlocks(byte[] data)
			throws CryptoException;

	public abstract byte[] combineBlocks(byte[][] blocks)
			throws CryptoException;
}
