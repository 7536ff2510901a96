import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Represents a verification_type_info whose tag is followed by a two-byte value.
 */
public final class NameIndexEntry extends VerificationTypeInfo
{
  /** The two-byte value that follows the tag. */
  private int index;

  /**
   * The caller has already read the tag; this reads only the unsigned two-byte value, 0 to 65535.
   */
  NameIndexEntry(DataInputStream in, int tag) throws IOException
  {
    this.tag = tag;
    this.index = in.readUnsignedShort();
  }

  /**
   * Output order matches input order: tag byte first, then value.
   */
  public final void write(DataOutputStream out) throws IOException
  {
    out.writeByte(tag);
    out.writeShort(index);
  }
}
