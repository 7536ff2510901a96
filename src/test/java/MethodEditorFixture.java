/** Opened in the method editor by MethodEditorTest: branches, both switches and a handler. */
public class MethodEditorFixture {
	static int pick(int k) {
		switch (k) {
			case 1: return 10;
			case 2: return 20;
			case 3: return 30;
			default: break;
		}
		switch (k) {
			case 100: return 1;
			case 5000: return 2;
			default: return k > 0 ? 1 : -1;
		}
	}

	static int safe(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
