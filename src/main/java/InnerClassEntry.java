import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One entry of the LineNumberTable attribute
 */
public final class InnerClassEntry {
	/**
	 * Start PC
	 */
	private int startPc;
	/**
	 * Line number
	 */
	private int lineNumber;
	
	/**
	 * Constructor
	 * @param in Input stream
	 */
	InnerClassEntry(DataInputStream  in) throws IOException{
		// Start PC before line number; write keeps this order so the bytes round-trip.
		this.startPc = in.readUnsignedShort();
		this.lineNumber = in.readUnsignedShort();
	}
	
	/**
	 * Writes the entry out to an output stream
	 * @param out Output stream
	 */
	public final void write(DataOutputStream out) throws IOException {
		out.writeShort(this.startPc);
		out.writeShort(this.lineNumber);
	}
}
