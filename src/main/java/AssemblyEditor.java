import java.util.Hashtable;
import java.util.Vector;

/**
 * One open document: a method's bytecode text, the template page, or the rows of the constant-pool
 * browser. Branch targets are shown as "LabelN:" lines and "LabelN" operands; the assembler source
 * (resolveLabels) is numeric.
 */
public final class AssemblyEditor {
	/** Class file path; "" for the template text. */
	public String filePath;
	/** Method index, -1 for the template. */
	public int methodIndex;
	/** Class name with a trailing '/', or the title of a text page. */
	public String body;
	public String methodName, descriptor;
	public int accessFlags, maxStack, maxLocals;
	/** Exception table entries (startPc, endPc, handlerPc, catchType). */
	public Util[] exceptions;
	/** One String (or row object) per line. */
	public Vector lines;
	/** Start byte offset of every line (the pool slot of each row in the browser); always as long as lines. */
	public int[] lineAddresses;

	/** Cursor column, the cursor's row inside the view, first line shown, horizontal scroll in pixels. */
	public int column, rowInView, scrollTop, scrollLeft;

	public boolean selecting;
	public int selectStartLine, selectStartColumn, selectEndLine, selectEndColumn;

	private int visibleRows, anchorLine, anchorColumn;
	/** Total code length in bytes. */
	private int codeLength;
	/** Line of each exception pc, three per entry (start, end, handler); -1 = none. */
	private int[] anchors;
	/** The lines before the last resolveLabels; insertLabels puts them back. */
	private Vector labelled;

	public AssemblyEditor(String filePath, int methodIndex, String className, String methodName, String descriptor,
			String text, Util[] exceptions, int maxStack, int maxLocals, int accessFlags, int visibleRows) {
		this.filePath = filePath;
		this.methodIndex = methodIndex;
		this.body = className;
		this.methodName = methodName;
		this.descriptor = descriptor;
		this.maxStack = maxStack;
		this.maxLocals = maxLocals;
		this.accessFlags = accessFlags;
		this.visibleRows = visibleRows;
		// Copies, so pcs moved by edits do not reach the Code attribute before assembling.
		if (exceptions != null) {
			this.exceptions = new Util[exceptions.length];
			for (int i = 0; i < exceptions.length; i++) {
				this.exceptions[i] = new Util(exceptions[i].startPc, exceptions[i].endPc, exceptions[i].handlerPc, exceptions[i].catchType);
			}
		}
		this.lines = new Vector();
		String[] parts = Util.split(text, "\n");
		for (int i = 0; i < parts.length; i++) {
			this.lines.addElement(parts[i]);
		}
		// Computes the addresses, anchors the exceptions (no addresses yet) and adds the labels.
		this.insertLabels();
	}

	/**
	 * A plain list, as the class browser uses it: line i has address i.
	 */
	public AssemblyEditor(Vector lines, int visibleRows) {
		this.lines = lines;
		this.visibleRows = visibleRows;
		this.lineAddresses = new int[lines.size()];
		for (int i = 0; i < this.lineAddresses.length; i++) {
			this.lineAddresses[i] = i;
		}
	}

	public int getCurrentLine() {
		return this.scrollTop + this.rowInView;
	}

	/**
	 * Moves the cursor and scrolls the least needed to show it.
	 */
	public void setCursorPosition(int column, int line) {
		this.column = column;
		if (this.visibleRows <= 0 || line < this.scrollTop) {
			this.scrollTop = line;
		} else if (line >= this.scrollTop + this.visibleRows) {
			this.scrollTop = line - this.visibleRows + 1;
		}
		this.rowInView = line - this.scrollTop;
	}

	public void setVisibleRows(int rows) {
		this.visibleRows = rows;
		this.setCursorPosition(this.column, this.getCurrentLine());
	}

	/**
	 * 0 left, 1 up, 2 right, 3 down. Left and right cross line ends; nothing past the first or last line.
	 */
	public void moveCursor(int dir) {
		int line = this.getCurrentLine();
		int col = this.column;
		int last = this.lines.size() - 1;
		if (dir == 0 && col > 0) {
			col--;
		} else if (dir == 0 && line > 0) {
			col = this.length(--line);
		} else if (dir == 2 && col < this.length(line)) {
			col++;
		} else if (dir == 2 && line < last) {
			line++;
			col = 0;
		} else if (dir == 1 || dir == 3) {
			line = dir == 1 ? Math.max(0, line - 1) : Math.min(last, line + 1);
			col = Math.min(col, this.length(line));
		}
		this.setCursorPosition(col, line);
	}

