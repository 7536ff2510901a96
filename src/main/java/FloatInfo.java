/*
 * Holds a 32-bit float constant with tag 4, read from a stream or given directly, and writes it
 * back as the tag byte followed by four bytes. The hash is cached and recomputed in setValue, and
 * equality compares toString text.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class FloatInfo extends ConstantInfo {
    /** A 32bit float for the number information. */
    private float value;
    private int hash;

    /** Create a new FloatInfo. */
    FloatInfo(DataInputStream in) throws IOException {
        this.value  = in.readFloat();
        // Uses the raw float bits, giving (class hash * 31) XOR (bits * 37), so values with
        // different bit patterns such as 0.0f and -0.0f hash differently.
        this.hash   = getClass().hashCode() * 31 ^ (Float.floatToIntBits(this.value)) * 37;
    }

    FloatInfo(float value) {
        this.value  = value;
        this.hash   = getClass().hashCode() * 31 ^ (Float.floatToIntBits(this.value)) * 37;
    }

    /** Byte for the type of the CONSTANT_Float_info structure. */
    public final int getTag() {
        return 4;
    }

    public final float getValue() {
        return (this.value);
    }

    public final void setValue(float value) {
        this.value = value;
        this.hash   = getClass().hashCode() * 31 ^ (Float.floatToIntBits(this.value)) * 37;
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeByte(4);
        out.writeFloat(this.value);
    }

    public final int hashCode() {
        return(this.hash);
    }

    public final boolean equals(Object o) {
        if (o == this)
            return(true);

        if (! (o instanceof FloatInfo))
            return(false);

        // Text comparison makes NaN equal to NaN and keeps 0.0 and -0.0 apart, unlike a plain ==
        // test.
        if (this.toString().equals(((FloatInfo) o).toString()))
            return(true);

        return(false);
    }

    public final String toString() {
        return ("Float_Info: "+this.value);
    }
}
