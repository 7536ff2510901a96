/**
 * Integer variable
 */
public final class IntegerVariableInfo extends AbstractEntry {
	/**
	 * Built by VerificationTypeInfo.read for tag 1; no further bytes follow.
	 */
	IntegerVariableInfo(int tag) {
		super(tag);
	}
}
