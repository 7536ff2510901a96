import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * InnerClasses attribute; Attribute.read gives this class the InnerClasses name
 */
public final class ExceptionTableAttribute extends Attribute {
	/**
	 * Size
	 */
	private int count;
	/**
	 * Inner class entries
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
			out.writeShort(entry.innerClassIndex);
			out.writeShort(entry.outerClassIndex);
			out.writeShort(entry.innerNameIndex);
			out.writeShort(entry.innerClassAccessFlags);
		}
	}
}
