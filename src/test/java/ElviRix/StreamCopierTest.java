/*
 * Checks StreamCopier, which copies a TaskInput to a TaskOutput and either encodes to Base64 or
 * decodes from it, as its constructor flag says. run wires one input and one output, calls
 * execute, and returns what was written. The tests cover plain encoding, decoding of line-broken
 * text, and failures reported as ProcessingException with the output closed.
 */
package ElviRix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;

import org.junit.jupiter.api.Test;

class StreamCopierTest
{
  /**
   * The fixed seed gives the same 10000 bytes on each run, so failures repeat. 10000 = 3*3333 + 1,
   * so the encoded text ends with padding.
   */
  private static final byte[] DATA = new byte[10000];
  static { new Random(7).nextBytes(DATA); }

  private static byte[] run(boolean encode, InputStream in, ByteArrayOutputStream out) throws ProcessingException
  {
    StreamCopier copier = new StreamCopier(encode);
    copier.addInput(new TaskInput(in));
    copier.addOutput(new TaskOutput(out));
    copier.execute();
    return out.toByteArray();
  }

  @Test
  void encodeWritesTheBase64OfTheWholeInput() throws Exception
  {
    byte[] out = run(true, new ByteArrayInputStream(DATA), new ByteArrayOutputStream());
    // The output must be a single unbroken line, exactly as the basic encoder writes it.
    assertEquals(Base64.getEncoder().encodeToString(DATA), new String(out, StandardCharsets.US_ASCII));
  }

  @Test
  void decodeReadsLineBrokenBase64InputBackToTheBytes() throws Exception
  {
    // lines of 76 characters, as the base64 tool writes them
    byte[] text = Base64.getMimeEncoder(76, new byte[] { '\n' }).encode(DATA);
    // Decoding must skip the newlines between the 76-character lines.
    assertArrayEquals(DATA, run(false, new ByteArrayInputStream(text), new ByteArrayOutputStream()));
  }

  @Test
  void anIoFailureComesOutAsProcessingExceptionAndTheOutputIsClosed()
  {
    boolean[] closed = { false };
    ByteArrayOutputStream out = new ByteArrayOutputStream() {
      // The overridden close records that the output was closed even though execute failed.
      @Override public void close() { closed[0] = true; }
    };
    InputStream failing = new InputStream() {
      @Override public int read() throws IOException { throw new IOException("disk gone"); }
    };
    ProcessingException e = assertThrows(ProcessingException.class, () -> run(true, failing, out));
    // The IOException from the input is kept as the cause.
    assertInstanceOf(IOException.class, e.getCause());
    assertTrue(closed[0]);

    // Base64 text cut short fails the same way when decoding.
    byte[] bad = "QUJD\nQ".getBytes(StandardCharsets.US_ASCII);
    // Four characters form a full group, but the single character after the newline cannot form a
    // byte, so decoding fails.
    assertThrows(ProcessingException.class, () -> run(false, new ByteArrayInputStream(bad), new ByteArrayOutputStream()));
  }
}
