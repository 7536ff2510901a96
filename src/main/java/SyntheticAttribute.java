import java.io.DataInputStream;
import java.io.IOException;

/**
 * Synthetic attribute
 */
public final class SyntheticAttribute extends Attribute{
	/**
 	 * Constructor
 	 * @param in Input stream
 	 * @param nameIndex Name index
 	 */
	SyntheticAttribute(DataInputStream in, int nameIndex) throws IOException {
		// No data beyond what the base constructor reads; write is inherited.
		super(in, nameIndex);
	}
}
