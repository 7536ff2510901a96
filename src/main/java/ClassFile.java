import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds a class file in memory so it can be edited. write emits parts in the same order read
 * consumes them. Constant pool indexes start at 1, and slot 0 is never filled.
 */
public final class ClassFile
{
  private int magic;
  private int minorVersion;
  private int majorVersion;
  private int constantPoolCount;
  private ConstantInfo[] constantPool;
  private Hashtable constantIndexes;
  private int accessFlags;
  private int thisClass;
  private int superClass;
  private int interfaceCount;
  private int[] interfaces;
  private int fieldCount;
  private AttributeBlock[] fields;
  private int methodCount;
  private MemberInfo[] methods;
  private int attributeCount;
  private Attribute[] attributes;

  public final void read(DataInputStream in) throws IOException
  {
    magic = in.readInt();
    // The magic word is checked first, so a stream that is not a class file fails at once and the
    // message shows the value found.
    if (magic != 0xCAFEBABE)
      throw new IOException("Invalid classfile magic number: expected 0xCAFEBABE, found 0x"+Integer.toHexString(magic));
    minorVersion = in.readUnsignedShort();
    majorVersion = in.readUnsignedShort();
    // The constant pool must be read before fields, methods and attributes, which receive it as a
    // parameter. This order also follows the file layout.
    readConstantPool(in);
    accessFlags = in.readUnsignedShort();
    thisClass = in.readUnsignedShort();
    superClass = in.readUnsignedShort();
    readInterfaces(in);
    readFields(in, constantPool);
    readMethods(in, constantPool);
    readAttributes(in, constantPool);
  }

  public final void write(DataOutputStream out) throws IOException
  {
    out.writeInt(magic);
    out.writeShort(minorVersion);
    out.writeShort(majorVersion);
    out.writeShort(constantPoolCount);
    // Index 0 has no entry, so writing starts at 1. A long or double fills two slots that hold the
    // same object, so the second slot is skipped rather than written twice.
    for (int i = 1; i < constantPoolCount; ++i)
    {
      constantPool[i].write(out);
      if (constantPool[i] instanceof DoubleInfo || constantPool[i] instanceof LongInfo)
        ++i;
    }
    out.writeShort(accessFlags);
    out.writeShort(thisClass);
    out.writeShort(superClass);
    out.writeShort(interfaceCount);
    for(int i = 0; i < interfaceCount; i++)
    {
      out.writeShort(interfaces[i]);
    }
    out.writeShort(fieldCount);

    for(int i = 0; i < fieldCount; i++)
    {
      fields[i].write(out);
    }

    out.writeShort(methodCount);
    for(int i = 0; i < methodCount; i++)
    {
      MemberInfo member = methods[i];
      out.writeShort(member.accessFlags);
      out.writeShort(member.nameIndex);
      out.writeShort(member.descriptorIndex);
      out.writeShort(member.attributeCount);
      for (int a = 0; a < member.attributeCount; a++)
      {
        member.attributes[a].write(out);
      }
    }

    out.writeShort(attributeCount);

    for (int i = 0; i < attributeCount; i++)
    {
      attributes[i].write(out);
    }
  }

  /**
   * Return an array of all the method names in a class file.
   * <p>This method does not declare any parameters, as it uses the values of
   * <code>methodCount</code> and <code>methods[]</code> from within the
   * <code>ClassFile</code> class.
   * @return	An array containing the method names in the class file.
   */
  public final String[] getMethodNames()
  {
    // Every nameIndex must point at a Utf8Constant, or a ClassCastException is thrown.
    String[] methodNames = new String[methodCount];
    for (int i = 0; i < methodCount; i++)
    {
      int nameIndex = methods[i].nameIndex;
      methodNames[i] = ((Utf8Constant)constantPool[nameIndex]).getValue();
    }

    return methodNames;
  }

  /**
   * Gets the number of methods in a class file.
   * <p>This method does not declare any parameters, as it uses the value of
   * <code>methodCount</code> from within the <code>ClassFile</code> class.
   * @return	The number of methods contained within the class file.
   */
  public final int getMethodCount()
  {
    return methodCount;
  }

  /**
   * Returns for a particular method its bytecode, one unsigned byte
   * per element.
   * <p>This method does not throw any exceptions of its own.
   *
   * @param	method	An index into the <code>methods[]</code> array within
   *			<code>ClassFile</code> class.
   * @return	If a method has a "Code" attribute, this method returns the
   *		method's bytecode as an array of unsigned bytes.
   *		If no "Code" attribute exists, <b>null</b> is
   *		returned.
   */
  public final int[] getCode(int method)
  {
    MemberInfo member = methods[method];
    // Only the first Code attribute is consulted.
    for (int i = 0; i < member.attributeCount; i++)
    {
      if (member.attributes[i] instanceof CodeAttribute)
      {
        CodeAttribute c = (CodeAttribute)member.attributes[i];
        return c.getCode();
      }
    }
    return null;
  }

