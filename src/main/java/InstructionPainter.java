import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Syntax highlighting of one editor line, and the member-reference mnemonics the editor can follow
 * to their class.
 */
final class InstructionPainter {
	/** Opcodes 178 to 185: field access and method invocation */
	static final String[] invokeOpcodes = {"getstatic", "putstatic", "getfield", "putfield",
			"invokevirtual", "invokespecial", "invokestatic", "invokeinterface"};

	private InstructionPainter() {
	}

	static boolean contains(String s, String[] a) {
		for (int i = 0; i < a.length; i++) {
			if (a[i].equals(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws the line at (x, y), TOP|LEFT in g's font, one colour per token: mnemonic, label, number,
	 * reference or string. A line inside a protected range (inRange) gets the highlight row behind it,
	 * a label definition the shared buffer row.
	 */
	static void drawInstruction(Graphics g, String line, int x, int y, boolean inRange) {
		Font f = g.getFont();
		String trimmed = line.trim();
		Image row = inRange ? IconResources.sharedHighlight
				: trimmed.endsWith(":") ? IconResources.sharedBuffer : null;
		if (row != null) {
			g.drawImage(row, 0, y, Graphics.TOP | Graphics.LEFT);
		}
		int start = 0;
		boolean first = true;
		while (start < line.length()) {
			if (line.charAt(start) == ' ') {
				start++;
				continue;
			}
			int end = line.indexOf(' ', start);
			// a string constant runs to the end of the line, spaces included
			if (end < 0 || line.charAt(start) == '"') {
				end = line.length();
			}
			String token = line.substring(start, end);
			char c = token.charAt(0);
			if (token.startsWith("Label") || token.endsWith(":") || token.indexOf(":Label") > 0) {
				g.setColor(0x00A000A0);
			} else if (first) {
				g.setColor(0x000000C0);
			} else if ((c >= '0' && c <= '9') || c == '-') {
				g.setColor(0x00C06000);
			} else if (c == '"' || token.indexOf('/') >= 0) {
				g.setColor(0x00008000);
			} else {
				g.setColor(0x00000000);
			}
			g.drawString(token, x + f.substringWidth(line, 0, start), y, Graphics.TOP | Graphics.LEFT);
			first = false;
			start = end;
		}
		g.setColor(0x00000000);
	}
}
