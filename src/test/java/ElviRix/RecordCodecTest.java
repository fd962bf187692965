/*
 * Checks RecordCodec's encoding of two byte-string fields into one DER SEQUENCE and its decoding
 * of whole and cut-short input. It also checks the short and long DER length forms that
 * EncodingBuffer writes and that EncodedField and Asn1Reader read back.
 */
package ElviRix;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RecordCodecTest
{
  /**
   * Fills a fresh codec's two fields with the ASCII bytes of the strings and returns the bytes it
   * encodes.
   */
  private static byte[] encode(String first, String second) throws ProcessingException
  {
    RecordCodec codec = new RecordCodec();
    codec.first.value = first.getBytes(StandardCharsets.US_ASCII);
    codec.second.value = second.getBytes(StandardCharsets.US_ASCII);
    EncodingBuffer target = new EncodingBuffer();
    codec.encode(target);
    return target.toBytes();
  }

  @Test
  void encodesTwoFieldsIntoOneSequenceAndDecodesThemInOrder() throws ProcessingException
  {
    byte[] der = encode("ann", "bo");
    // 48 is the SEQUENCE tag and 9 its content length: two OCTET STRING fields (tag 4) of 2+3 and
    // 2+2 bytes.
    assertArrayEquals(new byte[] { 48, 9, 4, 3, 'a', 'n', 'n', 4, 2, 'b', 'o' }, der);

    RecordCodec codec = new RecordCodec();
    // decode returns how many bytes it consumed, here all 11.
    assertEquals(der.length, codec.decode(der));
    assertEquals("ann", new String(codec.first.value, StandardCharsets.US_ASCII));
    assertEquals("bo", new String(codec.second.value, StandardCharsets.US_ASCII));
  }

  @Test
  void truncatedInputStopsAtTheEndOfTheLastWholeField() throws ProcessingException
  {
    byte[] der = encode("ann", "bo");
    RecordCodec codec = new RecordCodec();
    // Cut to 10 bytes, the second field is one byte short. Decoding therefore stops after the
    // first field at byte 7 (2-byte sequence header plus 5) and marks only that field as decoded.
    assertEquals(7, codec.decode(Arrays.copyOf(der, 10)));
    assertTrue(codec.first.decoded);
    assertFalse(codec.second.decoded);

    // At 5 bytes the first field is incomplete too, so only the 2-byte header counts. The flag set
    // true by the previous call on the same codec is cleared again.
    assertEquals(2, codec.decode(Arrays.copyOf(der, 5)));
    assertFalse(codec.first.decoded);

    // A single byte holds no whole header, and tag 49 (SET) is not the SEQUENCE tag 48, so both
    // calls consume nothing.
    assertEquals(0, codec.decode(Arrays.copyOf(der, 1)));
    assertEquals(0, new RecordCodec().decode(new byte[] { 49, 0 }));
  }

  @Test
  void lengthsUseTheShortFormBelow128AndTheLongFormFrom128()
  {
    // Each entry is a content length followed by the length bytes expected after the tag. Below
    // 128 the length is one byte; from 128 the first byte is 0x80 plus the number of big-endian
    // bytes that follow. For example, 300 = 1*256 + 44, and 70000 = 0x011170 takes three bytes.
    int[][] forms = { { 0, 0 }, { 127, 127 }, { 128, 0x81, 128 }, { 255, 0x81, 255 }, { 300, 0x82, 1, 44 },
      { 70000, 0x83, 1, 0x11, 0x70 } };
    for (int[] form : forms) {
      EncodingBuffer buffer = new EncodingBuffer();
      buffer.append(new byte[form[0]]);
      buffer.wrapWithTag(4);
      byte[] der = buffer.toBytes();
      byte[] header = new byte[form.length];
      header[0] = 4;
      for (int i = 1; i < form.length; i++)
        header[i] = (byte) form[i];
      assertArrayEquals(header, Arrays.copyOf(der, header.length), "length " + form[0]);
      assertEquals(header.length + form[0], der.length);

      EncodedField field = new EncodedField();
      assertEquals(der.length, field.decode(der, 0));
      assertEquals(form[0], field.value.length);
      Asn1Reader reader = new Asn1Reader(der);
      reader.parse(der);
      assertEquals(form[0], reader.content.length);
    }
    // a long form whose length bytes, or whose content, the data does not hold
    Asn1Reader reader = new Asn1Reader(null);
    // Two length bytes are announced but only one follows, so no content is set.
    reader.parse(new byte[] { 4, (byte) 0x82, 1 });
    assertNull(reader.content);
    // The announced length of 200 exceeds the single content byte present.
    reader.parse(new byte[] { 4, (byte) 0x81, (byte) 200, 0 });
    assertNull(reader.content);
  }
}
