import java.io.DataInputStream;
import java.io.IOException;

/**
 * Exception table inside an exception attribute
 */
public final class ExceptionTableEntry {
	/**
	 * Start PC
	 */
	public int startPc;
	/**
	 * End PC
	 */
	public int endPc;
	/**
	 * Handler PC
	 */
	public int handlerPc;
	/**
	 * Catch type
	 */
	public int catchType;
	
	/**
	 * Constructor
	 * @param in Input stream
	 */
	ExceptionTableEntry(DataInputStream in) throws IOException{
		// Eight bytes per entry; this order must match ExceptionTableAttribute.write.
		this.startPc = in.readUnsignedShort();
		this.endPc = in.readUnsignedShort();
		this.handlerPc = in.readUnsignedShort();
		this.catchType = in.readUnsignedShort();
	}
}
