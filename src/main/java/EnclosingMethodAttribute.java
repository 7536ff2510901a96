import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * EnclosingMethod attribute
 */
public final class EnclosingMethodAttribute extends Attribute {
	/**
	 * Method
	 */
	private int methodIndex;
	/**
	 * Class
	 */
	private int classIndex;
	
	/**
	 * Constructor
	 * @param in Input stream
	 * @param nameIndex Name index
	 */
	EnclosingMethodAttribute(DataInputStream in, int nameIndex) throws IOException {
		super(in, nameIndex);
		
		// The class index is read before the method index, unlike the field declaration order;
		// write follows the read order.
		this.classIndex = in.readUnsignedShort();
		this.methodIndex = in.readUnsignedShort();
	}
	
	/**
	 * Writes the attribute out to an output stream
	 * @param out Output stream
	 */
	public final void write(DataOutputStream out) throws IOException {
		super.write(out);
		
		out.writeShort(this.classIndex);
		out.writeShort(this.methodIndex);
	}
	
	
}
