/*
 * One primitive DER field of an element: a tag (OCTET STRING unless set) and its value bytes.
 */
package ElviRix;

import java.util.Arrays;

class EncodedField
{
	int tag = 4;
	byte[] value = new byte[0];
	/** Whether the last decode read a whole field. */
	boolean decoded;

	void encode(EncodingBuffer target)
	{
		EncodingBuffer field = new EncodingBuffer();
		field.append(value);
		field.wrapWithTag(tag);
		target.append(field.toBytes());
	}

	/** Reads the field at offset; returns the offset after it, or offset itself when it is cut short. */
	int decode(byte[] data, int offset)
	{
		Asn1Reader reader = new Asn1Reader(data);
		decoded = reader.readHeader(offset);
		if (!decoded)
			return offset;
		tag = reader.tag;
		value = Arrays.copyOfRange(data, reader.start, reader.end);
		return reader.end;
	}
}
