/*
 * The DER bytes of elements being encoded: appended in order, and wrapped in a tag and length.
 */
package ElviRix;

import java.io.ByteArrayOutputStream;

class EncodingBuffer
{
	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	void append(byte[] data)
	{
		bytes.write(data, 0, data.length);
	}

	/** Makes what the buffer holds the content of one element with this tag. */
	void wrapWithTag(int tag)
	{
		byte[] content = bytes.toByteArray();
		bytes = new ByteArrayOutputStream();
		bytes.write(tag);
		writeLength(content.length);
		append(content);
	}

	byte[] toBytes()
	{
		return bytes.toByteArray();
	}

	/** The short form below 128, else 0x80 + the count of length bytes, then the length big-endian. */
	private void writeLength(int length)
	{
		if (length < 0x80) {
			bytes.write(length);
			return;
		}
		int count = 0;
		for (int n = length; n != 0; n >>>= 8)
			count++;
		bytes.write(0x80 | count);
		for (int i = count - 1; i >= 0; i--)
			bytes.write(length >>> (8 * i));
	}
}
