/**
 * Verification type entry that carries only its tag, stored by the parent constructor.
 */
public final class SimpleEntry extends AbstractEntry
{
  SimpleEntry(int tag)
  {
    super(tag);
  }
}