  /**
   * Sets the bytecode of a particular method.
   * <p>A "Code" attribute must already exist in order for this value to be set.
   * If this is the case and the "Code" attribute exists, the new code
   * overwrites the existing code.
   * <p>The method descriptor is scanned up to its closing parenthesis first.
   *
   * @param	method	An index into the <code>methods[]</code> array within <code>ClassFile</code> class.
   * @param	bytecode	The new bytecode, one unsigned byte per element.
   * @exception IllegalStateException if the method descriptor has no closing parenthesis
   */
  public final void setCode(int method, int[] bytecode)
  {
    int count = bytecode.length;
    MemberInfo member = methods[method];

    String mtype = getMethodDescriptor(method);

    // Walks the descriptor up to its closing parenthesis. Class names between 'L' and ';' are
    // skipped whole, so their characters are never matched against the cases below.
    for (int i = 0; i < mtype.length(); i++)
    {
      switch (mtype.charAt(i))
      {
        case '[':
          // Array dimensions are skipped. A class element type falls through to have its name
          // skipped; a primitive letter is passed by the loop increment.
          do
          {
            i++;
          } while (mtype.charAt(i) == '[');
          if (mtype.charAt(i) != 'L')
            break;
          // falls thru
        case 'L':
          // A class name without its terminating ';' runs past the end and throws
          // StringIndexOutOfBoundsException.
          do
          {
            i++;
          } while (mtype.charAt(i) != ';');
          break;
        case ')':
          // Only the first Code attribute is changed. When the method has none, the call returns
          // without doing anything.
          for (int a = 0; a < member.attributeCount; a++)
          {
            if (member.attributes[a] instanceof CodeAttribute)
            {
              CodeAttribute code = (CodeAttribute)member.attributes[a];
              code.setCode(bytecode, count);
              return;
            }
          }
          return;
        default:
          break;
      }
    }

    // Reached only when no ')' was found, for example with an empty descriptor.
    throw new IllegalStateException("Invalid method descriptor");
  }

  /**
   * Returns for a particular method the exception entries held by its "Code" attribute.
   * <p>This method does not throw any exceptions of its own.
   *
   * @param	method	An index into the <code>methods[]</code> array within
   *			<code>ClassFile</code> class.
   * @return	The entries of the method's "Code" attribute. If no "Code"
   *		attribute exists, <b>null</b> is returned.
   */
  public final Util[] getExceptionTable(int method)
  {
    MemberInfo member = methods[method];
    for (int i = 0; i < member.attributeCount; i++)
    {
      if (member.attributes[i] instanceof CodeAttribute)
      {
        CodeAttribute c = (CodeAttribute)member.attributes[i];
        return c.getExceptionTable();
      }
    }
    return null;
  }

  /**
   * Sets for a particular method the exception entries held by its "Code" attribute.
   * <p>A "Code" attribute must already exist in order for this value to be set.
   * <p>This method does not throw any exceptions of its own.
   *
   * @param	method	An index into the <code>methods[]</code> array within <code>ClassFile</code> class.
   * @param	exceptions	The new exception entries.
   * @param	exCount	The number of entries to use.
   */
  public final void setExceptionTable(int method, Util[] exceptions, int exCount)
  {
    MemberInfo member = methods[method];

    // With no Code attribute, nothing changes and no error is raised.
    for (int a = 0; a < member.attributeCount; a++)
    {
      if (member.attributes[a] instanceof CodeAttribute)
      {
        CodeAttribute code = (CodeAttribute)member.attributes[a];
        code.setExceptionTable(exceptions, exCount);
        return;
      }
    }
  }

  /**
   * Gives the this type of the ClassFile
   * @return the classname
   */
  public final String getClassName()
  {
    return getClassNameAt(thisClass);
  }

  /**
   * Sets the this type index of an already existing index
   * @param classname the classname
   */
  public final void setClassName(String classname)
  {
    setClassNameAt(thisClass, classname);
  }

