/*
 * Interface method reference constant: both constructors hand their input to the ConstantMemberRef
 * constructor, and this class adds only tag 11 and a text form naming both indices.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class InterfaceMethodRefInfo extends ConstantMemberRef {
    InterfaceMethodRefInfo(DataInputStream in) throws IOException {
        super(in);
    }

    InterfaceMethodRefInfo(int classIndex, int nameAndTypeIndex) {
        super(classIndex, nameAndTypeIndex);
    }

    /** Byte for the type for a CONSTANT_InterfaceMethodref_info structure. */
    public final int getTag() {
        return 11;
    }

    public final String toString() {
        return ("InterfaceMethodRef_Info: class=" + this.getFirstIndex() + " , nameAndType="  + this.getSecondIndex());
    }
}
