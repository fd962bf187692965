package ElviRix;

/**
 * Sink that accepts a slice of a byte array given by offset and length.
 */
public abstract interface ByteWriter
{
  public abstract void write(byte[] data, int offset, int length);
}
