/*
 * Constant-pool string entry that holds only the index of another pool entry, read as one unsigned
 * short after the tag and written back as tag 8 followed by that index. Hash and equality depend
 * only on that index, so two entries pointing at the same index are equal.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * String Constant
 */
public final class StringConstant extends ConstantInfo {

	private final int index;
	
	private final int hash;

	StringConstant(DataInputStream in) throws IOException {
		index = in.readUnsignedShort();

		hash = (this.getClass().hashCode()*31) ^ index*37;
	}

	StringConstant(int index) {
		this.index = index;
		
		hash = (this.getClass().hashCode()*31) ^ this.index*37;
	}

	public final int getTag() {
		return 8; // CONSTANT_String
	}

	public final int getIndex() {
		return index;
	}

	public final void write(DataOutputStream out) throws IOException {
		out.writeByte(8); // CONSTANT_String
		out.writeShort(index);
	}
	
	public final int hashCode() {
		return hash;
	}

	public final boolean equals(Object obj) {
		if(obj == this) return true;
		if(!(obj instanceof StringConstant)) return false;
		if(this.index != ((StringConstant)obj).index) return false;
		
		return true;
	}

	public final String toString() {
		// Prints the index, not the text it points to.
		return new StringBuffer("String_Info: string=").append(index).toString();
	}

}
