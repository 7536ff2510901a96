import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * ConstantValue attribute; Attribute.read gives this class the ConstantValue name
 */
public final class SourceFileAttribute extends Attribute {
	/**
	 * Constant
	 */
	private int constantValueIndex;
	
	/**
	 * Constructor
	 * @param in Input stream
	 * @param nameIndex Name index
	 */
	SourceFileAttribute(DataInputStream in, int nameIndex) throws IOException{
		super(in, nameIndex);
		
		// This index follows whatever the base constructor reads. write emits it at the same
		// position.
		this.constantValueIndex = in.readUnsignedShort();
	}
	
	/**
	 * Writes the attribute out to an output stream
	 * @param out Output stream
	 */
	public final void write(DataOutputStream out) throws IOException {
		super.write(out);
		
		// writeShort keeps the low 16 bits, so the 0..65535 value read above is written back
		// unchanged.
		out.writeShort(this.constantValueIndex);
	}
}
