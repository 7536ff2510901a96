import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class entry
 */
public final class InnerClassEntry {
	/**
	 * Inner class
	 */
	private int innerClassIndex;
	/**
	 * Outer class
	 */
	private int outerClassIndex;
	
	/**
	 * Constructor
	 * @param in Input stream
	 */
	InnerClassEntry(DataInputStream  in) throws IOException{
		// Inner index before outer; write keeps this order so the bytes round-trip.
		this.innerClassIndex = in.readUnsignedShort();
		this.outerClassIndex = in.readUnsignedShort();
	}
	
	/**
	 * Writes the entry out to an output stream
	 * @param out Output stream
	 */
	public final void write(DataOutputStream out) throws IOException {
		out.writeShort(this.innerClassIndex);
		out.writeShort(this.outerClassIndex);
	}
}
