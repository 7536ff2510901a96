import java.io.DataInputStream;
import java.io.IOException;

/**
 * Attribute that is read and written by the base attribute class alone.
 */
public final class AttributeWrapper extends Attribute
{
  /**
   * Adds no fields of its own; all reading is left to Attribute.
   */
  AttributeWrapper(DataInputStream in, int nameIndex) throws IOException
  {
    super(in, nameIndex);
  }
}
