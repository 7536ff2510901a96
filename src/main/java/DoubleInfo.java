/*
 * Holds a 64-bit double constant with tag 6, read from a stream or given directly, and writes it
 * back as the tag byte followed by eight bytes. The hash is cached and recomputed by setValue,
 * while equals compares the toString text of the two values.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DoubleInfo extends ConstantInfo {
    /** A 64bit double for the number information. */
    private double value;
    private int hash;

    /** Create a new DoubleInfo. */
    DoubleInfo(DataInputStream in) throws IOException {
        this.value  = in.readDouble();

        long bits   = Double.doubleToLongBits(this.value);

        // Mixes the low and high 32 bits of the bit pattern, so 0.0 and -0.0, whose high halves
        // differ, get different hashes.
        this.hash   = getClass().hashCode() * 31 ^ ((int) bits) * 37 ^ ((int) (bits >>> 32)) * 41;

    }

    /** Create a new DoubleInfo. */
    DoubleInfo(double value) {
        this.value  = value;

        long bits   = Double.doubleToLongBits(this.value);

        this.hash   = getClass().hashCode() * 31 ^ ((int) bits) * 37 ^ ((int) (bits >>> 32)) * 41;
    }

    /** Byte for the type of the CONSTANT_Double_info structure. */
    public final int getTag() {
        return 6;
    }


    public final double getValue() {
        return (this.value);
    }

    public final void setValue(double value) {
        this.value = value;
        long bits   = Double.doubleToLongBits(this.value);
        this.hash   = getClass().hashCode() * 31 ^ ((int) bits) * 37 ^ ((int) (bits >>> 32)) * 41;
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeByte(6);
        out.writeDouble(this.value);
    }

    public final int hashCode() {
        return(this.hash);
    }

    public final boolean equals(Object o) {
        if (o == this)
            return(true);

        if (! (o instanceof DoubleInfo))
            return(false);

        // Comparing text makes two NaN entries equal, since both print NaN, and keeps 0.0 apart
        // from -0.0, which == would treat as equal.
        if (this.toString().equals(((DoubleInfo) o).toString()))
            return(true);

        return(false);
    }

    public final String toString() {
        return ("Double_Info: "+this.value);
    }
}
