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

  ByteArrayAttribute(DataInputStream in, int nameIndex) throws IOException
  {
    super(in, nameIndex);
    // The array is sized by the length the base constructor leaves in super.length.
    values = new int[super.length];
    for (int i = 0; i < super.length; i++)
    {
      // Each byte is kept as an int from 0 to 255.
      values[i] = in.readUnsignedByte();
    }
  }

  public final void write(DataOutputStream out) throws IOException
  {
    // The bytes are written after the base header, in the order they were read.
    super.write(out);
    for (int i = 0; i < super.length; i++)
    {
      out.writeByte(values[i]);
    }        
  }
}
