import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Code attribute: limits, bytecode, exception table and nested attributes.
 */
public final class CodeAttribute extends Attribute {
	public int maxStack;
	public int maxLocals;
	private int[] code;
	private Util[] handlers;
	private int handlerCount;
	private Attribute[] attributes;

	CodeAttribute(DataInputStream in, int nameIndex, ConstantInfo[] pool) throws IOException {
		super(in, nameIndex);
		maxStack = in.readUnsignedShort();
		maxLocals = in.readUnsignedShort();
		code = new int[in.readInt()];
		for (int i = 0; i < code.length; i++) {
			code[i] = in.readUnsignedByte();
		}
		handlerCount = in.readUnsignedShort();
		handlers = new Util[handlerCount];
		for (int i = 0; i < handlerCount; i++) {
			handlers[i] = new Util(in);
		}
		attributes = new Attribute[in.readUnsignedShort()];
		for (int i = 0; i < attributes.length; i++) {
			attributes[i] = Attribute.read(in, pool);
		}
	}

	/** The code of a new method: no handlers, no nested attributes. */
	CodeAttribute(int nameIndex, int maxStack, int maxLocals, int[] code) {
		super(nameIndex, 12 + code.length);
		this.maxStack = maxStack;
		this.maxLocals = maxLocals;
		this.code = code;
		handlers = new Util[0];
		attributes = new Attribute[0];
	}

	/** Returns the bytecode, one unsigned byte per element. */
	int[] getCode() {
		return code;
	}

	/** Replaces the bytecode with the first count elements of the array. */
	void setCode(int[] code, int count) {
		this.code = new int[count];
		System.arraycopy(code, 0, this.code, 0, count);
	}

	/** Returns the exception table (startPc, endPc, handlerPc, catchType). */
	Util[] getExceptionTable() {
		return handlers;
	}

	/** Stores copies, so the open document's later edits do not move the pcs of the code as it is. */
	void setExceptionTable(Util[] ex, int count) {
		handlers = new Util[count];
		for (int i = 0; i < count; i++) {
			handlers[i] = new Util(ex[i].startPc, ex[i].endPc, ex[i].handlerPc, ex[i].catchType);
		}
		handlerCount = count;
	}

	/**
	 * Writes the attribute; the length is computed again, since the code may have been edited.
	 */
	public final void write(DataOutputStream out) throws IOException {
		length = 12 + code.length + 8 * handlerCount;
		for (int i = 0; i < attributes.length; i++) {
			length += 6 + attributes[i].length;
		}
		super.write(out);
		out.writeShort(maxStack);
		out.writeShort(maxLocals);
		out.writeInt(code.length);
		for (int i = 0; i < code.length; i++) {
			out.writeByte(code[i]);
		}
		out.writeShort(handlerCount);
		for (int i = 0; i < handlerCount; i++) {
			out.writeShort(handlers[i].startPc);
			out.writeShort(handlers[i].endPc);
			out.writeShort(handlers[i].handlerPc);
			out.writeShort(handlers[i].catchType);
		}
		out.writeShort(attributes.length);
		for (int i = 0; i < attributes.length; i++) {
			attributes[i].write(out);
		}
	}
}
