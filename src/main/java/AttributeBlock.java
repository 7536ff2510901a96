import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Attribute Block
 */
public final class AttributeBlock {

	public int kind;
	public int nameIndex;
	public int flags;
	
	private int count;
	private Attribute[] attributes;

	/**
	 * Reads four unsigned shorts and then count attributes, in the same order write emits them.
	 */
	public AttributeBlock(DataInputStream in, ConstantInfo[] pool) throws IOException {
		kind = in.readUnsignedShort();
		nameIndex = in.readUnsignedShort();
		flags = in.readUnsignedShort();
		count = in.readUnsignedShort();
		attributes = new Attribute[count];
		for(int i=0;i<count;i++) {
			attributes[i] = Attribute.read(in, pool);
		}
	}
	
	public AttributeBlock(final int kind, final int nameIndex, final int flags) {
		this.kind = kind;
		this.nameIndex = nameIndex;
		this.flags = flags;
		count = 0;
		// With count 0, write never touches the null array and emits exactly 8 bytes.
		attributes = null;
	}

	public final void write(DataOutputStream out) throws IOException {
		out.writeShort(kind);
		out.writeShort(nameIndex);
		out.writeShort(flags);
		out.writeShort(count);
		for(int i=0;i<count;i++)
			attributes[i].write(out);
	}

}
