/**
 * Long variable
 */
public final class LongVariableInfo extends AbstractEntry {
	/**
	 * Built by VerificationTypeInfo.read for tag 4; no further bytes follow.
	 */
	LongVariableInfo(int tag) {
		super(tag);
	}
}
