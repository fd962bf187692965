/*
 * A small DER reader: the tag, length and content of one element, read from its header.
 */
package ElviRix;

import java.util.Arrays;

class Asn1Reader
{
	byte[] data;
	int tag;
	/** Where the element's content starts and ends in data. */
	int start;
	int end;
	/** The content of the element that parse read; null when the element is cut short. */
	byte[] content;

	Asn1Reader(byte[] data)
	{
		this.data = data;
	}

	/** Reads the element at the start of data and keeps the bytes inside it in content. */
	void parse(byte[] data)
	{
		this.data = data;
		content = readHeader(0) ? Arrays.copyOfRange(data, start, end) : null;
	}

	/**
	 * Reads the header of the element at offset: its tag, and where its content starts and ends.
	 * A length byte below 128 is the length itself; 0x80 + n is followed by n bytes of length.
	 * False when data ends before the element does.
	 */
	boolean readHeader(int offset)
	{
		if (offset + 2 > data.length)
			return false;
		tag = data[offset] & 0xFF;
		int length = data[offset + 1] & 0xFF;
		int pos = offset + 2;
		if (length > 0x7F) {
			int count = length & 0x7F;
			if (count > 4 || pos + count > data.length)
				return false;
			length = 0;
			for (int i = 0; i < count; i++)
				length = (length << 8) | (data[pos++] & 0xFF);
			if (length < 0)
				return false;
		}
		start = pos;
		end = pos + length;
		return end <= data.length;
	}
}
