/**
 * Method Entry
 */
public final class MethodEntry {

	TypeRef returnType;
	String name = "";
	TypeRef owner;
	TypeRef[] parameterTypes;

	/**
	 * Takes owner first; the parameterTypes array is kept by reference, so later changes to it
	 * show here.
	 */
	public MethodEntry(TypeRef owner, TypeRef returnType, String name, TypeRef[] parameterTypes) {
		this.returnType = returnType;
		this.name = name;
		this.owner = owner;
		this.parameterTypes = parameterTypes;
	}

}
