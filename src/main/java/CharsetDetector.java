/**
 * Guesses the charset of a text file: UTF-8 if it has a UTF-8 BOM or is well-formed UTF-8
 * (plain ASCII included), otherwise GBK.
 */
final class CharsetDetector {

	/**
	 * @return "UTF-8" or "GBK", never null
	 */
	static String detect(byte[] data) {
		if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF) {
			return "UTF-8";
		}
		int i = 0;
		while (i < data.length) {
			int c = data[i++] & 0xFF;
			// Number of continuation bytes after this lead byte, or -1 if it cannot start a sequence.
			int n = c < 0x80 ? 0 : c < 0xC2 ? -1 : c < 0xE0 ? 1 : c < 0xF0 ? 2 : c < 0xF5 ? 3 : -1;
			if (n < 0) {
				return "GBK";
			}
			while (n-- > 0) {
				if (i >= data.length || (data[i++] & 0xC0) != 0x80) {
					return "GBK";
				}
			}
		}
		return "UTF-8";
	}
}
