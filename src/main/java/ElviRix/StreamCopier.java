/*
 * Copies a task's single input to its single output in 4096-byte chunks. The constructor flag
 * chooses the direction: encoding wraps the output stream, decoding wraps the input stream. The
 * loop stops on the first read that returns zero or less.
 */
package ElviRix;

import java.io.IOException;

class StreamCopier extends StreamTask
{
  private boolean encode = true;

  public StreamCopier(boolean encode) {
    super(262408L);
    this.encode = encode;
  }

  @Override
  public void execute() throws ProcessingException {
    TaskInput input = getInput(0);
    TaskOutput output = getOutput(0);
    try {
      if (this.encode)
        copyEncoded(input, output);
      else
        copyDecoded(input, output);
    }
    catch (IOException e)
    {
      // I/O failures from either direction surface as ProcessingException.
      throw new ProcessingException(e);
    }
  }

  private void copyEncoded(TaskInput input, TaskOutput output) throws IOException {
    EncodingOutputStream stream = new EncodingOutputStream(output.getOutputStream());
    try {
      byte[] buffer = new byte[4096];

      int read = 0;
      while ((read = input.read(buffer, 0, buffer.length)) > 0)
        stream.write(buffer, 0, read);
    }
    finally
    {
      // Closed in finally, so the wrapper is closed even when a read or write throws.
      stream.close();
    }
  }

  private void copyDecoded(TaskInput input, TaskOutput output) throws IOException {
    DecodingInputStream stream = new DecodingInputStream(input.getInputStream());
    try {
      byte[] buffer = new byte[4096];

      int read = 0;
      while ((read = stream.read(buffer, 0, buffer.length)) > 0) {
        output.write(buffer, 0, read);
      }
    }
    finally {
      stream.close();
    }
  }
}
