/*
 * Represents a class constant as one 16-bit name index with tag 7, built either by reading that
 * index from a stream or from a given value; write emits the tag byte and then the index, and
 * equality and hashing depend only on the index.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ClassInfo extends ConstantInfo {
    /** An unsigned 16bit index to the constant pool byte information. */
    private final int nameIndex;
    private final int hash;

    ClassInfo(DataInputStream in) throws IOException {
        this.nameIndex  = in.readUnsignedShort();
        // Precedence makes this (class hash * 31) XOR (nameIndex * 37), so an index of 2
        // contributes 74; it is computed once because the index is final.
        this.hash       = getClass().hashCode() * 31 ^ this.nameIndex * 37;
    }

    ClassInfo(int nameIndex) {
        this.nameIndex  = nameIndex;
        this.hash       = getClass().hashCode() * 31 ^ this.nameIndex * 37;
    }

    /** Byte for the type for a Class_info structure. */
    public final int getTag() {
        return 7;
    }

    public final int getNameIndex() {
        return (this.nameIndex);
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeByte(7);
        out.writeShort(this.nameIndex);
    }

    public final int hashCode() {
        return(this.hash);
    }

    public final boolean equals(Object o) {
        if (o == this)
            return(true);
        if (! (o instanceof ClassInfo))
            return(false);

        if (this.nameIndex == ((ClassInfo) o).nameIndex)
            return(true);

        return(false);
    }

    public final String toString() {
        return ("Class_Info: name=" + this.nameIndex);
    }
}