  /**
   * Gives the type at a particular index in the constant pool
   * @param classIndex the index of the constant pool entry
   * @return the classname
   * @exception Error if the given type index isn't a Class entry
   */
  private String getClassNameAt(int classIndex) throws Error
  {
    if (!hasTag(classIndex, 7)) // CONSTANT_Class
      throw (new Error("Class points to non-class constant pool entry"));

    int nameIndex = ((ClassInfo)constantPool[classIndex]).getNameIndex();

    if (!hasTag(nameIndex, 1)) // CONSTANT_Utf8
      throw new Error("Class constant pool entry points to non-utf8 constant pool entry");

    // Pool names use '/' as the separator and callers get the dotted form, so java/lang/Object
    // becomes java.lang.Object.
    return ((Utf8Constant)constantPool[nameIndex]).getValue().replace('/','.');
  }

  private boolean hasTag(int index, int tag)
  {
    // Index 0, indexes past the pool and empty slots all fail here. Callers then throw their own
    // Error instead of an array index or null error.
    return index > 0 && index < constantPoolCount
        && constantPool[index] != null && constantPool[index].getTag() == tag;
  }

  /**
   * Sets the type at a particular index in the constant pool to another value, the index must already exist
   * @param classIndex the index of the constant pool entry
   * @param classname the new classname
   * @exception Error if the given type index isn't a Class entry
   */
  private void setClassNameAt(int classIndex, String classname) throws Error
  {
    if (!hasTag(classIndex, 7)) // CONSTANT_Class
      throw new Error("Class points to non-class constant pool entry");

    int nameIndex = ((ClassInfo)constantPool[classIndex]).getNameIndex();

    if (!hasTag(nameIndex, 1)) // CONSTANT_Utf8
      throw new Error("Class constant pool entry points to non-utf8 constant pool entry");

    // The Utf8 slot is replaced rather than edited, so every entry that points at nameIndex now
    // sees the new name. The lookup table drops the old name and maps the new one to the slot.
    constantIndexes.remove(constantPool[nameIndex]);
    constantPool[nameIndex] = new Utf8Constant(classname.replace('.','/'));
    constantIndexes.put(constantPool[nameIndex], new Integer(nameIndex));
  }

  /**
   * Add a constant to the constant pool if it does not exist already and return its index
   * @param data the object to add, can be FieldEntry, MethodEntry, TypeRef, Double, Long, Float, Integer, String or ConstantInfo
   * @return the index of the constant pool entry
   * @exception IllegalArgumentException when the datatype is not valid
   */
  public final int addConstant(Object data) throws IllegalArgumentException
  {
    ConstantInfo ci;

    // Sub-entries are added first, so the indexes stored in the outer entry already exist. Each
    // recursive call may reuse an existing slot.
    if (data instanceof FieldEntry) // add a field that doesn't exist already
    {
      FieldEntry fe = (FieldEntry)data;

      String fieldSig = getTypeDescriptor(fe.type);

      int nameIndex = addConstant(new Utf8Constant(fe.name));
      int descIndex = addConstant(new Utf8Constant(fieldSig));
      int nAndT = addConstant(new NameAndTypeInfo(nameIndex, descIndex));
      int classIndex = addConstant(fe.owner);

      ci = new FieldRefInfo(classIndex, nAndT);
    }
    else if (data instanceof MethodEntry) // add a method that doesn't exist already
    {
      MethodEntry me = (MethodEntry)data;

      TypeRef params[] = me.parameterTypes;
      StringBuffer methodType = new StringBuffer("(");
      if (params != null)
      {
        for (int i = 0; i < params.length; i++)
        {
          methodType.append(getTypeDescriptor(params[i]));
        }
      }

      methodType.append(")");
      methodType.append(getTypeDescriptor(me.returnType));

      String mSig = methodType.toString();

      int nameIndex = addConstant(new Utf8Constant(me.name));
      int descIndex = addConstant(new Utf8Constant(mSig));
      int nAndT = addConstant(new NameAndTypeInfo(nameIndex, descIndex));
      int classIndex = addConstant(me.owner);

      // The owner's isInterface flag selects the interface method reference kind.
      if (me.owner.isInterface)
        ci = new InterfaceMethodRefInfo(classIndex, nAndT);
      else
        ci = new ConstantMemberRef(classIndex, nAndT);
    }
    else if (data instanceof TypeRef) // add a TypeRef that doesn't exist already
    {
      // Convert to the internal slash-separated form
      String signature = ((TypeRef)data).name.replace('.','/');

      int nameIndex = addConstant(new Utf8Constant(signature));
      ci = new ClassInfo(nameIndex);
    }
    else if (data instanceof String) // add a String that doesn't exist already
    {
      int index = addConstant(new Utf8Constant((String)data));
      ci = new StringConstant(index);
    }
    else if (data instanceof Integer) // add a integer constant that doesn't exist already
    {
      ci = new IntegerInfo(((Integer)data).intValue());
    }
    else if (data instanceof Float) // add a float constant that doesn't exist already
    {
      ci = new FloatInfo(((Float)data).floatValue());
    }
    else if (data instanceof Long) // add a long constant that doesn't exist already
    {
      ci = new LongInfo(((Long)data).longValue());
    }
    else if (data instanceof Double) // add a double constant that doesn't exist already
    {
      ci = new DoubleInfo(((Double)data).doubleValue());
    }
    else if (data instanceof ConstantInfo) // add any other type of constant that doesn't exist already
    {
      ci = (ConstantInfo)data;
    }
    else
      throw new IllegalArgumentException("Invalid Class To Add To Constant Pool");

    // Lookup goes through constantIndexes, so a match returns the earlier index and nothing is
    // appended. Any value not above 0 counts as absent.
    Integer i = (Integer)constantIndexes.get(ci);
    int index = i == null ? -1 : i.intValue();
    if (index > 0)
      return index;
    else
    {
      // constantPoolCount is also the next free index. With a count of 10, a long goes into slots
      // 10 and 11, the count becomes 12 and 10 is returned. Both slots hold the same object, as
      // after reading.
      if (ci instanceof DoubleInfo || ci instanceof LongInfo) // longs and doubles take up two constant pool slots
      {
        constantPool[constantPoolCount] = ci;
        constantIndexes.put(ci, new Integer(constantPoolCount));

        constantPool[constantPoolCount+1] = ci;
        constantPoolCount += 2;

        return constantPoolCount - 2;
      }
      else
      {
        // With a count of 10, the entry goes into slot 10, the count becomes 11 and 10 is
        // returned.
        constantPool[constantPoolCount] = ci;
        constantIndexes.put(ci, new Integer(constantPoolCount));
        constantPoolCount++;

        return constantPoolCount - 1;
      }
    }
  }

