/*
 * Holds a frame whose only payload is a 16-bit offset delta after the tag byte; write emits the
 * tag, then that delta.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Chop Frame base class
 */
public class ChopFrame extends StackMapFrame {
	private int offsetDelta;
	
	ChopFrame(DataInputStream in, int tag) throws IOException{
		this.tag = tag;
		this.offsetDelta = in.readUnsignedShort();
	}
	
	final void write(DataOutputStream out) throws IOException {
		out.writeByte(this.tag);
		out.writeShort(this.offsetDelta);
	}
}
