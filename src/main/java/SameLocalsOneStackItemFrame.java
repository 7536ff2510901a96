import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * SameLocalsOneStackItemFrame
 */
public final class SameLocalsOneStackItemFrame extends StackMapFrame {
	private VerificationTypeInfo stackItem;
	
	SameLocalsOneStackItemFrame(DataInputStream in, int tag) throws IOException {
		this.tag = tag;
		// Tags 64..127 carry the offset delta in the tag itself, then one type entry.
		this.stackItem = VerificationTypeInfo.read(in);
	}
	
	final void write(DataOutputStream out) throws IOException {
		out.writeByte(this.tag);
		this.stackItem.write(out);
	}
}
