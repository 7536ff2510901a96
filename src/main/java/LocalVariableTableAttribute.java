import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * LocalVariableTable attribute
 */
public final class LocalVariableTableAttribute extends Attribute {
	/**
	 * Size
	 */
	private int count;
	
	/**
	 * Entries
	 */
	private LocalVariableEntry[] entries;
	
	/**
	 * Constructor
	 * @param in Input stream
	 * @param nameIndex Name index
	 */
	LocalVariableTableAttribute(DataInputStream in, int nameIndex) throws IOException {
		super(in, nameIndex);
		
		this.count = in.readUnsignedShort();
		
		this.entries = new LocalVariableEntry[this.count];
		for(int j = 0; j < this.count; j++){
			// Each entry consumes five unsigned 16-bit values.
			this.entries[j] = new LocalVariableEntry(in);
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
			// The loop runs on count, which equals entries.length after reading.
			this.entries[j].write(out);
		}
	}
}
