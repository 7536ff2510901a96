/**
 * Field Entry
 */
public final class FieldEntry {

	TypeRef type;
	String name = "";
	TypeRef owner = null;

	/**
	 * Keeps the passed references as they are, without any checks.
	 */
	public FieldEntry(TypeRef type, String name, TypeRef owner) {
		this.type = type;
		this.name = name;
		this.owner = owner;
	}

}
