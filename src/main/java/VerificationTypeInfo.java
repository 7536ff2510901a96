/*
 * Reads one verification type entry by its leading tag byte: tags 0 to 6 carry nothing more, tags
 * 7 and 8 hand the stream to their entry to read further bytes, and any other tag yields null.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Verification type info
 */
public abstract class VerificationTypeInfo {
	protected int tag;
	
	static VerificationTypeInfo read(DataInputStream in) throws IOException{
		int tag = in.readUnsignedByte();
		
		VerificationTypeInfo entry;
		
		switch(tag){
			case 0:
				entry = new AbstractEntry(tag);
				break;
			case 1:
				entry = new IntegerVariableInfo(tag);
				break;
			case 2:
				entry = new FloatVariableInfo(tag);
				break;
			case 3:
				entry = new DoubleVariableInfo(tag);
				break;
			case 4:
				entry = new LongVariableInfo(tag);
				break;
			case 5:
				entry = new NullVariableInfo(tag);
				break;
			case 6:
				entry = new SimpleEntry(tag);
				break;
			case 7:
				entry = new ClassIndexEntry(in, tag);
				break;
			case 8:
				entry = new NameIndexEntry(in, tag);
				break;
			default:
				entry = null;
		}
		return entry;
	}
	
	/**
	 * Emits only the tag byte, matching entries whose read stops at the tag.
	 */
	public void write(DataOutputStream out) throws IOException {
		out.writeByte(this.tag);
	}
}
