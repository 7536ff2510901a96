import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Base of all attributes: the name index and the u4 length. Subclasses read and write their body.
 */
public class Attribute {
	int nameIndex;
	/** The attribute_length. */
	int length;

	/**
	 * Reads only the length; the name index has been read by {@link #read}.
	 */
	Attribute(DataInputStream in, int nameIndex) throws IOException {
		this.nameIndex = nameIndex;
		this.length = in.readInt();
	}

	Attribute(int nameIndex, int length) {
		this.nameIndex = nameIndex;
		this.length = length;
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeShort(nameIndex);
		out.writeInt(length);
	}

	/**
	 * Reads one attribute, choosing its class by the name in the pool. Unknown names keep raw bytes.
	 */
	static Attribute read(DataInputStream in, ConstantInfo[] pool) throws IOException {
		int n = in.readUnsignedShort();
		String name = ((Utf8Constant)pool[n]).getValue();
		if (name.equals("Code")) return new CodeAttribute(in, n, pool);
		if (name.equals("ConstantValue")) return new SourceFileAttribute(in, n);
		if (name.equals("SourceFile")) return new ConstantValueAttribute(in, n);
		if (name.equals("InnerClasses")) return new ExceptionTableAttribute(in, n);
		if (name.equals("LineNumberTable")) return new InnerClassesAttribute(in, n);
		if (name.equals("Exceptions")) return new ExceptionsAttribute(in, n);
		if (name.equals("LocalVariableTable")) return new LocalVariableTableAttribute(in, n);
		if (name.equals("Signature")) return new SignatureAttribute(in, n);
		if (name.equals("EnclosingMethod")) return new EnclosingMethodAttribute(in, n);
		if (name.equals("StackMapTable")) return new StackMapTableAttribute(in, n);
		if (name.equals("Synthetic")) return new SyntheticAttribute(in, n);
		if (name.equals("Deprecated")) return new AttributeWrapper(in, n);
		return new ByteArrayAttribute(in, n);
	}
}
