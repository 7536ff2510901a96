/*
 * Reads and writes one member entry of a class file as a fixed big-endian sequence: access flags,
 * name index, descriptor index, attribute count, then that many attributes. The stream constructor
 * parses each attribute through Attribute.read against the constant pool, while the value
 * constructor starts with no attributes, so write then emits only the four shorts.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One field of the class file: access flags, name and descriptor indexes, attributes
 */
public final class AttributeBlock {

	public int accessFlags;
	public int nameIndex;
	public int descriptorIndex;
	
	private int count;
	private Attribute[] attributes;

	public AttributeBlock(DataInputStream in, ConstantInfo[] pool) throws IOException {
		accessFlags = in.readUnsignedShort();
		nameIndex = in.readUnsignedShort();
		descriptorIndex = in.readUnsignedShort();
		count = in.readUnsignedShort();
		attributes = new Attribute[count];
		for(int i=0;i<count;i++) {
			attributes[i] = Attribute.read(in, pool);
		}
	}
	
	public AttributeBlock(final int accessFlags, final int nameIndex, final int descriptorIndex) {
		this.accessFlags = accessFlags;
		this.nameIndex = nameIndex;
		this.descriptorIndex = descriptorIndex;
		count = 0;
		// With count at 0 the write loop never reads this null array.
		attributes = null;
	}

	public final void write(DataOutputStream out) throws IOException {
		out.writeShort(accessFlags);
		out.writeShort(nameIndex);
		out.writeShort(descriptorIndex);
		out.writeShort(count);
		for(int i=0;i<count;i++)
			attributes[i].write(out);
	}

}
