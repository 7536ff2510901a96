/*
 * Constant-pool text entry read and written in the modified UTF-8 form of DataInputStream and
 * DataOutputStream, which carries a two-byte length prefix. The string is its only state: equality
 * compares it, and setValue recomputes the cached hash.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * UTF8 Constant
 */
public final class Utf8Constant extends ConstantInfo {

	private String value;
	
	private int hash;

	Utf8Constant(DataInputStream in) throws IOException {
		value = in.readUTF();

		hash = (this.getClass().hashCode()*31) ^ value.hashCode()*37;
	}

	public Utf8Constant(String value) {
		this.value = value;
		
		hash = (this.getClass().hashCode()*31) ^ this.value.hashCode()*37;
	}

	public final int getTag() {
		return 1; // CONSTANT_Utf8
	}

	public final String getValue() {
		return value;
	}

	public final void setValue(String value) {
		this.value = value;
		// Recomputing here keeps hashCode in step with equals, so hash-based collections holding
		// this entry still find it after a change.
		hash = (this.getClass().hashCode()*31) ^ this.value.hashCode()*37;
	}

	public final void write(DataOutputStream out) throws IOException {
		out.writeByte(1); // CONSTANT_Utf8
		// writeUTF throws UTFDataFormatException when the encoded value exceeds 65535 bytes.
		out.writeUTF(value);
	}
	
	public final int hashCode() {
		return hash;
	}

	public final boolean equals(Object obj) {
		if(obj == this) return true;
		if(!(obj instanceof Utf8Constant)) return false;
		if(!(this.value.equals(((Utf8Constant)obj).value))) return false;
		
		return true;
	}

	public final String toString() {
		return new StringBuffer("Utf8_Info: ").append(value).toString();
	}
}
