import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * LineNumberTable attribute; Attribute.read gives this class the LineNumberTable name
 */
public final class InnerClassesAttribute extends Attribute {
	/**
	 * Size
	 */
	private int count;
	
	/**
	 * Entries
	 */
	private InnerClassEntry[] entries;
	
	/**
	 * Constructor
	 * @param in Input stream
	 * @param nameIndex Name index
	 */
	InnerClassesAttribute(DataInputStream in, int nameIndex) throws IOException {
		super(in, nameIndex);
		
		this.count = in.readUnsignedShort();
		
		this.entries = new InnerClassEntry[this.count];
		for(int j = 0; j < this.count; j++){
			// Each entry consumes two unsigned 16-bit values.
			this.entries[j] = new InnerClassEntry(in);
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
			// The loop runs on count, which always equals entries.length after reading.
			this.entries[j].write(out);
		}
	}
}
