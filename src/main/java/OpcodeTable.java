/**
 * The opcode table: mnemonics and operand formats of the 256 byte values.
 */
public final class OpcodeTable {
	private static final String[] names = Util.split(
		"nop aconst_null iconst_m1 iconst_0 iconst_1 iconst_2 iconst_3 iconst_4 iconst_5 lconst_0 lconst_1 fconst_0 fconst_1 fconst_2 dconst_0 dconst_1 "
		+ "bipush sipush ldc ldc_w ldc2_w iload lload fload dload aload iload_0 iload_1 iload_2 iload_3 lload_0 lload_1 lload_2 lload_3 "
		+ "fload_0 fload_1 fload_2 fload_3 dload_0 dload_1 dload_2 dload_3 aload_0 aload_1 aload_2 aload_3 "
		+ "iaload laload faload daload aaload baload caload saload istore lstore fstore dstore astore "
		+ "istore_0 istore_1 istore_2 istore_3 lstore_0 lstore_1 lstore_2 lstore_3 fstore_0 fstore_1 fstore_2 fstore_3 "
		+ "dstore_0 dstore_1 dstore_2 dstore_3 astore_0 astore_1 astore_2 astore_3 "
		+ "iastore lastore fastore dastore aastore bastore castore sastore pop pop2 dup dup_x1 dup_x2 dup2 dup2_x1 dup2_x2 swap "
		+ "iadd ladd fadd dadd isub lsub fsub dsub imul lmul fmul dmul idiv ldiv fdiv ddiv irem lrem frem drem "
		+ "ineg lneg fneg dneg ishl lshl ishr lshr iushr lushr iand land ior lor ixor lxor iinc "
		+ "i2l i2f i2d l2i l2f l2d f2i f2l f2d d2i d2l d2f i2b i2c i2s lcmp fcmpl fcmpg dcmpl dcmpg "
		+ "ifeq ifne iflt ifge ifgt ifle if_icmpeq if_icmpne if_icmplt if_icmpge if_icmpgt if_icmple if_acmpeq if_acmpne "
		+ "goto jsr ret tableswitch lookupswitch ireturn lreturn freturn dreturn areturn return "
		+ "getstatic putstatic getfield putfield invokevirtual invokespecial invokestatic invokeinterface invokedynamic "
		+ "new newarray anewarray arraylength athrow checkcast instanceof monitorenter monitorexit "
		+ "wide multianewarray ifnull ifnonnull goto_w jsr_w breakpoint", " ");

	/** Operand formats of opcodes 0-201, one digit each (a/b stand for the switches 170/171). */
	private static final String formats =
		"11111111111111112323322222111111111111111111111111111122222111111111111111111111111111111111111111111111111111111111111111111111111131111111111111111111133333333333333332ab111111333333355323113311443355";

	private OpcodeTable() {
	}

	/** The mnemonic of an opcode; unassigned values get "op" and the number. */
	public static String getName(int op) {
		if (op < names.length) return names[op];
		if (op == 254) return "impdep1";
		if (op == 255) return "impdep2";
		return "op" + op;
	}

	/** Mnemonic to opcode, the text cut at the first '&'; 0 when unknown. */
	public static int getOpcode(String name) {
		int amp = name.indexOf('&');
		if (amp >= 0) name = name.substring(0, amp);
		for (int i = 0; i < 256; i++) {
			if (getName(i).equals(name)) return i;
		}
		return 0;
	}

	/** Format of a mnemonic; for wide, 6 when followed by "&iinc", else 4. */
	public static int getOperandType(String name) {
		int op = getOpcode(name);
		if (op == 196) return name.endsWith("&iinc") ? 6 : 4;
		return format(op);
	}

	/** Format of the instruction at code[i]: 1-6, or 170/171 for the switches. */
	public static int getFormat(int[] code, int i) {
		if (code[i] == 196) return code[i + 1] == 132 ? 6 : 4;
		return format(code[i]);
	}

	private static int format(int op) {
		if (op >= formats.length()) return 1;
		char c = formats.charAt(op);
		return c == 'a' ? 170 : c == 'b' ? 171 : c - '0';
	}

	public static boolean isFieldAccess(int op) {
		return op >= 178 && op <= 181;
	}

	public static boolean isInvoke(int op) {
		return op >= 182 && op <= 185;
	}

	public static boolean isBranch(int op) {
		return (op >= 153 && op <= 168) || op == 198 || op == 199;
	}
}
