import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Each subclass writes its tag byte first, and that byte must match getTag.
 */
public abstract class ConstantInfo {
    /**
     * Abstract method for the type of the constant? The byte TAG at the beginning of
     * each constant information structure in the type.
     */
    public abstract int getTag();

    /**
     * Write the stream for this ConstantInfo.
     */
    public abstract void write(DataOutputStream out) throws IOException;
}
