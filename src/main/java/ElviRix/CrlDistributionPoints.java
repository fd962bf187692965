/*
 * The CRL distribution points extension (RFC 5280, 4.2.1.13) read from its DER: one
 * DistributionPoint for each URI in a point's full name.
 */
package ElviRix;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

class CrlDistributionPoints extends Vector<DistributionPoint>
{
	private static final int SEQUENCE = 0x30;
	private static final int FULL_NAME = 0xA0; // [0] distributionPoint, and [0] fullName inside it
	private static final int URI = 0x86;       // [6] uniformResourceIdentifier

	/** Reads the SEQUENCE OF DistributionPoint at offset; returns the offset after it. */
	int decode(byte[] data, int offset)
	{
		Asn1Reader reader = new Asn1Reader(data);
		if (!reader.readHeader(offset) || reader.tag != SEQUENCE)
			return offset;
		int end = reader.end;
		for (int pos = reader.start; pos < end && reader.readHeader(pos); pos = reader.end) {
			if (reader.tag == SEQUENCE)
				readPoint(data, reader.start, reader.end);
		}
		return end;
	}

	private void readPoint(byte[] data, int pos, int end)
	{
		Asn1Reader reader = new Asn1Reader(data);
		if (!reader.readHeader(pos) || reader.tag != FULL_NAME || reader.end > end)
			return; // no distributionPoint: only reasons or cRLIssuer
		if (!reader.readHeader(reader.start) || reader.tag != FULL_NAME)
			return; // a name relative to the CRL issuer
		int namesEnd = reader.end;
		for (int p = reader.start; p < namesEnd && reader.readHeader(p); p = reader.end) {
			if (reader.tag == URI)
				add(new DistributionPoint(new String(data, reader.start, reader.end - reader.start, StandardCharsets.US_ASCII)));
		}
	}
}