	private int length(int line) {
		return this.lines.elementAt(line).toString().length();
	}

	/**
	 * Inserts at the cursor; each '\n' starts a new line after the cursor line. The cursor ends after
	 * the text.
	 */
	public void insertText(String s) {
		int line = this.getCurrentLine();
		String current = this.lines.elementAt(line).toString();
		String tail = current.substring(this.column);
		String[] parts = Util.split(s, "\n");
		int k = parts.length - 1;
		this.shiftAddresses(line + 1, k);
		this.lines.setElementAt(current.substring(0, this.column) + parts[0], line);
		for (int i = 1; i <= k; i++) {
			this.lines.insertElementAt(parts[i], line + i);
		}
		this.lines.setElementAt(this.lines.elementAt(line + k).toString() + tail, line + k);
		this.setCursorPosition(this.length(line + k) - tail.length(), line + k);
	}

	/**
	 * Deletes the character before the cursor; at column 0 joins the line to the previous one.
	 */
	public void backspace() {
		int line = this.getCurrentLine();
		String current = this.lines.elementAt(line).toString();
		if (this.column > 0) {
			this.lines.setElementAt(current.substring(0, this.column - 1) + current.substring(this.column), line);
			this.setCursorPosition(this.column - 1, line);
		} else if (line > 0) {
			int col = this.length(line - 1);
			this.shiftAddresses(line, -1);
			this.lines.setElementAt(this.lines.elementAt(line - 1).toString() + current, line - 1);
			this.lines.removeElementAt(line);
			this.setCursorPosition(col, line - 1);
		}
	}

	public void startSelection() {
		this.anchorLine = this.getCurrentLine();
		this.anchorColumn = this.column;
		this.selecting = true;
	}

	/**
	 * Orders the anchor and the cursor into selectStart* and selectEnd*.
	 */
	public void updateSelectionBounds() {
		int line = this.getCurrentLine();
		if (this.anchorLine < line || (this.anchorLine == line && this.anchorColumn < this.column)) {
			this.selectStartLine = this.anchorLine;
			this.selectStartColumn = this.anchorColumn;
			this.selectEndLine = line;
			this.selectEndColumn = this.column;
		} else {
			this.selectStartLine = line;
			this.selectStartColumn = this.column;
			this.selectEndLine = this.anchorLine;
			this.selectEndColumn = this.anchorColumn;
		}
	}

	/** Selected characters, a line break counting 1. */
	public int getSelectionLength() {
		return this.getSelectedText().length();
	}

	/** The selected text, lines joined by '\n'; "" without a selection. */
	public String getSelectedText() {
		if (!this.selecting) {
			return "";
		}
		this.updateSelectionBounds();
		StringBuffer b = new StringBuffer();
		for (int i = this.selectStartLine; i <= this.selectEndLine; i++) {
			b.append(this.lines.elementAt(i).toString()).append('\n');
		}
		return b.toString().substring(this.selectStartColumn,
				b.length() - 1 - this.length(this.selectEndLine) + this.selectEndColumn);
	}

	/**
	 * Removes the selection and returns it; "" without a selection.
	 */
	public String cut() {
		String text = this.getSelectedText();
		if (this.selecting) {
			String end = this.lines.elementAt(this.selectEndLine).toString().substring(this.selectEndColumn);
			this.lines.setElementAt(this.lines.elementAt(this.selectStartLine).toString().substring(0,
					this.selectStartColumn) + end, this.selectStartLine);
			this.shiftAddresses(this.selectStartLine + 1, this.selectStartLine - this.selectEndLine);
			for (int i = this.selectEndLine; i > this.selectStartLine; i--) {
				this.lines.removeElementAt(i);
			}
			this.setCursorPosition(this.selectStartColumn, this.selectStartLine);
			this.selecting = false;
		}
		return text;
	}

