/*
 * Encodes bytes. Mode 3 encodes; format 2 is URL encoding: bytes other than letters, digits and
 * . - * _ become %XX, a space %20. Other modes and formats are refused.
 */
package ElviRix;

import java.io.ByteArrayOutputStream;

public class Encoder extends ComponentBase
{
	private final Object owner;
	private byte[] input;
	private int mode;
	private int format;

	/** The owner is the object the encoder works for. */
	public Encoder(ComponentListener listener, Object owner)
	{
		super(listener);
		this.owner = owner;
	}

	public void setInput(byte[] input)
	{
		this.input = input;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public void setFormat(int format)
	{
		this.format = format;
	}

	public byte[] encode() throws VerifyException
	{
		if (input == null)
			throw new VerifyException("No input to encode.");
		if (mode != 3 || format != 2)
			throw new VerifyException("Unsupported encoding mode " + mode + " or format " + format + ".");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte b : input) {
			char c = (char) (b & 0xFF);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || ".-*_".indexOf(c) >= 0)
				out.write(c);
			else
				out.writeBytes(String.format("%%%02X", b & 0xFF).getBytes());
		}
		return out.toByteArray();
	}
}
