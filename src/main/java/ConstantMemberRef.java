import java.io.DataInputStream;
import java.io.IOException;

/**
 * A CONSTANT_Methodref entry has tag 10. Its class and name-and-type indexes go to the superclass
 * constructor. The interface form extends it.
 */
public class ConstantMemberRef extends RefConstant {
    ConstantMemberRef(DataInputStream in) throws IOException {
        super(in);
    }

    ConstantMemberRef(int classIndex, int nameAndTypeIndex) {
        super(classIndex, nameAndTypeIndex);
    }

    /** Byte for the type for a CONSTANT_Methodref_info structure. */
    public int getTag() {
        return 10;
    }

    public String toString() {
        return ("MethodRef_Info: class=" + this.getFirstIndex() + " , nameAndType="  + this.getSecondIndex());
    }
}
