import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class represents a constant pool reference to a name and type.
 */
public final class NameAndTypeInfo extends ConstantInfo {
	private final int nameIndex, descriptorIndex, hash;
	
	
	/**
	 * Reads the entry from a stream.
	 */
	NameAndTypeInfo(final DataInputStream dis) throws IOException {
		nameIndex = dis.readUnsignedShort();
		descriptorIndex = dis.readUnsignedShort();
		// Precomputed because both fields are final. Multiplication binds before ^, so this is
		// (class * 31) ^ (name * 37) ^ (descriptor * 41).
		hash = getClass().hashCode() * 31 ^ nameIndex * 37 ^ descriptorIndex * 41;
	}
	
	
	/**
	 * Creates the entry from the given indexes.
	 */
	NameAndTypeInfo(final int nameIndex, final int descriptorIndex) {
		this.nameIndex = nameIndex;
		this.descriptorIndex = descriptorIndex;
		hash = getClass().hashCode() * 31 ^ nameIndex * 37 ^ descriptorIndex * 41;
	}
	
	
	public final int getTag() {
		// 12 is the class-file tag for a NameAndType constant.
		return 12;
	}
	
	
	/**
	 * @return Name index in constant pool of method/field name
	 */
	public final int getNameIndex() {
		return nameIndex;
	}
	
	
	/**
	 * @return index in constant pool of method/field signature
	 */
	public final int getDescriptorIndex() {
		return descriptorIndex;
	}
	
	
	public final void write(final DataOutputStream fs) throws IOException {
		// Written as the tag byte and then two u2 indexes, in the same order the stream
		// constructor reads them.
		fs.writeByte(12);
		fs.writeShort(nameIndex);
		fs.writeShort(descriptorIndex);
	}
	
	
	/**
	 * @return Calculates hash code.
	 */
	public final int hashCode() {
		return hash;
	}
	
	
	/**
	 * @return true, if both objects equal.
	 */
	public final boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof NameAndTypeInfo)) return false;
		// Equality uses the same two indexes as the hash.
		return nameIndex == ((NameAndTypeInfo) o).nameIndex && descriptorIndex == ((NameAndTypeInfo) o).descriptorIndex;
	}
	
	
	public final String toString() {
		return new StringBuffer("NameAndType_Info: descriptor=").append(descriptorIndex).append(" , name=").append(nameIndex).toString();
	}
}
