import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Attribute holding two indexes
 */
public final class ConstantPairAttribute extends Attribute {
	/**
	 * First index
	 */
	private int firstIndex;
	/**
	 * Second index
	 */
	private int secondIndex;
	
	/**
	 * Constructor
	 * @param in Input stream
 	 * @param nameIndex Name index
 	 */
	ConstantPairAttribute(DataInputStream in, int nameIndex) throws IOException {
		super(in, nameIndex);
		
		// Read order is first index, then second, each unsigned 16-bit; write must keep this
		// order.
		this.firstIndex = in.readUnsignedShort();
		this.secondIndex = in.readUnsignedShort();
	}
	
	/**
	 * Writes the attribute out to an output stream
	 * @param out Output stream
	 */
	public final void write(DataOutputStream out) throws IOException {
		super.write(out);
		
		// Written in the same order the constructor reads.
		out.writeShort(this.firstIndex);
		out.writeShort(this.secondIndex);
	}
}
