/**
 * Type name and interface flag, defaulting to non-interface, that ClassFile turns into descriptors
 * and constant pool entries.
 */
public final class TypeRef
{
  String name = "";
  boolean isInterface = false;

  public TypeRef(String name, boolean isInterface)
  {
    this.name = name;
    this.isInterface = isInterface;
  }

  public TypeRef(String name)
  {
    this(name, false);
  }
}