	/** The lines verbatim, joined by '\n'. */
	public String getText() {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < this.lines.size(); i++) {
			if (i > 0) {
				b.append('\n');
			}
			b.append(this.lines.elementAt(i).toString());
		}
		return b.toString();
	}

	public String getMethodPath() {
		return this.body + this.methodName + this.descriptor;
	}

	/**
	 * Start byte offset of every line, counted as the Assembler counts: blank, label and unknown lines
	 * take no bytes. If the lines were replaced (the count no longer matches), the exceptions are
	 * anchored anew, otherwise their pcs follow the lines.
	 */
	public void computeLineAddresses() {
		boolean replaced = this.lineAddresses == null || this.lineAddresses.length != this.lines.size();
		this.lineAddresses = new int[this.lines.size()];
		int address = 0;
		for (int i = 0; i < this.lineAddresses.length; i++) {
			this.lineAddresses[i] = address;
			address += this.size(i, address);
		}
		this.codeLength = address;
		if (replaced) {
			this.updateExceptions();
		} else {
			this.restoreExceptionPcs();
		}
	}

	/** Bytes of line i at the given address; switches are padded to a multiple of 4. */
	private int size(int i, int address) {
		String[] t = Util.split(this.lines.elementAt(i).toString().trim(), " ");
		if (OpcodeTable.getOpcode(t[0]) == 0 && !t[0].equals(OpcodeTable.getName(0))) {
			return 0;
		}
		int type = OpcodeTable.getOperandType(t[0]);
		if (type < 170) {
			return type;
		}
		int pairs = t.length > 2 ? Util.split(t[2], ",").length : 0;
		return 4 - address % 4 + (type == 170 ? 12 + 4 * pairs : 8 + 8 * pairs);
	}

	/**
	 * delta lines are inserted (delta > 0) or removed (delta < 0) at line.
	 */
	public void shiftAddresses(int line, int delta) {
		int n = this.lineAddresses.length;
		int[] a = new int[n + delta];
		for (int i = 0; i < a.length; i++) {
			a[i] = i < line ? this.lineAddresses[i] : (delta < 0 || i >= line + delta) ? this.lineAddresses[i - delta]
					: line < n ? this.lineAddresses[line] : this.codeLength;
		}
		this.lineAddresses = a;
		if (this.anchors != null) {
			for (int i = 0; i < this.anchors.length; i++) {
				if (this.anchors[i] >= line) {
					this.anchors[i] = Math.max(line, this.anchors[i] + delta);
				}
			}
		}
	}

	/**
	 * Anchors start, end and handler pc of every exception to the first line at that address; an end
	 * at the end of the code to lines.size().
	 */
	public void updateExceptions() {
		this.anchors = null;
		if (this.exceptions == null) {
			return;
		}
		this.anchors = new int[this.exceptions.length * 3];
		for (int i = 0; i < this.anchors.length; i++) {
			int pc = this.pc(i, -1);
			this.anchors[i] = pc == this.codeLength ? this.lines.size() : StringUtils.indexOf(this.lineAddresses, pc);
		}
	}

	/** Reads pc i (start, end, handler of entry i/3), or sets it when pc >= 0. */
	private int pc(int i, int pc) {
		Util e = this.exceptions[i / 3];
		if (pc >= 0) {
			if (i % 3 == 0) {
				e.startPc = pc;
			} else if (i % 3 == 1) {
				e.endPc = pc;
			} else {
				e.handlerPc = pc;
			}
		}
		return i % 3 == 0 ? e.startPc : i % 3 == 1 ? e.endPc : e.handlerPc;
	}

	/**
	 * Writes the exception pcs back from the anchored lines' addresses.
	 */
	public void restoreExceptionPcs() {
		if (this.anchors == null) {
			return;
		}
		for (int i = 0; i < this.anchors.length; i++) {
			if (this.anchors[i] >= 0) {
				this.pc(i, this.anchors[i] < this.lineAddresses.length ? this.lineAddresses[this.anchors[i]] : this.codeLength);
			}
		}
	}

	/** True when the line's address is inside a protected range [startPc, endPc). */
	public boolean containsAddress(int line) {
		if (this.exceptions != null) {
			for (int i = 0; i < this.exceptions.length; i++) {
				if (this.lineAddresses[line] >= this.exceptions[i].startPc && this.lineAddresses[line] < this.exceptions[i].endPc) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Replaces numeric branch and switch offsets by "LabelN" (N in address order) and puts a line
	 * "LabelN:" before each target. Offsets that do not hit the start of an instruction stay numeric.
	 * Right after resolveLabels, the removed label lines go back where they were instead, so text
	 * that failed to assemble keeps its labels in place.
	 */
	public void insertLabels() {
		if (this.labelled != null) {
			this.lines.removeAllElements();
			for (int i = 0; i < this.labelled.size(); i++) {
				if (isLabel(this.labelled.elementAt(i).toString())) {
					this.shiftAddresses(i, 1);
				}
				this.lines.addElement(this.labelled.elementAt(i));
			}
			this.labelled = null;
			this.computeLineAddresses();
			return;
		}
		this.computeLineAddresses();
		int[] num = new int[this.lines.size()];
		for (int i = 0; i < num.length; i++) {
			this.operands(i, 0, num, null);
		}
		int count = 0;
		for (int i = 0; i < num.length; i++) {
			if (num[i] != 0) {
				num[i] = ++count;
			}
		}
		for (int i = 0; i < num.length; i++) {
			this.operands(i, 1, num, null);
		}
		for (int i = num.length - 1; i >= 0; i--) {
			if (num[i] != 0) {
				this.shiftAddresses(i, 1);
				this.lines.insertElementAt("Label" + num[i] + ":", i);
			}
		}
		this.computeLineAddresses();
	}

	/**
	 * Removes the "X:" lines and replaces each label operand by its offset; unknown names stay.
	 */
	public void resolveLabels() {
		this.computeLineAddresses();
		Hashtable labels = new Hashtable();
		this.labelled = new Vector();
		for (int i = 0; i < this.lines.size(); i++) {
			this.labelled.addElement(this.lines.elementAt(i));
		}
		for (int i = this.lines.size() - 1; i >= 0; i--) {
			String s = this.lines.elementAt(i).toString().trim();
			if (isLabel(s)) {
				labels.put(s.substring(0, s.length() - 1), new Integer(this.lineAddresses[i]));
				this.shiftAddresses(i, -1);
				this.lines.removeElementAt(i);
			}
		}
		for (int i = 0; i < this.lines.size(); i++) {
			this.operands(i, 2, null, labels);
		}
	}

	/** A line of its own "X:" defines label X. */
	static boolean isLabel(String s) {
		s = s.trim();
		return s.length() > 1 && s.endsWith(":") && s.indexOf(' ') < 0;
	}

	/**
	 * Visits the branch operand, or the switch default and pair offsets, of line i. Mode 0 marks the
	 * target lines in num, mode 1 names them by num, mode 2 turns label names into offsets.
	 */
	private void operands(int i, int mode, int[] num, Hashtable labels) {
		String s = this.lines.elementAt(i).toString();
		String body = s.trim();
		String[] t = Util.split(body, " ");
		int op = OpcodeTable.getOpcode(t[0]);
		if (t.length < 2 || !(OpcodeTable.isBranch(op) || op == 170 || op == 171)) {
			return;
		}
		int address = this.lineAddresses[i];
		t[1] = this.operand(t[1], address, mode, num, labels);
		StringBuffer b = new StringBuffer(s.substring(0, s.indexOf(body))).append(t[0]);
		for (int k = 1; k < t.length; k++) {
			if (k == 2 && (op == 170 || op == 171)) {
				String[] pairs = Util.split(t[2], ",");
				t[2] = "";
				for (int p = 0; p < pairs.length; p++) {
					int colon = pairs[p].indexOf(':') + 1;
					t[2] += (p > 0 ? "," : "") + pairs[p].substring(0, colon)
							+ this.operand(pairs[p].substring(colon), address, mode, num, labels);
				}
			}
			b.append(' ').append(t[k]);
		}
		this.lines.setElementAt(b.append(s.substring(s.indexOf(body) + body.length())).toString(), i);
	}

	private String operand(String s, int address, int mode, int[] num, Hashtable labels) {
		if (mode == 2) {
			Object target = labels.get(s);
			return target == null ? s : String.valueOf(((Integer) target).intValue() - address);
		}
		int target;
		try {
			target = address + Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return s;
		}
		// The first line at the target that holds bytes, i.e. the instruction starting there.
		for (int j = 0; j < this.lineAddresses.length; j++) {
			if (this.lineAddresses[j] == target
					&& (j + 1 < this.lineAddresses.length ? this.lineAddresses[j + 1] : this.codeLength) > target) {
				if (mode == 0) {
					num[j] = 1;
					return s;
				}
				return "Label" + num[j];
			}
		}
		return s;
	}
}
