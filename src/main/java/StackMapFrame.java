import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base class for StackMapTable frames
 */
public abstract class StackMapFrame {
	/**
	 * Tag
	 */
	protected int tag;
	
	/**
	 * Writes the entry out to an output stream
	 * @param out Output stream
	 */
	abstract void write(DataOutputStream out) throws IOException;
	
}
