/**
 * Bytecode printer
 */
public final class BytecodePrinter {

	/**
	 * Used to turn constant-pool indexes into text for ldc, invoke, field access and class
	 * operands.
	 */
	private ClassFile pool;

	public BytecodePrinter(ClassFile pool) {
		this.pool = pool;
	}

	/**
	 * Each int in code holds one byte value (0 to 255, as the casts assume), so the shifts below
	 * rebuild big-endian operands. OpcodeTable.getFormat picks the operand layout at i, and each
	 * case moves i past the opcode and all its operand bytes so the next pass starts on an opcode.
	 */
	public final String disassemble(final int[] code) {
		StringBuffer b = new StringBuffer();
		int i = 0;
		while(i < code.length) {
			b.append("  ");
			switch(OpcodeTable.getFormat(code, i)) {
				case 1: // no args
					b.append(OpcodeTable.getName(code[i++]));b.append("\n");
					break;
				case 2: // 1 arg
					switch(code[i]) {
						case 16: // bipush, signed byte
							b.append(OpcodeTable.getName(code[i++]));b.append(" ");
							// The cast reads the operand as signed, so 255 prints as -1.
							b.append(String.valueOf((byte)code[i++]));
							b.append("\n");
							break;
						case 18: // ldc, one-byte index
							b.append(OpcodeTable.getName(code[i++]));b.append(" ");
							// ldc carries a one-byte pool index, resolved to text through the
							// ClassFile.
							b.append(pool.getConstantString(code[i++]));
							b.append("\n");
							break;
						case 188: // special: newarray with symbolic type code
							b.append(OpcodeTable.getName(code[i++]));b.append(" ");
							// Maps the newarray type codes 4 to 11 to their primitive type names.
							switch(code[i]) {
								case 4: b.append("boolean"); i++; break;
								case 5: b.append("char"); i++; break;
								case 6: b.append("float"); i++; break;
								case 7: b.append("double"); i++; break;
								case 8: b.append("byte"); i++; break;
								case 9: b.append("short"); i++; break;
								case 10: b.append("int"); i++; break;
								case 11: b.append("long"); i++; break;
							}
							b.append("\n");
							break;
						default:
							b.append(OpcodeTable.getName(code[i++]));b.append(" ");b.append(String.valueOf(code[i++]));b.append("\n");
							break;
					}
					break;
				case 3: // 2 args
					if(code[i]==19 || code[i]==20) { // ldc_w, ldc2_w: constant, two-bytes wide
						b.append(OpcodeTable.getName(code[i++]));b.append(" ");
						// Two operand bytes form a big-endian index, e.g. 1 and 2 give 258.
						int idx = (code[i++]<<8) | (code[i++]);
						b.append(pool.getConstantString(idx));
						b.append("\n");
						break;
					}
					else if(OpcodeTable.isInvoke(code[i])) { //search for anything invoke..
						b.append(OpcodeTable.getName(code[i++]));b.append(" ");
						
						int idx = (code[i++]<<8) | (code[i++]);
						b.append(pool.getMethodRefString(idx));
						b.append("\n");
						break;
					}
					else if(OpcodeTable.isFieldAccess(code[i])) { // same for anything get..put..
						b.append(OpcodeTable.getName(code[i++]));b.append(" ");

						int idx = (code[i++]<<8) | (code[i++]);
						b.append(pool.getFieldRefString(idx));
						b.append("\n");
						break;
					}
					else if(OpcodeTable.isBranch(code[i]) || code[i]==17) { // any branching op + sipush - index modifier (1st byte is branchbyte1,2)
						b.append(OpcodeTable.getName(code[i++]));b.append(" ");
						// Casting the shifted high byte to short sign-extends it, giving a signed
						// 16-bit offset or constant: bytes 255 and 254 give -256 | 254 = -2.
						int idx =  ((short) (code[i++]<<8) | code[i++]);
						b.append(String.valueOf(idx));
						b.append("\n");
						break;
					}
					else if(code[i] == 132) { // iinc
						b.append(OpcodeTable.getName(code[i++]));b.append(" ");
						// iinc takes an unsigned local index, then a signed one-byte increment.
						int idx1 = code[i++];
						b.append(String.valueOf(idx1));b.append(" ");
						int idx2 = code[i++];
						b.append(String.valueOf((byte)idx2));
						b.append("\n");
						break;
					}
					else {
						b.append(OpcodeTable.getName(code[i++]));b.append(" ");
						int idx = (code[i++]<<8) | code[i++];
						// Any other two-operand opcode is printed as taking a class reference
						// index.
						b.append(pool.getConstantClassName(idx));
						b.append("\n");
						break;
					}
				case 4: // 4 args
					if(code[i]==196) { // wide + other opcode
						b.append(OpcodeTable.getName(code[i++]));b.append('&');b.append(OpcodeTable.getName(code[i++]));b.append(" ");
						// wide with a load or store: both opcode names, then a two-byte local
						// index.
						int localIndex = (code[i++] << 8) | code[i++];
						b.append(String.valueOf(localIndex));b.append("\n");
						break;
					}
					// Otherwise a two-byte class index followed by a one-byte count, printed as
					// is.
					b.append(OpcodeTable.getName(code[i++]));b.append(' ');
					int index = (code[i++]<<8) | code[i++];
					b.append(pool.getConstantClassName(index));b.append(' ');
					b.append(String.valueOf(code[i++]));b.append("\n");
					break;
				case 5:
					b.append(OpcodeTable.getName(code[i++]));b.append(" ");

					int methodIdx = (code[i++]<<8) | code[i++];
					b.append(pool.getMethodRefString(methodIdx));
					b.append(" ");

					// The byte after the printed count is skipped without being shown.
					b.append(String.valueOf(code[i++]));i++;
					b.append("\n");
					break;
				case 6: // wide + other opcode, index and signed constant
					b.append(OpcodeTable.getName(code[i++]));b.append('&');b.append(OpcodeTable.getName(code[i++]));b.append(" ");
					b.append(String.valueOf((code[i++] << 8) | code[i++])); b.append(" ");
					// The 16-bit increment is cast to short so it prints signed, e.g. 65535 shows
					// as -1.
					int increment = (code[i++] << 8) | code[i++];
					b.append(String.valueOf((short)increment));b.append("\n");
					break;
				case 170: // tableswitch
					b.append(OpcodeTable.getName(code[i++]));b.append(' ');
					// The helper returns how many bytes it read after the opcode, padding
					// included, and i advances by that amount.
					i += appendTableSwitch(b, code, i);
					break;
				case 171: // lookupswitch
					b.append(OpcodeTable.getName(code[i++]));b.append(' ');
					i += appendLookupSwitch(b, code, i);
					break;
				default:
					break;
			} // switch
		} // while

		// trim drops the first line's indent and the final newline, so the two leading spaces are
		// put back.
		return new StringBuffer("  ").append(b.toString().trim()).toString();
	}