  /**
   * Return the maximum stack size for the given method
   * @param mNum number of the method to check
   * @return maximum stack size
   */
  public final int getMaxStack(int mNum)
  {
    MemberInfo m = methods[mNum];
    for (int i = 0; i < m.attributeCount; i++)
    {
      if (m.attributes[i] instanceof CodeAttribute)
      {
        CodeAttribute ca = (CodeAttribute)m.attributes[i];
        return ca.maxStack;
      }
    }
    // 0 is returned when there is no Code attribute, which cannot be told apart from a real max
    // stack of 0.
    return 0;
  }

  /**
   * Sets the new access flags, name and type of the given method
   * @param mNum the method number
   * @param flags the access flags to set
   * @param nIndex the name index
   * @param dIndex the type index
   */
  public final void setMethodInfo(int mNum, int flags, int nIndex, int dIndex)
  {
    MemberInfo m = methods[mNum];
    m.accessFlags = flags;
    m.nameIndex = nIndex;
    m.descriptorIndex = dIndex;
  }

  /**
   * Sets the new access flags, name and type of the given field
   * @param fNum the field number
   * @param flags the access flags to set
   * @param nIndex the name index
   * @param dIndex the type index
   */
  public final void setFieldInfo(int fNum, int flags, int nIndex, int dIndex)
  {
    AttributeBlock f = fields[fNum];
    f.accessFlags = flags;
    f.nameIndex   = nIndex;
    f.descriptorIndex = dIndex;
  }

  /**
   * Set the max stack field of the given method
   * @param mNum number of the method
   * @param val new value to set MaxStack to
   */
  public final void setMaxStack(int mNum, int val)
  {
    MemberInfo m = methods[mNum];
    for (int i = 0; i < m.attributeCount; i++)
    {
      // Every Code attribute of the method is updated. With none, the call has no effect.
      if (m.attributes[i] instanceof CodeAttribute)
        ((CodeAttribute)m.attributes[i]).maxStack = val;
    }
  }

  /**
   * Set the max locals field of the given method
   * @param mNum number of the method
   * @param val new value to set MaxLocals to
   */
  public final void setMaxLocals(int mNum, int val)
  {
    MemberInfo m = methods[mNum];
    for (int i = 0; i < m.attributeCount; i++)
    {
      // As in setMaxStack, every Code attribute gets the value.
      if (m.attributes[i] instanceof CodeAttribute)
      {
        CodeAttribute ca = (CodeAttribute)m.attributes[i];
        ca.maxLocals = val;
      }
    }
  }

