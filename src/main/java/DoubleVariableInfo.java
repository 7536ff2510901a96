/**
 * Double variable
 */
public final class DoubleVariableInfo extends AbstractEntry {
	/**
	 * Built by VerificationTypeInfo.read for tag 3; no further bytes follow.
	 */
	DoubleVariableInfo(int tag) {
		super(tag);
	}
}
