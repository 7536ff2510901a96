import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Represents a verification_type_info whose tag is followed by a two-byte index.
 */
public final class ClassIndexEntry extends VerificationTypeInfo
{
  /** The two-byte value that follows the tag. */
  private int index;

  ClassIndexEntry(DataInputStream in, int tag) throws IOException
  {
    // The tag byte was already read by the caller and is passed in; only the two-byte index is
    // read here.
    this.tag = tag;
    this.index = in.readUnsignedShort();
  }

  /**
   * Writes the tag and then the index, the same order the constructor reads them.
   */
  public final void write(DataOutputStream out) throws IOException
  {
    out.writeByte(tag);
    out.writeShort(index);
  }
}