  /**
   * Return the MaxLocals field of the given method
   * @param mNum number of the method
   * @return MaxLocals field
   */
  public final int getMaxLocals(int mNum)
  {
    MemberInfo m = methods[mNum];
    for (int i = 0; i < m.attributeCount; i++)
    {
      // The first Code attribute answers; 0 means there is none.
      if (m.attributes[i] instanceof CodeAttribute)
      {
        CodeAttribute ca = (CodeAttribute)m.attributes[i];
        return ca.maxLocals;
      }
    }
    return 0;
  }

  /**
   * Return a string representation of the Utf8Constant stored at a given constant pool index
   * @param cpNum constant pool index number of the Utf8Constant
   * @return the string value of the Utf8Constant
   */
  public final String getUtf8(int cpNum)
  {
    // The slot must hold a Utf8Constant. Any other type throws ClassCastException, and an empty
    // slot throws NullPointerException.
    return ((Utf8Constant)constantPool[cpNum]).getValue();
  }

  /**
   * Return a string representation of the field descriptor of a given field
   * @param fNum field number as specified by the index to the fields array
   * @return string value of the field descriptor
   */
  public final String getFieldDescriptor(int fNum)
  {
    return getUtf8(fields[fNum].descriptorIndex);
  }

  /**
   * Return a string representation of the field name of a given field
   * @param fNum field number as specified by the index to the fields array
   * @return string value of the field name
   */
  public final String getFieldName(int fNum)
  {
    return getUtf8(fields[fNum].nameIndex);
  }

  /**
   * Return a string representation of the method name of a given method
   * @param mNum method number as specified by the index to the methods array
   * @return string value of the method name
   */
  public final String getMethodName(int mNum)
  {
    return getUtf8(methods[mNum].nameIndex);
  }

  /**
   * Return the access flags of the given field
   * @param fNum field number as specified by the index to the fields array
   * @return the access flags
   */
  public final int getFieldAccessFlags(int fNum)
  {
    return fields[fNum].accessFlags;
  }

  /**
   * Add a new field to the end of the fields array
   * @param cp the new field
   */
  public final void addField(AttributeBlock cp)
  {
    // Capacity grows by one slot only when the array is full, so each add beyond capacity copies
    // the whole array.
    if (fields.length <= fieldCount)
    {
      AttributeBlock[] tempFields = fields;
      fields = new AttributeBlock[fieldCount + 1];
      System.arraycopy(tempFields,0,fields,0,fieldCount);
    }
    fields[fieldCount++] = cp;
  }

  /**
   * Add a new method to the end of the methods array
   * @param cp the new method
   */
  public final void addMethod(MemberInfo cp)
  {
    if (methods.length <= methodCount)
    {
      MemberInfo[] tempM = methods;
      methods = new MemberInfo[methodCount + 1];
      System.arraycopy(tempM,0,methods,0,methodCount);
    }
    methods[methodCount++] = cp;
  }

  /**
   * Remove a method from the methods array
   * @param atNum index number of the method to remove
   */
  public final void removeMethod(int atNum)
  {
    // Later methods shift down by one, so their indexes change. For example, with 5 methods,
    // removing 1 moves entries 2 to 4 into 1 to 3 and clears slot 4. The array keeps its length.
    System.arraycopy(methods,atNum+1,methods,atNum,methodCount-atNum-1);
    methods[--methodCount] = null;
  }

  /**
   * Remove a field from the fields array
   * @param atNum index number of the field to remove
   */
  public final void removeField(int atNum)
  {
    // Works the same way as removeMethod; addField reuses the emptied slot.
    System.arraycopy(fields,atNum+1,fields,atNum,fieldCount-atNum-1);
    fields[--fieldCount] = null;
  }

  /**
   * Return an array of all the field names in a class file
   * @return String[] containing all the field names in the class
   */
  public final String[] getFieldNames()
  {
    String out[] = new String[fieldCount];
    for (int i=0; i<fieldCount; i++)
      out[i] = getUtf8(fields[i].nameIndex);
    return out;
  }

  /**
   * Return the method descriptor of the given method
   * @param mNum the method number as specified by the index to the methods array
   * @return the method descriptor
   */
  public final String getMethodDescriptor(int mNum)
  {
    return getUtf8(methods[mNum].descriptorIndex);
  }

  /**
   * Return the method access flags of the given method
   * @param mNum the method number as specified by the index to the methods array
   * @return the access flags
   */
  public final int getMethodAccessFlags(int mNum)
  {
    return methods[mNum].accessFlags;
  }

