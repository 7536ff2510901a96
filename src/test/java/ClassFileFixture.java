/*
 * Test input compiled for ClassFileTest. Its methods produce both switch forms, wide iinc, a
 * handler, multianewarray, an inner class and constants of each pool kind.
 */
import java.io.IOException;
import java.util.Enumeration;

/**
 * Compiled for ClassFileTest: both switches, wide iinc, invokeinterface, handlers, an inner class,
 * a generic signature, constants of every kind.
 */
public class ClassFileFixture<T> {
	static final int LIMIT = 40000;
	private T value;

	@Deprecated
	int pick(int k) throws IOException {
		// The case values 0..3 are contiguous, which gives a tableswitch.
		switch (k) {
			case 0: return 1;
			case 1: return 7;
			case 2: return 9;
			case 3: return 11;
			default: break;
		}
		// The case values are sparse, which gives a lookupswitch.
		switch (k) {
			case -50000: return 2;
			case 1000: return 3;
			case 70000: return 4;
			default: break;
		}
		// 1000 and -30000 do not fit iinc's signed byte, so iinc needs its wide form.
		k += 1000;
		k -= 30000;
		return k;
	}

	int count(Enumeration e) {
		int n = 0;
		try {
			while (e.hasMoreElements()) {
				e.nextElement();
				n++;
			}
		} catch (RuntimeException x) {
			n = -1;
		}
		return n;
	}

	Object make(int i) {
		long[][] grid = new long[2][i];
		return new Runnable() {
			public void run() {
				value = null;
			}
		};
	}

	double constants(int i) {
		float f = 1.5f * i;
		double d = 2.5e300 * i;
		long l = 123456789012L * i;
		String s = "x\ty\"z";
		return f + d + l + s.length() + String.class.hashCode() + 100000 * i;
	}
}
