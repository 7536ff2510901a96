import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * SourceFile attribute; Attribute.read gives this class the SourceFile name
 */
public final class ConstantValueAttribute extends Attribute {
	/**
	 * Source file
	 */
	public int sourceFileIndex;
	
	/**
	 * Constructor
	 * @param in Input stream
 	 * @param nameIndex Name index
 	 */
	ConstantValueAttribute(DataInputStream in, int nameIndex) throws IOException {
		super(in, nameIndex);
		
		// One unsigned 16-bit index; the field is public, so callers may change it before write.
		this.sourceFileIndex = in.readUnsignedShort();
	}
	
	/**
	 * Writes the attribute out to an output stream
	 * @param out Output stream
	 */
	public final void write(DataOutputStream out) throws IOException {
		super.write(out);
		
		out.writeShort(this.sourceFileIndex);
	}
}
