import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

/**
 * Static helpers for strings, byte arrays and their display.
 */
public final class StringUtils {

	/** Number of replacements made by the last replace call */
	public static int replaceCount;

	/**
	 * Replaces every occurrence of from, left to right, and sets replaceCount
	 * @return The new string; s itself if from is empty
	 */
	public static String replace(String s, String from, String to) {
		replaceCount = 0;
		if (from.length() == 0) {
			return s;
		}
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int pos;
		while ((pos = s.indexOf(from, start)) != -1) {
			sb.append(s.substring(start, pos)).append(to);
			start = pos + from.length();
			replaceCount++;
		}
		return sb.append(s.substring(start)).toString();
	}

	/**
	 * @return The first index of v in a, or -1
	 */
	public static int indexOf(int[] a, int v) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == v) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Decodes UTF-8 bytes
	 */
	public static String fromBytes(byte[] b) {
		try {
			return new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(b);
		}
	}

	/**
	 * Encodes a string as UTF-8
	 */
	public static byte[] toBytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

	/**
	 * Decodes GBK bytes with GbkDecoder, for platforms without the GBK charset (at most 65535 chars)
	 */
	public static String fromGbkBytes(byte[] data) {
		// decode stores the number of chars written in the spare last slot.
		char[] buf = new char[data.length + 1];
		GbkDecoder.decode(data, data.length, buf, 0);
		return new String(buf, 0, buf[buf.length - 1]);
	}

	/**
	 * Joins the strings with ", "
	 */
	public static String join(String[] a) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < a.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(a[i]);
		}
		return sb.toString();
	}

	/**
	 * @return The size in whole kilobytes, e.g. "12 KB"
	 */
	public static String toKB(long bytes) {
		return bytes / 1024 + " KB";
	}

	/**
	 * @return The size as "n B", "x.y KB" or "x.y MB"
	 */
	public static String formatSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		String unit = " KB";
		if (bytes >= 1024 * 1024) {
			bytes /= 1024;
			unit = " MB";
		}
		return bytes / 1024 + "." + bytes % 1024 * 10 / 1024 + unit;
	}

	/**
	 * @return The time as "yyyy-MM-dd HH:mm"
	 */
	public static String formatDate(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(millis));
		return c.get(Calendar.YEAR) + "-" + twoDigits(c.get(Calendar.MONTH) + 1) + "-"
				+ twoDigits(c.get(Calendar.DAY_OF_MONTH)) + " " + twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":"
				+ twoDigits(c.get(Calendar.MINUTE));
	}

	private static String twoDigits(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	/**
	 * Reads the rest of the stream and tells whether the UTF-8 bytes of text occur in it
	 * @return true if found, or if text is empty
	 */
	public static boolean containsText(DataInputStream in, String text) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		byte[] d = out.toByteArray();
		byte[] t = toBytes(text);
		for (int i = 0; i + t.length <= d.length; i++) {
			int j = 0;
			while (j < t.length && d[i + j] == t[j]) {
				j++;
			}
			if (j == t.length) {
				return true;
			}
		}
		return false;
	}
}
