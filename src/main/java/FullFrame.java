/*
 * Reads and writes a stack-map frame that lists its locals and its stack in full. The tag byte
 * comes first, then a u2 offset delta, then a counted list of locals and a counted list of stack
 * entries, in the same order in both directions.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Full frame
 */
public final class FullFrame extends StackMapFrame {
	private int offsetDelta;
	private VerificationTypeInfo[] locals;
	private VerificationTypeInfo[] stack;
	
	/**
	 * The caller has already read the tag byte and passes it in, so this reads only the fields
	 * after it.
	 */
	FullFrame(DataInputStream in, int tag) throws IOException {
		this.tag = tag;
		this.offsetDelta = in.readUnsignedShort();
		this.locals = readTypes(in);
		this.stack = readTypes(in);
	}
	
	/** Reads a u2 count and that many type entries. */
	private static VerificationTypeInfo[] readTypes(DataInputStream in) throws IOException {
		VerificationTypeInfo[] types = new VerificationTypeInfo[in.readUnsignedShort()];
		for(int i = 0; i < types.length; i++){
			types[i] = VerificationTypeInfo.read(in);
		}
		return types;
	}
	
	/**
	 * The count is written as a u2, which matches the unsigned short that readTypes reads.
	 */
	private static void writeTypes(DataOutputStream out, VerificationTypeInfo[] types) throws IOException {
		out.writeShort(types.length);
		for(int i = 0; i < types.length; i++){
			types[i].write(out);
		}
	}
	
	final void write(DataOutputStream out) throws IOException {
		out.writeByte(this.tag);
		out.writeShort(this.offsetDelta);
		writeTypes(out, this.locals);
		writeTypes(out, this.stack);
	}
}
