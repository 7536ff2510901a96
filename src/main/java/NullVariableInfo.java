/**
 * Null variable
 */
public final class NullVariableInfo extends AbstractEntry {
	/**
	 * Built by VerificationTypeInfo.read for tag 5; no further bytes follow.
	 */
	NullVariableInfo(int tag) {
		super(tag);
	}
}
