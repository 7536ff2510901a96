/*
 * Shared base for constant-pool entries made of two unsigned 16-bit indexes, read from a stream
 * and written back as a tag byte followed by both indexes. The subclass supplies getTag. The hash
 * mixes the concrete class with both indexes once at construction, and equality compares tag and
 * both indexes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class RefConstant extends ConstantInfo {

	private final int firstIndex;
	private final int secondIndex;
	
	private final int hash;

	RefConstant(DataInputStream in) throws IOException {
		firstIndex = in.readUnsignedShort();
		secondIndex = in.readUnsignedShort();
		
		// Both indexes are final, so this hash computed once stays valid.
		hash = (this.getClass().hashCode()*31) ^ firstIndex*37 ^ secondIndex*41;
	}

	RefConstant(final int firstIndex, final int secondIndex) {
		this.firstIndex = firstIndex;
		this.secondIndex = secondIndex;
		
		hash = (this.getClass().hashCode()*31) ^ firstIndex*37 ^ secondIndex*41;
	}

	public final int getFirstIndex() {
		return firstIndex;
	}

	public final int getSecondIndex() {
		return secondIndex;
	}

	public final void write(DataOutputStream out) throws IOException {
		out.writeByte(getTag());
		out.writeShort(firstIndex);
		out.writeShort(secondIndex);
	}
	
	public int hashCode() {
		return hash;
	}

	public boolean equals(Object obj) {
		if(obj == this) return true;
		if(!(obj instanceof RefConstant)) return false;
		// The tag check keeps subclasses that share this layout from matching each other.
		if(this.getTag() != ((RefConstant)obj).getTag()) return false;
		if(this.firstIndex != ((RefConstant)obj).firstIndex || this.secondIndex != ((RefConstant)obj).secondIndex) return false;
		
		return true;
	}
	
}
