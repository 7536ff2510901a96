import java.io.DataInputStream;
import java.io.IOException;

/**
 * One entry of the InnerClasses attribute
 */
public final class ExceptionTableEntry {
	/**
	 * Inner class
	 */
	public int innerClassIndex;
	/**
	 * Outer class
	 */
	public int outerClassIndex;
	/**
	 * Inner name
	 */
	public int innerNameIndex;
	/**
	 * Inner class access flags
	 */
	public int innerClassAccessFlags;
	
	/**
	 * Constructor
	 * @param in Input stream
	 */
	ExceptionTableEntry(DataInputStream in) throws IOException{
		// Eight bytes per entry; this order must match ExceptionTableAttribute.write.
		this.innerClassIndex = in.readUnsignedShort();
		this.outerClassIndex = in.readUnsignedShort();
		this.innerNameIndex = in.readUnsignedShort();
		this.innerClassAccessFlags = in.readUnsignedShort();
	}
}
