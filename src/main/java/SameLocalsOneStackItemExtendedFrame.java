/*
 * Holds a tag 247 frame: after the tag byte come a 16-bit offset delta and exactly one
 * verification type. write emits them back in the same order, so the bytes round-trip.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * SameLocalsOneStackItemExtendedFrame
 */
public final class SameLocalsOneStackItemExtendedFrame extends StackMapFrame {
	private int offsetDelta;
	private VerificationTypeInfo[] stackItem;
	
	SameLocalsOneStackItemExtendedFrame(DataInputStream in, int tag) throws IOException{
		this.tag = tag;
		this.offsetDelta = in.readUnsignedShort();
		
		this.stackItem = new VerificationTypeInfo[1];
		this.stackItem[0] = VerificationTypeInfo.read(in);
	}
	
	final void write(DataOutputStream out) throws IOException {
		out.writeByte(this.tag);
		out.writeShort(this.offsetDelta);
		this.stackItem[0].write(out);
	}
}
