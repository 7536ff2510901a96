/**
 * Represents a verification_type_info that has no extra fields.
 */
public class AbstractEntry extends VerificationTypeInfo
{
  /**
   * Takes only a tag, since no further bytes follow it.
   */
  AbstractEntry(int tag)
  {
    this.tag = tag;
  }
}
