import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Exceptions attribute
 */
public final class ExceptionsAttribute extends Attribute {
	/**
	 * Size
	 */
	private int count;
	/**
	 * Exception table
	 */
	private int[] exceptionIndexes;
	
	/**
	 * Constructor
	 * @param in Input stream
	 * @param nameIndex Name index
	 */
	ExceptionsAttribute(DataInputStream in, int nameIndex) throws IOException {
		super(in, nameIndex);
		
		// The count lies in 0..65535, and the array is sized to it exactly.
		this.count = in.readUnsignedShort();
		
		this.exceptionIndexes = new int[this.count];
		for(int j = 0; j < this.count; j++){
			this.exceptionIndexes[j] = in.readUnsignedShort();
		}
	}
	
	/**
	 * Writes the attribute out to an output stream
	 * @param out Output stream
	 */
	public final void write(DataOutputStream out) throws IOException {
		super.write(out);
		
		out.writeShort(this.count);
		
		// The loop runs on count, not array length, so the empty attribute's null array is never
		// touched.
		for(int j = 0; j < this.count; j++){
			out.writeShort(this.exceptionIndexes[j]);
		}
	}
	
	/**
	 * Generic Constructor
	 */
	private ExceptionsAttribute(int nameIndex){
		// Count 0 with no array; write then emits only the base data and a zero count.
		super(nameIndex, 2);
		
		this.count = 0;
		this.exceptionIndexes = null;
	}
	
	/**
	 * Creates an empty exceptions attribute
	 * @param nameIndex Name index
	 * @param unused Not used
	 */
	public ExceptionsAttribute(int nameIndex, byte unused){
		this(nameIndex);
	}
}
