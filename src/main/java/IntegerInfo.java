/*
 * Represents an int constant that is read from and written to a binary data stream as tag byte 3
 * followed by a four-byte value. Equality depends only on the value, and the hash is cached
 * whenever the value is set.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class IntegerInfo extends ConstantInfo {
    private int value;
    private int hash;

    /**
     * Reads only the four-byte value, so the caller must already have consumed the tag byte.
     */
    IntegerInfo(DataInputStream stream)
            throws IOException {
        this.value = stream.readInt();

        // Both constructors and setValue must use this same formula, or equal objects would hash
        // differently.
        this.hash = (getClass().hashCode() * 31 ^ this.value * 37);
    }

    IntegerInfo(int value) {
        this.value = value;
        this.hash = (getClass().hashCode() * 31 ^ this.value * 37);
    }

    public final int getTag() {
        return 3;
    }

    public final int getValue() {
        return this.value;
    }

    public final void setValue(int value) {
        this.value = value;
        this.hash = (getClass().hashCode() * 31 ^ this.value * 37);
    }

    public final void write(DataOutputStream stream)
            throws IOException {
        stream.writeByte(3);

        stream.writeInt(this.value);
    }

    public final int hashCode() {
        return this.hash;
    }

    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof IntegerInfo)) {
            return false;
        }

        return this.value == ((IntegerInfo) other).value;
    }

    public final String toString() {
        return new StringBuffer("Integer_Info: ").append(this.value).toString();
    }
}