	/**
	 * off is the index just after the opcode.
	 */
	private static int appendTableSwitch(StringBuffer b, int[] code, int off) {
		int begin = off;
		// find new aligned offset wrt 0 position
		while((off < begin+4) && (off % 4) != 0) {
			off++;
		}

		// get default offset
		int _default = (code[off++]<<24 | code[off++]<<16 | code[off++]<<8 | code[off++]);
		b.append(String.valueOf(_default)); b.append(' ');

		// get low,high values
		int low = (code[off++]<<24 | code[off++]<<16 | code[off++]<<8 | code[off++]);
		int high = (code[off++]<<24 | code[off++]<<16 | code[off++]<<8 | code[off++]);

		// One jump offset per key from low to high inclusive, e.g. low 1 and high 3 print
		// 1:a,2:b,3:c with no comma after the last.
		for(int i=0;i<(high - low + 1);i++) {
			int jump_offset = (code[off++]<<24 | code[off++]<<16 | code[off++]<<8 | code[off++]);
			b.append(String.valueOf(low+i)); b.append(":"); b.append(String.valueOf(jump_offset));
			if(i < (high - low)) b.append(',');
		}
		b.append("\n");

		// Counts the padding and every four-byte word, so the caller's i lands on the next opcode.
		return (off - begin);
	}

	/**
	 * Uses the same padding as tableswitch, then reads a default offset, a pair count and that
	 * many match and offset pairs.
	 */
	private static int appendLookupSwitch(StringBuffer b, int[] code, int off) {
		int begin = off;

		// find new aligned offset wrt 0 position
		while((off < begin+4) && (off % 4) != 0) {
			off++;
		}

		// get default offset
		int _default = (code[off++]<<24 | code[off++]<<16 | code[off++]<<8 | code[off++]);
		b.append(String.valueOf(_default)); b.append(' ');

		// get pairs' count
		int npairs = (code[off++]<<24 | code[off++]<<16 | code[off++]<<8 |code[off++]);

		for(int i=0;i<npairs;i++) {
			int match = (code[off++]<<24 | code[off++]<<16 | code[off++]<<8 |code[off++]);
			b.append(String.valueOf(match)); b.append(':');
			int jump_offset = (code[off++]<<24 | code[off++]<<16 | code[off++]<<8 |code[off++]);
			b.append(String.valueOf(jump_offset));
			// With npairs 0 only the default offset is printed.
			if(i < (npairs-1)) b.append(',');
		}

		b.append("\n");

		return (off - begin);
	}
}
