/*
 * A constructed DER element: its tag and length frame the fields that a subclass encodes and decodes.
 */
package ElviRix;

abstract class EncodedElement
{
	int tag;
	/** Where the content of the element last decoded ends. */
	int end;

	public abstract void encode(EncodingBuffer target) throws ProcessingException;

	/**
	 * Decodes the element at the start of data: reads its header, then its content. Returns where
	 * decoding stopped; 0 when the header is not this element's or is cut short.
	 */
	public int decode(byte[] data)
	{
		Asn1Reader reader = new Asn1Reader(data);
		reader.readHeader(0); // a content cut short still decodes as far as it goes
		if (reader.start == 0 || reader.tag != tag)
			return 0;
		end = reader.end;
		return decode(data, reader.start);
	}

	/** Decodes the content from offset; returns where decoding stopped. */
	protected abstract int decode(byte[] data, int offset);

	/** Passes over the fields after offset that the element does not know; returns the end of its content. */
	protected int decodeRemainder(byte[] data, int offset)
	{
		return Math.max(offset, end);
	}
}
