/*
 * Holds a 64-bit long constant with tag 5, read from a stream or given directly, and writes it as
 * the tag byte followed by eight bytes. The hash is cached and recomputed in setValue, and equals
 * compares the values with ==.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LongInfo extends ConstantInfo {
    /** A 64bit long for the number information. */
    private long value;
    private int hash;

    /** Create a new LongInfo. */
    LongInfo(DataInputStream in) throws IOException {
        this.value  = in.readLong();
        // Folds the low and high halves together: for the value 2^32 the low half is 0 and the
        // high half is 1, giving (class hash * 31) XOR 41.
        this.hash   = getClass().hashCode() * 31 ^ ((int) this.value) * 37 ^ ((int) (this.value >>> 32)) * 41;
    }

    LongInfo(long value) {
        this.value  = value;
        this.hash   = getClass().hashCode() * 31 ^ ((int) this.value) * 37 ^ ((int) (this.value >>> 32)) * 41;
    }

    /** Byte for the type of the CONSTANT_Long_info structure. */
    public final int getTag() {
        return 5;
    }


    public final long getValue() {
        return (this.value);
    }

    public final void setValue(long value) {
        this.value = value;
        this.hash   = getClass().hashCode() * 31 ^ ((int) this.value) * 37 ^ ((int) (this.value >>> 32)) * 41;
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeByte(5);
        out.writeLong(this.value);
    }

    public final int hashCode() {
        return(this.hash);
    }

    public final boolean equals(Object o) {
        if (o == this)
            return(true);
        if (! (o instanceof LongInfo))
            return(false);

        if (this.value == ((LongInfo) o).value)
            return(true);

        return(false);
    }

    public final String toString() {
        return ("Long_Info: "+this.value);
    }
}
