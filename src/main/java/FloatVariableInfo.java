/**
 * Float variable
 */
public final class FloatVariableInfo extends AbstractEntry {
	/**
	 * Built by VerificationTypeInfo.read for tag 2; no further bytes follow.
	 */
	FloatVariableInfo(int tag) {
		super(tag);
	}
}
