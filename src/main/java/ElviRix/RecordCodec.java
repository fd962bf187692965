/*
 * Encodes two fields into one tagged element and decodes them back in the same order, each decode
 * starting where the previous field ended.
 */
package ElviRix;

class RecordCodec extends EncodedElement
{
  EncodedField first = new EncodedField();
  EncodedField second = new EncodedField();

  public RecordCodec() {
    this.tag = 48;
  }

  @Override
  public void encode(EncodingBuffer target) throws ProcessingException {
    EncodingBuffer content = new EncodingBuffer();
    this.first.encode(content);
    this.second.encode(content);

    // Wrapping happens only after both fields are written, so the tag frames their combined bytes.
    content.wrapWithTag(this.tag);

    target.append(content.toBytes());
  }

  @Override
  protected int decode(byte[] data, int offset) {
    int firstEnd = this.first.decode(data, offset);
    if (!this.first.decoded)
      return firstEnd;
    int secondEnd = this.second.decode(data, firstEnd);
    if (!this.second.decoded) {
      return secondEnd;
    }
    return decodeRemainder(data, secondEnd);
  }
}
