/**
 * Field Entry
 */
public final class FieldEntry {

	/**
	 * Package-visible holder whose initializers are overwritten by the constructor.
	 */
	TypeRef owner;
	String name = "";
	TypeRef type = null;

	public FieldEntry(TypeRef owner, String name, TypeRef type) {
		this.owner = owner;
		this.name = name;
		this.type = type;
	}

}
