import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * LocalVariableTable entry
 */
public final class LocalVariableEntry {
	/**
	 * Start PC
	 */
	private int startPc;
	/**
	 * Length
	 */
	private int length;
	/**
	 * Name
	 */
	private int nameIndex;
	/**
	 * Descriptor index
	 */
	private int descriptorIndex;
	/**
	 * Index
	 */
	private int index;
	
	/**
	 * Constructor
	 * @param in Input stream
	 */
	LocalVariableEntry(DataInputStream in) throws IOException{
		// Five unsigned 16-bit fields, ten bytes per entry; write emits them in the same order.
		this.startPc = in.readUnsignedShort();
		this.length = in.readUnsignedShort();
		this.nameIndex = in.readUnsignedShort();
		this.descriptorIndex = in.readUnsignedShort();
		this.index = in.readUnsignedShort();
	}
	
	/**
	 * Writes the entry out to an output stream
	 * @param out Output stream
	 */
	public final void write(DataOutputStream out) throws IOException {
		out.writeShort(this.startPc);
		out.writeShort(this.length);
		out.writeShort(this.nameIndex);
		out.writeShort(this.descriptorIndex);
		out.writeShort(this.index);
	}
}
