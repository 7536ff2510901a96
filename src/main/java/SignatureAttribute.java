import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Signature attribute
 */
public final class SignatureAttribute extends Attribute {
	/**
	 * Signature index
	 */
	private int signatureIndex;
	
	/**
	 * Constructor
	 * @param in Input stream
	 * @param nameIndex Name index
	 */
	SignatureAttribute(DataInputStream in, int nameIndex) throws IOException {
		super(in, nameIndex);
		
		// One unsigned 16-bit index follows the base data.
		this.signatureIndex = in.readUnsignedShort();
	}
	
	/**
	 * Writes the attribute out to an output stream
	 * @param out Output stream
	 */
	public final void write(DataOutputStream out) throws IOException {
		super.write(out);
		
		out.writeShort(this.signatureIndex);
	}
}
