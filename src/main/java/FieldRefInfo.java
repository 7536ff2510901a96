/*
 * Field reference constant: both constructors pass their input to the RefConstant constructor, and
 * this class adds only tag 9 and a text form naming the two indices.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class FieldRefInfo extends RefConstant {
    FieldRefInfo(DataInputStream in) throws IOException {
        super(in);
    }

    FieldRefInfo(int classIndex, int nameAndTypeIndex) {
        super(classIndex, nameAndTypeIndex);
    }

    /** Byte for the type for a CONSTANT_Fieldref_info structure. */
    public final int getTag() {
        return 9;
    }

    public final String toString() {
        return ("FieldRef_Info: class=" + this.getFirstIndex() + " , nameAndType="  + this.getSecondIndex());
    }
}