  /**
   * Change the value of a given Utf8Constant
   * @param mNum constant pool index number of the constant pool entry to change
   * @param val the new Utf8Constant string
   */
  public final void setUtf8Constant(int mNum, String val)
  {
    ConstantInfo ci = constantPool[mNum];
    // A slot holding any other type is left unchanged, without error.
    if (ci instanceof Utf8Constant)
    {
      Utf8Constant cf = (Utf8Constant)ci;
      constantIndexes.remove(ci);
      cf.setValue(val);
      constantIndexes.put(ci, new Integer(mNum));
    }
  }
  /**
   * Replace an existing long constant pool entry with a different entry
   * @param mNum index of the entry to replace
   * @param val the new long value
   */
  public final void setLongConstant(int mNum, long val)
  {
    ConstantInfo ci = constantPool[mNum];
    // Only a LongInfo is changed. It is edited in place, so both of its pool slots show the new
    // value. The lookup table is keyed again, to the first of the two slots.
    if (ci instanceof LongInfo)
    {
      LongInfo l = (LongInfo)ci;
      constantIndexes.remove(ci);
      l.setValue(val);
      constantIndexes.put(ci, new Integer(constantPool[mNum - 1] == ci ? mNum - 1 : mNum));
    }
  }

  /**
   * Replace an existing float constant pool entry with a different entry
   * @param mNum index of the entry to replace
   * @param val the new float value
   */
  public final void setFloatConstant(int mNum, float val)
  {
    ConstantInfo ci = constantPool[mNum];
    if (ci instanceof FloatInfo)
    {
      FloatInfo i = (FloatInfo)ci;
      constantIndexes.remove(ci);
      i.setValue(val);
      constantIndexes.put(ci, new Integer(mNum));
    }
  }

  /**
   * Replace an existing double constant pool entry with a different entry
   * @param mNum index of the entry to replace
   * @param val the new double value
   */
  public final void setDoubleConstant(int mNum, double val)
  {
    ConstantInfo ci = constantPool[mNum];
    // The object is edited in place, so both of its pool slots show the new value.
    if (ci instanceof DoubleInfo)
    {
      DoubleInfo i = (DoubleInfo)ci;
      constantIndexes.remove(ci);
      i.setValue(val);
      constantIndexes.put(ci, new Integer(constantPool[mNum - 1] == ci ? mNum - 1 : mNum));
    }
  }
  /**
   * Replace an existing integer constant pool entry with a different entry
   * @param mNum index of the entry to replace
   * @param val the new integer value
   */
  public final void setIntegerConstant(int mNum, int val)
  {
    ConstantInfo ci = constantPool[mNum];
    if (ci instanceof IntegerInfo)
    {
      IntegerInfo i = (IntegerInfo)ci;
      constantIndexes.remove(ci);
      i.setValue(val);
      constantIndexes.put(ci, new Integer(mNum));
    }
  }

  /**
   * Returns a vector of strings that represents the constant pool entries in a class file.
   *
   * @return A vector of strings of all the constant pool entries
   */
  public final Vector getConstantPoolEntries()
  {
    Vector poolEntriesVector = new Vector(constantPoolCount);

    // Slot 0 gets a placeholder so that vector positions match pool indexes. A long or double
    // appears twice, once for each slot.
    poolEntriesVector.addElement("null");

    for (int i = 1; i < constantPoolCount; i++)
    {
      poolEntriesVector.addElement(constantPool[i].toString());
    }

    return poolEntriesVector;
  }

  public final String getMethodRefString(int index)
  {
    ConstantMemberRef m = (ConstantMemberRef)constantPool[index];
    NameAndTypeInfo n = (NameAndTypeInfo)constantPool[m.getSecondIndex()];
    ClassInfo cf = (ClassInfo)constantPool[m.getFirstIndex()];
    Utf8Constant name = (Utf8Constant)constantPool[cf.getNameIndex()];
    Utf8Constant methodNm = (Utf8Constant)constantPool[n.getNameIndex()];
    Utf8Constant desc = (Utf8Constant)constantPool[n.getDescriptorIndex()];
    // The result is the owner, '/', the name and then the descriptor directly, for example a/B/m()V.
    StringBuffer s = new StringBuffer(String.valueOf(name.getValue()));
    s.append("/");
    s.append(methodNm.getValue());
    s.append(desc.getValue());

    return s.toString();
  }

  public final String getFieldRefString(int index)
  {
    FieldRefInfo f = (FieldRefInfo)constantPool[index];
    NameAndTypeInfo n = (NameAndTypeInfo)constantPool[f.getSecondIndex()];
    ClassInfo cf = (ClassInfo)constantPool[f.getFirstIndex()];
    Utf8Constant name = (Utf8Constant)constantPool[cf.getNameIndex()];
    Utf8Constant fieldNm = (Utf8Constant)constantPool[n.getNameIndex()];
    Utf8Constant desc = (Utf8Constant)constantPool[n.getDescriptorIndex()];
    StringBuffer s = new StringBuffer(String.valueOf(name.getValue()));
    s.append("/");
    s.append(fieldNm.getValue());
    // Unlike the method form, a space separates the name and the descriptor, for example a/B/x I.
    s.append(" ");
    s.append(desc.getValue());

    return s.toString();
  }

