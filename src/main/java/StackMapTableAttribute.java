/*
 * Parses a StackMapTable attribute: after the Attribute header come a 16-bit frame count and then,
 * for each frame, a tag byte that picks the frame class that reads the rest. write emits the
 * header, the count and the frames in that same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * StackMapTable attribute
 */
public final class StackMapTableAttribute extends Attribute {
	/**
	 * Size
	 */
	private int count;
	/**
	 * The stack map frames
	 */
	private StackMapFrame[] frames;
	
	/**
	 * Constructor
	 * @param in Input stream
	 * @param nameIndex Name index
	 */
	StackMapTableAttribute(DataInputStream in, int nameIndex) throws IOException {
		super(in, nameIndex);
		
		this.count = in.readUnsignedShort();
		
		this.frames = new StackMapFrame[this.count];
		for(int j = 0; j < this.count; j++){
			// The tag is consumed here and handed to each frame, so frame constructors read only
			// what follows it.
			int tag = in.readUnsignedByte();
			
			if (tag >= 0 && tag <= 63) {
				this.frames[j] = new SameFrame(tag);
			}
			else if (tag >= 64 && tag <= 127) {
				this.frames[j] = new SameLocalsOneStackItemFrame(in, tag);
			}
			else if (tag == 247) {
				this.frames[j] = new SameLocalsOneStackItemExtendedFrame(in, tag);
			}
			else if (tag >= 248 && tag <= 250) {
				this.frames[j] = new ChopFrame(in, tag);
			}
			else if (tag == 251) {
				// Tag 251 shares ChopFrame's layout.
				this.frames[j] = new SameExtendedFrame(in, tag);
			}
			else if (tag >= 252 && tag <= 254) {
				// Tags 252 to 254 append 1 to 3 locals.
				this.frames[j] = new AppendFrame(in, tag);
			}
			else if (tag == 255) {
				this.frames[j] = new FullFrame(in, tag);
			}
			else {
				this.frames[j] = null;
			}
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
			this.frames[j].write(out);
		}
	}
}
