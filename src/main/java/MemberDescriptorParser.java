/**
 * Descriptor parser
 */
public final class MemberDescriptorParser {

	String returnType = "";
	String parameters = "";
	String name = "";
	String owner = "";

	/**
	 * Splits from the right, e.g. "a/B/m(IJ)V" gives returnType "V", parameters "IJ", name "m" and
	 * owner "a/B".
	 */
	public MemberDescriptorParser(String descriptor) {
		int pos = descriptor.lastIndexOf(')');

		returnType = descriptor.substring(pos+1);

		String part = descriptor.substring(0,pos);

		pos = part.lastIndexOf('(');

		parameters = part.substring(pos+1);

		part = part.substring(0, pos);
		
		pos = part.lastIndexOf('/');
		
		name = part.substring(pos+1);
		owner = part.substring(0, pos);
	}

}
