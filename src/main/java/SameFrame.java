/*
 * Holds a frame made of its tag byte alone, written back unchanged.
 */
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Same frame
 */
public final class SameFrame extends StackMapFrame {
	SameFrame(int tag) {
		this.tag = tag;
	}
	
	final void write(DataOutputStream out) throws IOException {
		out.writeByte(this.tag);
	}
}
