import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Attribute with unknown structure, that can be represented as an array
 * of unsigned bytes. 
 */
public final class ByteArrayAttribute extends Attribute
{
  private int[] values;

  ByteArrayAttribute(DataInputStream in, int len) throws IOException
  {
    super(in, len);
    // The array is sized by the count the base constructor leaves in super.count.
    values = new int[super.count];
    for (int i = 0; i < super.count; i++)
    {
      // Each byte is kept as an int from 0 to 255.
      values[i] = in.readUnsignedByte();
    }
  }

  public final void write(DataOutputStream out) throws IOException
  {
    // The bytes are written after the base header, in the order they were read.
    super.write(out);
    for (int i = 0; i < super.count; i++)
    {
      out.writeByte(values[i]);
    }        
  }
}
