/*
 * Holds one field or method entry of a class file. The stream constructor reads four unsigned
 * 16-bit values in class-file order (access flags, name index, descriptor index, attribute count),
 * then that many attributes through Attribute.read. The second constructor builds an entry from
 * values already in hand.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class MemberInfo {
    public int accessFlags;
    public int nameIndex;
    public int descriptorIndex;
    public int attributeCount;
    public Attribute[] attributes;

    public MemberInfo(DataInputStream stream, ConstantInfo[] constants) throws IOException {
        this.accessFlags = stream.readUnsignedShort();
        this.nameIndex = stream.readUnsignedShort();
        this.descriptorIndex = stream.readUnsignedShort();
        this.attributeCount = stream.readUnsignedShort();
        // The array is sized from the count just read, so an entry with zero attributes gets an
        // empty array.
        this.attributes = new Attribute[this.attributeCount];

        for(int i = 0; i < this.attributeCount; ++i) {
            this.attributes[i] = Attribute.read(stream, constants);
        }

    }

    /**
     * Stores the arguments as given, without checking attributeCount against attributes.length.
     */
    public MemberInfo(int accessFlags, int nameIndex, int descriptorIndex, int attributeCount, Attribute[] attributes) {
        this.accessFlags = accessFlags;
        this.nameIndex = nameIndex;
        this.descriptorIndex = descriptorIndex;
        this.attributeCount = attributeCount;
        this.attributes = attributes;
    }
}
