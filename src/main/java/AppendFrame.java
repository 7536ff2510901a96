/*
 * Holds one append frame read from the stream just after its tag byte; write emits the tag, the
 * offset delta and each local in the order the constructor read them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Append frame
 */
public final class AppendFrame extends StackMapFrame {
	private int offsetDelta;
	private VerificationTypeInfo[] locals;
	
	AppendFrame(DataInputStream in, int tag) throws IOException{
		this.tag = tag;
		this.offsetDelta = in.readUnsignedShort();
		
		// Tag 253 gives 2 locals.
		this.locals = new VerificationTypeInfo[this.tag - 251];
		
		for(int i = 0; i < this.locals.length; i++){
			this.locals[i] = VerificationTypeInfo.read(in);
		}
	}
	
	final void write(DataOutputStream out) throws IOException {
		out.writeByte(this.tag);
		out.writeShort(this.offsetDelta);
		
		for(int i = 0; i < this.locals.length; i++){
			this.locals[i].write(out);
		}
	}
}
