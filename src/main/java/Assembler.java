import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Turns the text of a method body, one instruction per line, into bytecode and adds every
 * referenced constant to the pool of classFile. codeLength mirrors the number of bytes written so
 * far, and switch padding is measured against it.
 */
public final class Assembler {
    /** Code. */
    private ByteArrayOutputStream code;
    /** Reference to the class containing this information. */
    private ClassFile classFile;
    /** Length of the code so far. */
    public int codeLength;

    public Assembler(ClassFile theClass) {
            this.code       = new ByteArrayOutputStream(1024);
            this.classFile  = theClass;
            this.codeLength = 0;
    }

    /**
     * Assemble is a public method which accepts string containing code for an code to be
     * assembled and stores the assembled code in the code object..
     *
     * @param  asmCode String containing the code for the method
     */
    public final void assemble(String asmCode) {
        // Blank input writes nothing. Any exception, checked or not, reaches the caller unwrapped,
        // even though none is declared.
        int opcode, indexEnd;

        try {
            // Whitespace-only input counts as empty and leaves codeLength unchanged.
            if ((asmCode = asmCode.trim()).length() == 0) return;

            // All bytes go through this stream into code. codeLength is counted separately, so
            // each case must add exactly the number of bytes it writes.
            DataOutputStream         dataOut             = new DataOutputStream(code);
            String[]                 methodTokens        = Util.split(asmCode, "\n");
            String[]                 tokens;
            int                      index;
            Integer                  intObject;
            Float                    floatObject;
            Double                   doubleObject;
            String                   className;
            String                   fieldName;
            String                  fieldType;

            for (int i = 0; i < methodTokens.length; i++) {
                // Operands are split on single spaces and tokens[0] is the mnemonic. String and
                // type operands are read again from the raw line because they may contain spaces.
                tokens = Util.split(methodTokens[i].trim(), " ");

                // create the opcode its arg[0] the opcode name
                opcode   = OpcodeTable.getOpcode(tokens[0].trim());

                // An opcode of 0 is accepted only when the token is the name OpcodeTable gives for 0.
                // Any other token that yields 0 is rejected.
                if ((opcode == 0) &&
                    (!(tokens[0].trim().equals(OpcodeTable.getName(0)))))
                    throw new Exception("Token unexpected opcode: " + tokens[0].trim());

                // how many operands does the instruction have!
                switch (OpcodeTable.getOperandType(tokens[0].trim())) {
                    // The operand type is the full instruction length in bytes; 1 means the opcode
                    // alone.
                    case 1:
                            dataOut.writeByte(opcode);
                            this.codeLength += 1;
                            break;

                    // Two-byte forms are the opcode plus one operand byte.
                    case 2:
                            // The element type name maps to the JVM array type code, from boolean
                            // 4 up to long 11.
                            if (opcode == 188) { // means its a newarray command
                                // add opcode
                                dataOut.writeByte(opcode);

                                // add arg[1] as type int [argTypeEnum]
                                // byte, char, double, float, int, long, short, boolean
                                if (tokens[1].trim().equals("byte"))
                                    dataOut.writeByte(8);
                                else if (tokens[1].trim().equals("char"))
                                    dataOut.writeByte(5);
                                else if (tokens[1].trim().equals("short"))
                                    dataOut.writeByte(9);
                                else if (tokens[1].trim().equals("int"))
                                    dataOut.writeByte(10);
                                else if (tokens[1].trim().equals("float"))
                                    dataOut.writeByte(6);
                                else if (tokens[1].trim().equals("long"))
                                    dataOut.writeByte(11);
                                else if (tokens[1].trim().equals("double"))
                                    dataOut.writeByte(7);
                                else if (tokens[1].trim().equals("boolean"))
                                    dataOut.writeByte(4);

                            } else if (opcode == 18) { // ldc - one byte parameter
                                // add opcode
                                dataOut.writeByte(opcode);
                                // add arg[1] as index into Constant Pool, it can be any one of the following:
                                // Float, Integer, String, TypeRef
                                if (methodTokens[i].lastIndexOf('"') != -1) { // means the ldc is for a string

                                    // The text between the first and last double quote on the line
                                    // is taken, so spaces inside the literal survive. Escapes are
                                    // undone before the string is pooled.
                                    index = methodTokens[i].indexOf('"');
                                    indexEnd = methodTokens[i].lastIndexOf('"');

                                    // ldc carries a one-byte index; byteIndex fails the line when
                                    // the pool index does not fit.
                                    dataOut.writeByte(Assembler.byteIndex((this.classFile).addConstant(unescape(methodTokens[i].substring(index+1, indexEnd)))));

                                } else if (methodTokens[i].lastIndexOf('>') != -1) { // means the ldc is for a type

                                    // A type operand is the text between the first '<' and the
                                    // last '>' on the line.
                                    index = methodTokens[i].indexOf('<');
                                    indexEnd = methodTokens[i].lastIndexOf('>');

                                    dataOut.writeByte(Assembler.byteIndex((this.classFile).addConstant(new TypeRef(methodTokens[i].substring(index+1, indexEnd)))));

                                } else if (tokens[1].lastIndexOf('.') != -1) { // means the ldc is for a float
                                    // add the fload to constant pool return the index
                                    floatObject = new Float(Float.parseFloat(tokens[1].trim()));
                                    // Any '.' in the operand selects Float, so "1.5" pools a Float
                                    // while "3" falls through to Integer.
                                    dataOut.writeByte(Assembler.byteIndex((this.classFile).addConstant(floatObject)));
                                } else if (Assembler.isSpecialFloat(tokens[1].trim())) {
                                    // Only the exact spellings Infinity and -Infinity are checked
                                    // here, and whatever else reaches this point is NaN.
                                    if (tokens[1].trim().equals("Infinity"))
                                        floatObject = new Float(Float.POSITIVE_INFINITY);
                                    else if (tokens[1].trim().equals("-Infinity"))
                                        floatObject = new Float(Float.NEGATIVE_INFINITY);
                                    else
                                        floatObject = new Float(Float.NaN);

                                    dataOut.writeByte(Assembler.byteIndex((this.classFile).addConstant(floatObject)));
                                } else {
                                    // add the int object to the constant pool and return the index
                                    intObject = new Integer(Integer.parseInt(tokens[1].trim()));
                                    // The operand must parse as an int here, or a
                                    // NumberFormatException escapes from assemble.
                                    dataOut.writeByte(Assembler.byteIndex((this.classFile).addConstant(intObject)));
                                }
                            } else { // one byte operation
                                // add opcode
                                dataOut.writeByte(opcode);
                                // add the arg[1] as is
                                dataOut.writeByte(Integer.parseInt(tokens[1].trim()));
                            }
                            // Every form in this case is the opcode plus one byte.
                            codeLength += 2;
                            break;

                    case 3:
                            // Three-byte forms are the opcode plus a two-byte operand, or two
                            // one-byte operands for iinc.
                            if (OpcodeTable.isFieldAccess(opcode)) {
                                // add opcode
                                dataOut.writeByte(opcode);
                                // add arg[1] and arg[2] as index into Constant pool by converting them into a field entry
                                indexEnd    = tokens[1].lastIndexOf('/');

                                // tokens[1] is owner/name split at the last slash. For example,
                                // "java/lang/System/out" gives class "java/lang/System" and name
                                // "out", and tokens[2] is the field type.
                                className   = tokens[1].substring(0, indexEnd);
                                fieldType   = tokens[2];
                                fieldName   = tokens[1].substring(indexEnd + 1).trim();

                                dataOut.writeShort(((this.classFile).addConstant(new FieldEntry(new TypeRef(fieldType.trim()), fieldName, new TypeRef(className)))));

                            } else if (OpcodeTable.isInvoke(opcode)) { // means this is a 2 byte method reference
                                // add opcode
                                dataOut.writeByte(opcode);
                                // arg[1] is the member descriptor, convert this into an Index into ConstantPool
                                Assembler.writeMemberRef(dataOut, this.classFile, tokens);

                            } else if (OpcodeTable.isBranch(opcode)) { // means its a two byte operation branch offset operation
                                // add opcode
                                dataOut.writeByte(opcode);
                                // arg[1] is integer in string form, convert it
                                dataOut.writeShort(Integer.parseInt(tokens[1].trim()));

                            } else if (opcode == 132) { // means its a two byte operation local var index and constant
                                // add opcode
                                dataOut.writeByte(opcode);
                                // arg[1] is the local var index
                                // arg[2] is the constant to add
                                dataOut.writeByte(Integer.parseInt(tokens[1].trim()));
                                // iinc takes the local variable index and the increment, one byte
                                // each.
                                dataOut.writeByte(Integer.parseInt(tokens[2].trim()));

                            } else if (opcode == 19) { // means ldc_w opcode
                                // add opcode
                                dataOut.writeByte(opcode);

                                // These are the same operand forms as ldc, but the pool index
                                // takes two bytes.
                                if (methodTokens[i].lastIndexOf('"') != -1) { // means the ldc is for a string

                                    index = methodTokens[i].indexOf('"');
                                    indexEnd = methodTokens[i].lastIndexOf('"');

                                    dataOut.writeShort(((this.classFile).addConstant(unescape(methodTokens[i].substring(index+1, indexEnd)))));

                                } else if (methodTokens[i].lastIndexOf('>') != -1) { // means the ldc is for a type

                                    index = methodTokens[i].indexOf('<');
                                    indexEnd = methodTokens[i].lastIndexOf('>');

                                    dataOut.writeShort(((this.classFile).addConstant(new TypeRef(methodTokens[i].substring(index+1, indexEnd)))));

                                } else if (tokens[1].lastIndexOf('.') != -1) { // means the ldc is for a float
                                    // add the fload to constant pool return the index
                                    floatObject = new Float(Float.parseFloat(tokens[1].trim()));
                                    dataOut.writeShort(((this.classFile).addConstant(floatObject)));
                                } else if (Assembler.isSpecialFloat(tokens[1].trim())) {
                                    if (tokens[1].trim().equals("Infinity"))
                                        floatObject = new Float(Float.POSITIVE_INFINITY);
                                    else if (tokens[1].trim().equals("-Infinity"))
                                        floatObject = new Float(Float.NEGATIVE_INFINITY);
                                    else
                                        floatObject = new Float(Float.NaN);

                                    dataOut.writeShort(((this.classFile).addConstant(floatObject)));
                                } else {
                                    // add the int object to the constant pool and return the index
                                    intObject = new Integer(Integer.parseInt(tokens[1].trim()));
                                    dataOut.writeShort(((this.classFile).addConstant(intObject)));
                                }

                            } else if (opcode == 20) { // means ldc2_w opcode
                                // add opcode
                                dataOut.writeByte(opcode);

                                // For ldc2_w a '.' selects Double, and plain digits are pooled as
                                // a Long.
                                if (methodTokens[i].lastIndexOf('"') != -1) { // means the ldc is for a string

                                    index = methodTokens[i].indexOf('"');
                                    indexEnd = methodTokens[i].lastIndexOf('"');

                                    dataOut.writeShort(((this.classFile).addConstant(unescape(methodTokens[i].substring(index+1, indexEnd)))));

                                } else if (methodTokens[i].lastIndexOf('>') != -1) { // means the ldc is for a type

                                    index = methodTokens[i].indexOf('<');
                                    indexEnd = methodTokens[i].lastIndexOf('>');

                                    dataOut.writeShort(((this.classFile).addConstant(new TypeRef(methodTokens[i].substring(index+1, indexEnd)))));

                                } else if (tokens[1].lastIndexOf('.') != -1) { // means the ldc is for a double
                                    // add the fload to constant pool return the index
                                    doubleObject = new Double(Double.parseDouble(tokens[1].trim()));
                                    dataOut.writeShort(((this.classFile).addConstant(doubleObject)));
                                } else if (Assembler.isSpecialFloat(tokens[1].trim())) {
                                    if (tokens[1].trim().equals("Infinity"))
                                        doubleObject = new Double(Double.POSITIVE_INFINITY);
                                    else if (tokens[1].trim().equals("-Infinity"))
                                        doubleObject = new Double(Double.NEGATIVE_INFINITY);
                                    else
                                        doubleObject = new Double(Double.NaN);

                                    dataOut.writeShort(((this.classFile).addConstant(doubleObject)));
                                } else {
                                    // add the long object to the constant pool and return the index
                                    Long longObject = new Long(Long.parseLong(tokens[1].trim()));
                                    dataOut.writeShort(((this.classFile).addConstant(longObject)));
                                }

                            } else if (opcode == 17) { // means its sipush opcode
                                // add opcode
                                dataOut.writeByte(opcode);
                                // add arg[1] as is
                                dataOut.writeShort(Integer.parseInt(tokens[1].trim()));
                            } else {
                                // add opcode
                                dataOut.writeByte(opcode);
                                // add arg[1] as index into Constant Pool bu converting into TypeRef
                                dataOut.writeShort(((this.classFile).addConstant(new TypeRef(tokens[1].trim()))));
                            }

                            // Every form in this case is exactly 3 bytes.
                            codeLength += 3;
                            break;

                    case 4:
                            if (opcode == 196) { // wide bytecode
                                // add opcode
                                dataOut.writeByte(opcode);
                                // the actual opcode follows the '&' in arg[0]

                                String s = tokens[0].trim();
                                // The mnemonic is written as wide&name, and the text after '&'
                                // names the widened opcode, for example "wide&iload".
                                tokens[0] = s.substring(s.indexOf('&') + 1);
                                int code = OpcodeTable.getOpcode(tokens[0]);

                                // Only loads 21 to 25, stores 54 to 58 and ret 169 are accepted
                                // here. Widened iinc is handled as operand type 6.
                                if (!((21 <= code && code <= 25) || (54 <= code && code <= 58) || (code == 169))) {
                                    throw new Exception("Token unexpected opcode: " + s);
                                } else {
                                    // only a few opcodes can follow wide
                                    dataOut.writeByte(code);
                                    // arg[1] is 2 byte index
                                    dataOut.writeShort(Integer.parseInt(tokens[1]));
                                }

                            } else { // means the opcode is multianewarray
                                // add opcode
                                dataOut.writeByte(opcode);
                                // add arg[1] as index into Constant pool by converting it into a TypeRef
                                dataOut.writeShort((this.classFile.addConstant(new TypeRef(tokens[1]))));
                                // add arg[2] as is
                                dataOut.writeByte(Integer.parseInt(tokens[2].trim()));
                            }

                            // Both forms take 4 bytes: wide plus opcode plus a two-byte index, or
                            // multianewarray plus a two-byte class index plus a dimension byte.
                            this.codeLength += 4;
                            break;

                    case 5:
                            // add opcode
                            dataOut.writeByte(opcode);
                            // add arg[1] as index into Constant pool and arg[2] as the argument count
                            Assembler.writeInterfaceMemberRef(dataOut, this.classFile, tokens);
                            // invokeinterface takes 5 bytes: the opcode, a two-byte index, the
                            // count byte and a zero byte.
                            this.codeLength += 5;
                            break;

                    case 6:
                            // add opcode
                            dataOut.writeByte(opcode);
                            // add the iinc opcode [132] that follows wide
                            dataOut.writeByte(132);
                            // add arg[1] as 16 bit local var index
                            dataOut.writeShort(Integer.parseInt(tokens[1]));
                            // arg[2] as 16 bit int
                            dataOut.writeShort(Integer.parseInt(tokens[2]));

                            // Widened iinc takes 1 + 1 + 2 + 2 = 6 bytes.
                            this.codeLength += 6;
                            break;

                    // The length depends on padding and entries, so the helper adds the rest. The
                    // opcode is counted first because padding is measured from just after it.
                    case 170:
                            // add opcode
                            dataOut.writeByte(opcode);
                            // count the opcode byte
                            this.codeLength++;
                            // add th tableswitch index jumps and default at the end of padding
                            this.writeTableSwitch(dataOut, tokens);
                            break;

                    case 171:
                            // add opcode
                            dataOut.writeByte(opcode);
                            // count the opcode byte
                            this.codeLength++;
                            // add th lookupswitch pairs defaults and offsets at the end of padding
                            this.writeLookupSwitch(dataOut, tokens);
                            break;

                    // An unknown operand type writes nothing, and the line is silently skipped.
                    default: // dont decrement code length since invalid opcode !!
                            break;
                } // end of switch

            } // end of for

            // Closing flushes everything written so far into code.
            dataOut.close();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    /** ldc holds a one-byte pool index, so a larger index fails the line (ldc_w takes two bytes). */
    private static int byteIndex(int index) throws Exception {
        if (index > 255)
            throw new Exception("Constant pool index too large for ldc: " + index);
        return index;
    }

    private static boolean isSpecialFloat(String s) {
      if (s.equals("NaN") || s.equals("Infinity") || s.equals("-Infinity"))
        return true;
      else
        return false;
    }

    /**
     * A backslash before n, r, t, f or b gives that control character, and a doubled backslash
     * gives one backslash. Any other escaped character is kept as is, so \" gives ". A null input
     * returns null.
     */
    private static String unescape(String s) {
        if (s == null)
            return null;
        StringBuffer buf = new StringBuffer();
        int len = s.length();
        boolean seenBackSlash = false;
        for (int i = 0; i < len; i++) {
            char e = s.charAt(i);
            if (seenBackSlash == false) {
                if (e == '\\')
                    seenBackSlash = true;
                else
                    buf.append(e);
            } else {
                switch (e) {
                case 'n' :
                    buf.append('\n');
                    break;
                case 'r' :
                    buf.append('\r');
                    break;
                case 't' :
                    buf.append('\t');
                    break;
                case 'f' :
                    buf.append('\f');
                    break;
                case 'b' :
                    buf.append('\b');
                    break;
                case '\\' :
                    buf.append('\\');
                    break;
                default :
                    buf.append(e);
                }
                // A lone backslash at the end of the string produces nothing.
                seenBackSlash = false;
            }
        }
        return buf.toString();
    }

    /**
     * The expected form is "tableswitch default low:off,...,high:off". The bounds come from the
     * keys of the first and last pairs, and only the offsets of the pairs in between are written,
     * in the given order.
     */
    private void writeTableSwitch(DataOutputStream dataOut, String[] tokens) throws IOException {
        // tableswitch default lowBound [offsetLows]
        // add 0..3 bytes of padding
        int temp = this.codeLength;
        // Pads with zeros until codeLength is a multiple of 4, which is at most 3 bytes. For
        // example, an opcode at offset 5 leaves codeLength at 6, so two zeros are written and the
        // table starts at 8.
        while ((this.codeLength < temp + 4) && (! ((this.codeLength % 4) == 0))) {
            dataOut.writeByte(0);
            this.codeLength++;
        }

        // add the default offset of type int
        dataOut.writeInt(Integer.parseInt(tokens[1].trim()));

        // Pairs are comma separated as key:offset with no spaces, because the line was already
        // split on spaces.
        String[] pairs = Util.split(tokens[2].trim(), ","); // offsets and bounds
        String pair;
        int index;
        int lowBound;
        int highBound;

        // add lowBound
        index    = pairs[0].indexOf(':');
        lowBound = Integer.parseInt(pairs[0].substring(0,index));
        // add highBound
        index    = pairs[pairs.length - 1].indexOf(':');
        highBound= Integer.parseInt(pairs[pairs.length - 1].substring(0,index));

        // write lowBound
        dataOut.writeInt(lowBound);
        // write highBound
        dataOut.writeInt(highBound);

        // read 32 bit ints from bounds and write them to defaults table
        for (int i = 0; i < pairs.length; i++) {
            pair  = pairs[i];
            index = pair.indexOf(':');
            dataOut.writeInt(Integer.parseInt(pair.substring(index+1)));
        }

        // increase codelength by total
        this.codeLength += (4 * ((highBound - lowBound) + 4));
    }

    /**
     * The expected form is "lookupswitch default key:off,...". nPairs is the number of pairs
     * given, and keys are written in the given order, which the JVM requires to be ascending.
     */
    private void writeLookupSwitch(DataOutputStream dataOut, String[] tokens) throws IOException {
        // lookupswitch default nPairs [matches and offsets]
        // add 0..3 bytes of padding
        int temp = this.codeLength;
        // This is the same 4-byte alignment as tableswitch, measured after the opcode byte.
        while ((this.codeLength < temp + 4) && (! ((this.codeLength % 4) == 0))) {
            dataOut.writeByte(0);
            this.codeLength++;
        }

        // add the default offset of type int
        dataOut.writeInt(Integer.parseInt(tokens[1]));
        this.codeLength += 4;

        String[] pairs = Util.split(tokens[2].trim(), ",");
        // add no of npairs
        int nPairs = pairs.length;
        dataOut.writeInt(nPairs);
        this.codeLength += 4;

        // add matches and offsets
        String pair;
        int i, index, key, value;
        for (i = 0; i < nPairs; i++) {
            pair  = pairs[i];
            index = pair.indexOf(':');

            key   = Integer.parseInt(pair.substring(0, index));
            value = Integer.parseInt(pair.substring(index+1));
            dataOut.writeInt(key);
            dataOut.writeInt(value);
            // Each pair takes 8 bytes, so after padding three pairs take 4 + 4 + 24 = 32 bytes.
            this.codeLength += 8;
        }

    }

    /**
     * Parses tokens[1] as a member descriptor into owner, name, return type and parameter types,
     * then writes the two-byte pool index of the resulting MethodEntry.
     */
    private static void writeMemberRef(DataOutputStream dataOut, ClassFile classFile, String[] tokens) throws IOException {
        MemberDescriptorParser parser             = new MemberDescriptorParser(tokens[1].trim());
        String            t[];
        TypeRef           parameters[];
        TypeRef           classRef;
        String            methodClass;
        TypeRef           returnType;
        String            methodName;

        methodClass = parser.owner;
        classRef    = new TypeRef(methodClass);

        methodName  = parser.name;
        returnType  = new TypeRef(parser.returnType);

        // Breaks the parameter descriptors into one string per parameter.
        t = Assembler.splitDescriptor(parser.parameters);
        parameters  = new TypeRef[t.length];

        for (int i = 0; i < t.length; i++)
            parameters[i] = new TypeRef(t[i]);

        MethodEntry methodInfo = new MethodEntry(classRef, returnType, methodName, parameters);

        dataOut.writeShort((classFile.addConstant(methodInfo)));
    }

    /**
     * Works like writeMemberRef, except that the owner TypeRef is built with true, and the count
     * and zero bytes follow the index.
     */
    private static void writeInterfaceMemberRef(DataOutputStream dataOut, ClassFile classFile, String[] tokens) throws IOException {
        MemberDescriptorParser        parser             = new MemberDescriptorParser(tokens[1].trim());
        String          t[];
        TypeRef         parameters[];
        TypeRef         classRef;
        String                  methodClass;
        TypeRef         returnType;
        String                  methodName;

        methodClass = parser.owner;
        classRef    = new TypeRef(methodClass, true);

        methodName  = parser.name;
        returnType  = new TypeRef(parser.returnType);

        t = Assembler.splitDescriptor(parser.parameters);
        parameters  = new TypeRef[t.length];

        for (int i = 0; i < t.length; i++)
            parameters[i] = new TypeRef(t[i]);

        MethodEntry methodInfo = new MethodEntry(classRef, returnType, methodName, parameters);

        dataOut.writeShort((classFile.addConstant(methodInfo)));

        // write the count and the extra 0 byte
        dataOut.writeByte(Integer.parseInt(tokens[2].trim()));
        // invokeinterface requires its fourth operand byte to be zero.
        dataOut.writeByte(0);
    }

    /**
     * Inserts a space after ';' or a primitive letter whenever the next character starts another
     * type, then splits on it. For example, "ILjava/lang/String;[I" gives "I",
     * "Ljava/lang/String;" and "[I".
     */
    private static String[] splitDescriptor(String s) {
        StringBuffer buffer = new StringBuffer();
        char c, c1;
        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);
            if (i < s.length() - 1) { // check for next
                c1 = s.charAt(i + 1);

                if (c == ';' || c == 'B' || c == 'I' || c == 'J' || c == 'Z' || c == 'C' || c == 'D' || c == 'S' || c == 'F') {
                    if (c1 == 'L' || c1 == 'B' || c1 == 'I' || c1 == 'J' || c1 == 'Z' || c1 == 'C' || c1 == 'D' || c1 == 'S' || c1 == 'F' || c1 == '[') {
                        buffer.append(c);
                        buffer.append(' ');
                    } else {
                        buffer.append(c);
                    }
                } else {
                    buffer.append(c);
                }
            } else {
                buffer.append(c);
            }
        }

        return Util.split(buffer.toString(), " ");
    }

    public final int[] getCode() {
        byte[] bytes = this.code.toByteArray();
        // Only the first size() bytes of the buffer are copied.
        int[] array = new int[this.code.size()];
        byte b;

        for (int i = 0; i < array.length; i++) {
            b = bytes[i];
            // Masking makes each byte unsigned, so byte 0xFF becomes 255 rather than -1.
            array[i] = (b & 0xFF);
        }

        try {
            // code is closed once it has been read, and any failure on close is ignored.
            this.code.close();
        } catch (Exception e) { }

        return array;
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast is never checked at runtime, so any Throwable passes through. The return
        // type lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
