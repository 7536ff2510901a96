import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Exception table attribute
 */
public final class ExceptionTableAttribute extends Attribute {
	/**
	 * Size
	 */
	private int count;
	/**
	 * Exception table
	 */
	public ExceptionTableEntry[] entries;
	
	/**
	 * Constructor
	 * @param in Input stream
	 * @param nameIndex Name index
	 */
	ExceptionTableAttribute(DataInputStream in, int nameIndex) throws IOException {
		super(in, nameIndex);
		
		this.count = in.readUnsignedShort();
		
		this.entries = new ExceptionTableEntry[this.count];
		for(int j = 0; j < this.count; j++){
			// Each entry consumes four unsigned 16-bit values.
			this.entries[j] = new ExceptionTableEntry(in);
		}
	}

	/**
	 * Writes the attribute out to an output stream
	 * @param out Output stream
	 */
	public final void write(DataOutputStream out) throws IOException {
		super.write(out);
		
		out.writeShort(this.count);
		
		for(int j = 0; j < this.count; j++){
			ExceptionTableEntry entry = this.entries[j];
			// Fields are emitted in the order ExceptionTableEntry reads them, since the entry has
			// no write of its own.
			out.writeShort(entry.startPc);
			out.writeShort(entry.endPc);
			out.writeShort(entry.handlerPc);
			out.writeShort(entry.catchType);
		}
	}
}