  public final String getConstantString(int index)
  {
    ConstantInfo c = constantPool[index];
    // Strings are quoted and escaped, and classes are shown in angle brackets using their pool
    // name. Other entry kinds give an empty string.
    if (c instanceof StringConstant)
    {
      StringConstant s = (StringConstant)c;
      Utf8Constant u   = (Utf8Constant)constantPool[s.getIndex()];

      return new StringBuffer().append('"').append(escapeString(u.getValue())).append('"')
                               .toString();
    }
    else if (c instanceof ClassInfo)
    {
      return new StringBuffer().append('<').append(getConstantClassName(index)).append('>')
                               .toString();
    }
    else if (c instanceof IntegerInfo)
    {
      IntegerInfo i = (IntegerInfo)c;
      return String.valueOf(i.getValue());
    }
    else if (c instanceof FloatInfo)
    {
      FloatInfo f = (FloatInfo)c;
      return String.valueOf(f.getValue());
    }
    else if (c instanceof LongInfo)
    {
      LongInfo l = (LongInfo)c;
      return String.valueOf(l.getValue());
    }
    else if (c instanceof DoubleInfo)
    {
      DoubleInfo d = (DoubleInfo)c;
      return String.valueOf(d.getValue());
    }

    return "";
  }

  private static String escapeString(String raw)
  {
    // Only backspace, tab, newline, form feed, carriage return and backslash are escaped. Null
    // input returns null.
    if (raw == null) return null;

    StringBuffer buf = new StringBuffer();
    int rawLength = raw.length();

    for (int i = 0; i < rawLength; i++)
    {
      char ch = raw.charAt(i);
      switch(ch)
      {
        case '\b':
          buf.append('\\');
          buf.append('b');
          break;
        case '\t':
          buf.append('\\');
          buf.append('t');
          break;
        case '\n':
          buf.append('\\');
          buf.append('n');
          break;
        case '\f':
          buf.append('\\');
          buf.append('f');
          break;
        case '\r':
          buf.append('\\');
          buf.append('r');
          break;
        case '\\':
          buf.append('\\');
          buf.append('\\');
          break;
        default:
          buf.append(ch);
      }
    }
    return buf.toString();
  }

  public final String getConstantClassName(int index)
  {
    ClassInfo c = (ClassInfo)constantPool[index];
    // The name is returned in its pool form, with '/' separators.
    return getUtf8(c.getNameIndex());
  }

  private static String getTypeDescriptor(TypeRef type)
  {
    // Array names and any name that is not a single primitive letter only get dots turned into
    // slashes, so java.lang.String gives java/lang/String. Primitive letters are returned
    // unchanged.
    if (type.name.indexOf('[') >= 0)
      return type.name.replace('.','/');
    else if (type.name.equals("B"))
      return "B";
    else if (type.name.equals("C"))
      return "C";
    else if (type.name.equals("D"))
      return "D";
    else if (type.name.equals("F"))
      return "F";
    else if (type.name.equals("I"))
      return "I";
    else if (type.name.equals("J"))
      return "J";
    else if (type.name.equals("S"))
      return "S";
    else if (type.name.equals("Z"))
      return "Z";
    else if (type.name.equals("V"))
      return "V";
    else
      return type.name.replace('.','/');
  }

