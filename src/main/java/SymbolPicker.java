import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The symbol table the editor shows over its text ('*' key): a grid of characters that a keypad
 * cannot type. '#' switches tables; the selected cell is inserted with insertText.
 */
final class SymbolPicker {
	private static final String[] tables = {
			"{}[]()<>;:,./\\|\"'!?@#$%^&*-+=_~`",
			"\u00a7\u00b0\u00b1\u00b2\u00b3\u00b5\u00b7\u00d7\u00f7\u00ab\u00bb\u00bf\u00a1\u00a2\u00a3\u00a5\u20ac\u00a9\u00ae\u2122\u2026\u2022\u2190\u2191\u2192\u2193"};

	private static int table;
	private static int index;

	/** Geometry of the last drawn grid, used by the moves and the pointer checks */
	private static int columns = 8;
	private static int cellSize;
	private static int left;
	private static int top;

	private SymbolPicker() {
	}

	/**
	 * Draws the current table centred on a w x h screen and marks the selected cell.
	 */
	static void drawPicker(Graphics g, Font f, int w, int h) {
		String symbols = tables[table];
		cellSize = f.getHeight() + 6;
		columns = Math.min(8, (w - 8) / cellSize);
		int rows = (symbols.length() + columns - 1) / columns;
		left = (w - columns * cellSize) / 2;
		top = (h - rows * cellSize) / 2;
		g.setFont(f);
		g.setColor(0x00F0F0F0);
		g.fillRect(left - 3, top - 3, columns * cellSize + 6, rows * cellSize + 6);
		g.setColor(0x00127FD0);
		g.drawRect(left - 3, top - 3, columns * cellSize + 5, rows * cellSize + 5);
		for (int i = 0; i < symbols.length(); i++) {
			int x = left + (i % columns) * cellSize;
			int y = top + (i / columns) * cellSize;
			if (i == index) {
				g.setColor(0x00FCCA51);
				g.fillRect(x, y, cellSize, cellSize);
			}
			g.setColor(0x00000000);
			g.drawChar(symbols.charAt(i), x + cellSize / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
		}
	}

	static String getSelectedChar() {
		return tables[table].substring(index, index + 1);
	}

	static void moveLeft() {
		int n = tables[table].length();
		index = (index + n - 1) % n;
	}

	static void moveRight() {
		index = (index + 1) % tables[table].length();
	}

	/**
	 * Up from the top row wraps to the last cell of the same column.
	 */
	static void moveUp() {
		index -= columns;
		if (index < 0) {
			index += columns;
			index += (tables[table].length() - 1 - index) / columns * columns;
		}
	}

	/**
	 * Down from the last cell of a column wraps to the top row.
	 */
	static void moveDown() {
		index += columns;
		if (index >= tables[table].length()) {
			index %= columns;
		}
	}

	static void nextTable() {
		table = (table + 1) % tables.length;
		index = 0;
	}

	static void reset() {
		table = 0;
		index = 0;
	}

	/**
	 * Selects the cell under the pointer, if any.
	 */
	static void selectAt(int x, int y) {
		int i = cellAt(x, y);
		if (i >= 0) {
			index = i;
		}
	}

	/**
	 * True when (x, y) lies in the selected cell.
	 */
	static boolean isSelectedAt(int x, int y) {
		return cellAt(x, y) == index;
	}

	private static int cellAt(int x, int y) {
		if (x < left || y < top || x >= left + columns * cellSize) {
			return -1;
		}
		int i = (y - top) / cellSize * columns + (x - left) / cellSize;
		return i < tables[table].length() ? i : -1;
	}
}