  private void readConstantPool(DataInputStream in) throws IOException
  {
    // The count is one more than the highest index, and index 0 stays empty.
    constantPoolCount = in.readUnsignedShort();
    // addConstant appends new entries into the spare room after the read entries.
    constantPool = new ConstantInfo[65536]; // room for the largest pool an unsigned short count allows
    constantIndexes = new Hashtable();

    for (int i = 1; i < constantPoolCount; i++)
    {
      ConstantInfo ci;
      int b = in.readUnsignedByte();

      switch (b)
      {
        case 1: // CONSTANT_Utf8
          ci = new Utf8Constant(in);
          break;
        case 3: // CONSTANT_Integer
          ci = new IntegerInfo(in);
          break;
        case 4: // CONSTANT_Float
          ci = new FloatInfo(in);
          break;
        case 5: // CONSTANT_Long
          ci = new LongInfo(in);
          break;
        case 6: // CONSTANT_Double
          ci = new DoubleInfo(in);
          break;
        case 7: // CONSTANT_Class
          ci = new ClassInfo(in);
          break;
        case 8: // CONSTANT_String
          ci =  new StringConstant(in);
          break;
        case 9: // CONSTANT_Fieldref
          ci = new FieldRefInfo(in);
          break;
        case 10: // CONSTANT_Methodref
          ci = new ConstantMemberRef(in);
          break;
        case 11: // CONSTANT_InterfaceMethodref
          ci = new InterfaceMethodRefInfo(in);
          break;
        case 12: // CONSTANT_NameAndType
          ci = new NameAndTypeInfo(in);
          break;
        default:
          // An unknown tag stops the read, since that entry's length, and so the next entry's
          // position, cannot be known.
          throw new IOException("Invalid constant pool tag " + b + " at index " + i);
      }

      constantPool[i] = ci;
      // If two entries compare equal, the later index replaces the earlier one in constantIndexes.
      constantIndexes.put(ci,new Integer(i));

      if (constantPool[i] instanceof DoubleInfo || constantPool[i] instanceof LongInfo)
      {
        // A long or double takes two indexes. The second holds the same object, and no bytes are
        // read for it.
        i++;
        constantPool[i] = constantPool[i - 1];
      }
    }
  }
  private void readInterfaces(DataInputStream in) throws IOException
  {
    interfaceCount = in.readUnsignedShort();
    interfaces = new int[interfaceCount];

    for(int a = 0; a < interfaceCount; a++)
    {
      interfaces[a] = in.readUnsignedShort();
    }
  }

  private void readFields(DataInputStream in, ConstantInfo[] constantPool)
    throws IOException
  {
    fieldCount = in.readUnsignedShort();
    fields = new AttributeBlock[fieldCount];

    for(int a = 0; a < fieldCount; a++)
    {
      fields[a] = new AttributeBlock(in, constantPool);
    }
  }

  private void readMethods(DataInputStream in, ConstantInfo[] constantPool)
    throws IOException
  {
    methodCount = in.readUnsignedShort();
    methods = new MemberInfo[methodCount];

    for(int a = 0; a < methodCount; a++)
    {
      methods[a] = new MemberInfo(in, constantPool);
    }
  }

  private void readAttributes(DataInputStream in, ConstantInfo[] constantPool)
    throws IOException
  {
    attributeCount = in.readUnsignedShort();
    attributes = new Attribute[attributeCount];

    for(int a = 0; a < attributeCount; a++)
    {
      attributes[a] = Attribute.read(in, constantPool);
    }
  }

  public final int getMinorVersion()
  {
    return minorVersion;
  }

  public final int getMajorVersion()
  {
    return majorVersion;
  }

  public final int getConstantPoolCount()
  {
    return constantPoolCount;
  }

  public final int getAccessFlags()
  {
    return accessFlags;
  }

  public final void setAccessFlags(int flags)
  {
    accessFlags = flags;
  }

  public final String getSuperClassName()
  {
    // A superClass of 0 has no entry, so hasTag fails and an Error is thrown.
    return getClassNameAt(superClass);
  }

  public final void setSuperClassName(String name)
  {
    setClassNameAt(superClass, name);
  }

  public final String[] getInterfaceNames()
  {
    String in[] = new String[interfaceCount];
    for (int i=0; i<interfaceCount; i++)
      in[i] = getClassNameAt(interfaces[i]);
    return in;
  }

  public final void addInterface(int nnum)
  {
    // A new array is made on every add, and nnum is stored as given without checking the pool.
    int a[]=new int[interfaceCount+1];
    System.arraycopy(interfaces,0,a,0,interfaceCount);
    a[interfaceCount] = nnum;
    interfaces = a;
    interfaceCount++;
  }

  public final void removeInterface(int inum)
  {
    // An out-of-range index is ignored without error. For example, with 3 interfaces, removing 1
    // keeps entries 0 and 2.
    if ((inum < interfaceCount) && (inum >=0))
    {
      int[] a = new int[interfaceCount-1];
      System.arraycopy(interfaces,0,a,0,inum);
      System.arraycopy(interfaces,inum+1,a,inum,interfaceCount-(inum+1));
      interfaces = a;
      interfaceCount--;
    }
  }

  public final void setInterface(int inum, int nnum)
  {
      // There is no range check here; an index at or beyond the array length throws
      // ArrayIndexOutOfBoundsException.
      interfaces[inum] = nnum;
  }

  public final int getFieldCount()
  {
    return fieldCount;
  }

  public final int getAttributeCount()
  {
    return attributeCount;
  }

  public final Attribute[] getAttributes()
  {
    // The internal array is returned, so changes made through it reach this object.
    return attributes;
  }
}
