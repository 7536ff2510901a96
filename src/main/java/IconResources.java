/*
 * A full-screen editor canvas for pages of assembly-style text, with a title bar, a line-number or
 * address gutter, a selection highlight, a scrollbar, soft-key labels, a multi-tap input popup and
 * an optional on-screen touch keyboard. Hardware keys, swipe gestures and keyboard taps all end up
 * in onKeyAction, which moves the cursor or edits currentPage through AssemblyEditor calls. Pages
 * are held in the pages vector, and index -1 stands for templatePage; selectPage sets currentIndex
 * and currentPage, and it must run before drawContent paints. The touch keyboard is laid out by
 * setGeometry and setMode into keyButtons and a pre-rendered image. A pointer press marks a key,
 * and the release dispatches it through keyListener, which the constructor points back at this
 * canvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconResources extends BaseCanvas implements Callback {

	/**
	 * Multi-tap letter groups for keys 1 to 9: entries 0-8 are lower case and 9-17 upper case, and
	 * the key 1 entry holds punctuation. A pressed digit code maps to index inputCase * 9 + (code
	 * - 49); for example, key 3 in upper case gives 1 * 9 + 2 = 11, "DEF3".
	 */
	private static String[] t9Letters = {
			".,;1'?!\"-()@/:_", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			".,;1'?!\"-()@/:_", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$

	/**
	 * Bold medium system font for on-screen key labels; its height is cached so labels can be
	 * centred vertically in each key.
	 */
	private Font keyFont;
	private int keyFontHeight;

	/**
	 * Index 0-8 of the digit key behind the letter being composed (code - 49), or -1 when no
	 * multi-tap letter is pending.
	 */
	private int lastKey;
	/**
	 * Position, inside that key's letter string, of the character last inserted, or -1 when none
	 * is pending.
	 */
	private int keyIndex;

	/**
	 * Input state cycled by '#': 0 lower-case multi-tap, 1 upper-case multi-tap, 2 digits typed
	 * as-is, 3 command mode where digit keys run editor commands. It starts at 3.
	 */
	private int inputCase;

	/**
	 * True when the next press of key 1 in command mode starts a selection, and false between the
	 * starting press and the copying press.
	 */
	boolean noSelectionStarted;

	/**
	 * Current keyboard page, 0 to 4, as applied by setMode; 0 and 1 share the letter layout and
	 * differ only in case.
	 */
	private byte mode;

	/**
	 * Rows of key codes for the current page, taken from keyLayouts by setMode.
	 */
	private short[][] keyLayout;

	/**
	 * Screen y of the keyboard's top edge; key buttons are stored in screen coordinates, not
	 * keyboard-relative ones.
	 */
	private int keyboardTop;
	private int keyboardWidth;
	private int keyboardHeight;

	/**
	 * Height of one key row: four rows fit after a 6 px border and three 8 px gaps, so a 150 px
	 * keyboard gives (150 - 30) / 4 = 30.
	 */
	private int keyRowHeight;

	/**
	 * ExceptionRange objects used as key buttons, each carrying keyCode, bounds and a pressed
	 * flag; it is rebuilt on every setMode.
	 */
	private Vector keyButtons;
	/**
	 * Keyboard drawn once in its unpressed state; drawToggles blits it each frame and repaints
	 * only the pressed keys over it.
	 */
	private Image keyboardImage;

	/**
	 * Text rows between the title bar and the soft-key bar: (height - 2 * margin) / lineHeightPx,
	 * truncated. For example, 320 px, a 20 px margin and 16 px lines give 280 / 16 = 17.
	 */
	public static int visibleLines;

	private int width;
	private int height;
	private int lineHeightPx;
	/**
	 * Height of both the top title bar and the bottom soft-key bar, taken from getRowHeight.
	 */
	private int margin;

	/**
	 * Recomputed on every paint; pointer handling reuses the last painted value to turn a tap x
	 * into a column.
	 */
	private int gutterWidth;

	/**
	 * True while the touch keyboard is on screen; the text area is then laid out with the keyboard
	 * height removed.
	 */
	private boolean keyboardVisible;

	private MethodEditor owner;
	public AssemblyEditor currentPage;
	/**
	 * Page returned for index -1; its lineAddresses are plain line indices set by setTemplate.
	 */
	public AssemblyEditor templatePage;
	public Vector pages;
	
	private TreeMenu menu;

	/**
	 * While true, the SymbolPicker overlay is drawn and takes every key code and pointer event
	 * before the editor does.
	 */
	boolean symbolsShown;
	
	/**
	 * Counts code -50 events, so only every other one (even counts) pastes the clipboard.
	 */
	private int toggleCount;

	/**
	 * Runnable that onKeyAction restarts on a new thread after each multi-tap press; the thread
	 * handle is reached through repeatTask.owner.repeatThread.
	 */
	private DelayedRepaint repeatTask;
	private Thread repeatThread;

	/**
	 * Index into pages of the shown page, with -1 for the template.
	 */
	public int currentIndex;
	
	/**
	 * Set by the label search in onKeyAction and by jumpBytes; true means no target line was
	 * found.
	 */
	boolean notFound;
	int lastReplaceCount;
	
	/**
	 * Line-wide images rebuilt in sizeChanged at width by lineHeightPx, filled with ARGB colours
	 * whose alpha bytes are 0x32 and 0x50.
	 */
	public static Image sharedBuffer;

	public static Image sharedHighlight;

	/**
	 * Receives on-screen keyboard actions such as text, enter, backspace and hide; the constructor
	 * sets it to this canvas when a touch panel is enabled.
	 */
	private Callback keyListener;

	/**
	 * Thirty-six multi-tap strings: 0-17 copied from t9Letters and 18-35 from the array given to
	 * loadKeyLabels.
	 */
	private String[] keyLabels;

	/**
	 * One layout per keyboard page: letters (modes 0 and 1), digits and punctuation (mode 2), more
	 * symbols (mode 3), and a navigation pad with digits (mode 4). Small codes are action keys: 20
	 * shift, 8 backspace, 1/2/3/4 page switches, 5 hideKeyboard, 13 enter, 32 space. Negative pad
	 * codes are forwarded as key codes.
	 */
	private static final short[][][] keyLayouts = {
			{{'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O', 'P'},
					{'A', 'S', 'D', 'F', 'G', 'H', 'J', 'K', 'L'},
					{20, 'Z', 'X', 'C', 'V', 'B', 'N', 'M', 8},
					{2, 4, 32, 13, 5}},
			{{'1', '2', '3', '4', '5', '6', '7', '8', '9', '0'},
					{'-', '/', ':', ';', '(', ')', '$', '&', '@'},
					{4, '`', '.', ',', '?', '!', '\'', '\"', 8},
					{3, 1, 32, 13, 5}},
			{{'[', ']', '{', '}', '#', '%', '^', '*', '+', '='},
					{'_', '\\', '|', '~', '<', '>', '\u20ac', '\u00a3', '\u00a5'},
					{4, '`', '.', ',', '?', '!', '\'', '\"', 8},
					{2, 1, 32, 13, 5}},
			{{-6, -1, -7, '1', '2', '3'},
					{-3, -5, -4, '4', '5', '6'},
					{-10, -2, -11, '7', '8', '9'},
					{3, 1, 2, '*', '0', '#'}}
	};

	/**
	 * Builds the canvas for the given owner, measures the full screen, creates the template page
	 * and the menu tree, and adds a keyboard strip when pointer input and the touch panel setting
	 * are both on. currentPage stays unset until selectPage runs.
	 */
	public IconResources(MethodEditor owner) {
		this.keyButtons = new Vector();
		this.owner = owner;
		loadKeyLabels(t9Letters);
		this.inputCase = 3;
		this.noSelectionStarted = true;
		this.lastKey = -1;
		this.keyIndex = -1;
		this.currentIndex = -1;
		this.notFound = false;
		this.keyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		this.keyFontHeight = this.keyFont.getHeight();

		// Full-screen mode is set before getWidth and getHeight are read, so the cached size
		// covers the area the canvas actually gets.
		this.setFullScreenMode(true);
		this.width = this.getWidth();
		this.height = this.getHeight();
		this.lineHeightPx = this.font.getHeight();
		this.margin = this.getRowHeight();
		// The same formula appears in sizeChanged; both must agree because every page receives
		// this value as its visible row count.
		visibleLines = (int) Math.floor((this.height - 2 * this.margin) / this.lineHeightPx);
		this.repeatTask = new DelayedRepaint(this, (byte) 0);
		this.pages = new Vector();
		this.templatePage = new AssemblyEditor("", -1, "", "", "", "", null, 0, 0, 0, visibleLines); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		this.resetTemplate();
		// The keyboard takes the bottom touchPanelHeight pixels, and keyListener loops its actions
		// back to this canvas's public methods.
		if (this.hasPointerEvents() && Settings.touchPanel) {
			this.setGeometry(this.height - Settings.touchPanelHeight, this.width, Settings.touchPanelHeight);
			this.keyListener = this;
		}
		// Leaf ids are grouped by tens per submenu (1x file, 2x editor, 3x edit, 4x goto, 5x
		// method, 6x tools, 7x help) and the last top-level leaf is 8. The owner, set as listener,
		// handles the chosen id.
		TreeNode[] fileItems = new TreeNode[] {new TreeNode(Main.strings.getString(0), 11),
				new TreeNode(Main.strings.getString(50), 12), new TreeNode(Main.strings.getString(51), 13)};
		TreeNode[] editorItems = new TreeNode[] {new TreeNode(Main.strings.getString(189), 21),
				new TreeNode(Main.strings.getString(190), 22), new TreeNode(Main.strings.getString(191), 23),
				new TreeNode(Main.strings.getString(192), 24), new TreeNode(Main.strings.getString(193), 25),
				new TreeNode(Main.strings.getString(194), 26)};
		TreeNode[] editItems = new TreeNode[] {new TreeNode(Main.strings.getString(11), 31),
				new TreeNode(Main.strings.getString(12), 32), new TreeNode(Main.strings.getString(13), 33),
				new TreeNode(Main.strings.getString(14), 34), new TreeNode(Main.strings.getString(15), 35),
				new TreeNode(Main.strings.getString(16), 36), new TreeNode(Main.strings.getString(17), 37),
				new TreeNode(Main.strings.getString(31), 38)};
		TreeNode[] gotoItems = new TreeNode[] {new TreeNode(Main.strings.getString(18), 41),
				new TreeNode(Main.strings.getString(19), 42), new TreeNode(Main.strings.getString(20), 43),
				new TreeNode(Main.strings.getString(21), 44), new TreeNode(Main.strings.getString(30), 45),
				new TreeNode(Main.strings.getString(3), 46)};
		TreeNode[] methodItems = new TreeNode[] {new TreeNode(Main.strings.getString(64), 51),
				new TreeNode(Main.strings.getString(65), 52), new TreeNode(Main.strings.getString(63), 53),
				new TreeNode(Main.strings.getString(248), 54)};
		TreeNode[] toolItems = new TreeNode[] {new TreeNode(Main.strings.getString(195), 61),
				new TreeNode(Main.strings.getString(160), 62), new TreeNode(Main.strings.getString(196), 63),
				new TreeNode(Main.strings.getString(26), 64), new TreeNode(Main.strings.getString(199), 65)};
		TreeNode[] helpItems = new TreeNode[] {new TreeNode(Main.strings.getString(5), 71),
				new TreeNode(Main.strings.getString(198), 72), new TreeNode(Main.strings.getString(200), 73),
				new TreeNode(Main.strings.getString(201), 74), new TreeNode(Main.strings.getString(132), 75)};

		TreeNode[] menu = new TreeNode[] {new TreeNode(Main.strings.getString(4), fileItems),
				new TreeNode(Main.strings.getString(202), editorItems),
				new TreeNode(Main.strings.getString(1), editItems),
				new TreeNode(Main.strings.getString(2), gotoItems),
				new TreeNode(Main.strings.getString(60), methodItems),
				new TreeNode(Main.strings.getString(203), toolItems),
				new TreeNode(Main.strings.getString(204), helpItems),
				new TreeNode(Main.strings.getString(91), 8)};
		this.menu = new TreeMenu(menu, this.width, this.height);
		this.menu.setListener(owner);
	}

	public final void resetTemplate() {
		this.setTemplate("", "template", Settings.templateText); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Index -1 returns the template; any other index goes straight to Vector.elementAt, which
	 * throws for an index outside the vector.
	 */
	public final AssemblyEditor getPage(int pageIndex) {
		if (pageIndex == -1) {
			return this.templatePage;
		}
		return (AssemblyEditor) this.pages.elementAt(pageIndex);
	}

	/**
	 * If the screen size changed while the canvas was hidden, the metrics are recomputed before
	 * the next paint.
	 */
	protected final void onShow() {
		if ((this.width != this.getWidth()) || (this.height != this.getHeight())) {
			this.sizeChanged(this.getWidth(), this.getHeight());
		}
	}

	public final String getPageText(int pageIndex) {
		return this.getPage(pageIndex).getMethodPath();
	}

	/**
	 * Sums the key widths of one row and adds a 3 px gap between neighbours. For example, a
	 * six-key pad row on a 240 px keyboard gives 6 * 36 + 5 * 3 = 231.
	 */
	private int measureRow(short[] keys) {
		int totalWidth = 0;
		for (int keyIndex = 0; keyIndex < keys.length; ++keyIndex) {
			totalWidth += this.keyWidth(keys[keyIndex]);
		}
		totalWidth += (keys.length - 1) * 3;
		return totalWidth;
	}

	/**
	 * Returns the text drawn on a key: arrows and triangles for navigation codes, short names for
	 * page switches and OK, and the character itself for every other code. Codes -3 and 8 share
	 * the left arrow, and -1 and 20 share the up arrow.
	 */
	private static String keyLabel(short code) {
		switch (code) {
		case -11:
			return "\u25e2"; //$NON-NLS-1$
		case -10:
			return "\u25e3"; //$NON-NLS-1$
		case -7:
			return "\u25e5"; //$NON-NLS-1$
		case -6:
			return "\u25e4"; //$NON-NLS-1$
		case -5:
			return "\u25cf"; //$NON-NLS-1$
		case -4:
			return "\u2192"; //$NON-NLS-1$
		case -3:
		case 8:
			return "\u2190"; //$NON-NLS-1$
		case -2:
			return "\u2193"; //$NON-NLS-1$
		case -1:
		case 20:
			return "\u2191"; //$NON-NLS-1$
		case 1:
			return "abc"; //$NON-NLS-1$
		case 2:
			return "123"; //$NON-NLS-1$
		case 3:
			return ".,?"; //$NON-NLS-1$
		case 4:
			return "T9"; //$NON-NLS-1$
		case 5:
			return "OK"; //$NON-NLS-1$
		case 13:
			return "\uFE64"; //$NON-NLS-1$
		}
		return String.valueOf((char) code);
	}

	/**
	 * Serialises a page to text and leaves it editable afterwards. The cursor is saved, blank
	 * leading lines are dropped (always keeping one), and lines are joined with newlines between
	 * resolveLabels and insertLabels. Addresses are then rebuilt and the saved cursor is restored
	 * and clamped, because removed lines may have shortened the page.
	 */
	public final String getText(int pageIndex) {
		int column = this.getPage(pageIndex).column;
		int line = this.getPage(pageIndex).getCurrentLine();
		this.getPage(pageIndex).setCursorPosition(0, 0);
		// Each blank first line removed shifts addresses back by one and rebuilds addresses and
		// exception pcs, so later lines keep consistent offsets.
		while (this.getPage(pageIndex).lines.size() > 1
				&& this.getPage(pageIndex).lines.elementAt(0).toString().trim().length() == 0) {
			this.getPage(pageIndex).shiftAddresses(0, -1);
			this.getPage(pageIndex).lines.removeElementAt(0);
			this.getPage(pageIndex).computeLineAddresses();
			this.getPage(pageIndex).restoreExceptionPcs();
		}
		this.getPage(pageIndex).resolveLabels();
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < this.getPage(pageIndex).lines.size(); ++i) {
			text.append(this.getPage(pageIndex).lines.elementAt(i).toString());
			text.append("\n"); //$NON-NLS-1$
		}
		this.getPage(pageIndex).insertLabels();
		this.getPage(pageIndex).computeLineAddresses();
		this.getPage(pageIndex).setCursorPosition(column, line);
		this.clampCursor(pageIndex);
		// trim removes the trailing newline added after the last line, along with any leading or
		// trailing spaces.
		return text.toString().trim();
	}

	protected final void onHide() {
		this.keyboardVisible = false;
	}

	/**
	 * Replaces a page's lines with the split text. With reset, the view and cursor column go back
	 * to zero and the first split line is skipped, so "head\nA\nB" loads only A and B. Without
	 * reset, every line is kept and insertLabels runs on the result. Addresses are recomputed and
	 * the cursor clamped either way.
	 */
	public final void setPageText(int pageIndex, String text, boolean reset) {
		this.getPage(pageIndex).lines.removeAllElements();
		System.gc();
		if (reset) {
			this.getPage(pageIndex).rowInView = this.getPage(pageIndex).scrollTop = this.getPage(pageIndex).scrollLeft = this.getPage(pageIndex).column = 0;
		}
		String[] lines = Util.split(text, "\n"); //$NON-NLS-1$
		for (int i = reset ? 1 : 0; i < lines.length; ++i) {
			this.getPage(pageIndex).lines.addElement(lines[i]);
		}
		if (!reset) {
			this.getPage(pageIndex).insertLabels();
		}
		this.getPage(pageIndex).computeLineAddresses();
		this.clampCursor(pageIndex);
		this.repaint();
	}

	public final void setTemplate(String name, String body, String text) {
		String[] lines = Util.split(text, "\n"); //$NON-NLS-1$
		this.templatePage.setCursorPosition(0, 0);
		this.templatePage.filePath = name;
		this.templatePage.body = body;
		this.templatePage.lines.removeAllElements();
		this.templatePage.lineAddresses = new int[lines.length];
		for (int i = 0; i < lines.length; ++i) {
			this.templatePage.lines.addElement(lines[i]);
			this.templatePage.lineAddresses[i] = i;
		}
	}

	/**
	 * Keeps the cursor inside the page. A line past the end sends the view back to the top, and a
	 * column past the line's end is cut to its length, so column 12 on an 8-character line becomes
	 * 8.
	 */
	private void clampCursor(int pageIndex) {
		if (this.getPage(pageIndex).getCurrentLine() >= this.getPage(pageIndex).lines.size()) {
			this.getPage(pageIndex).rowInView = this.getPage(pageIndex).scrollTop = this.getPage(pageIndex).scrollLeft = this.getPage(pageIndex).column = 0;
		}
		if (this.getPage(pageIndex).column > this.getPage(pageIndex).lines.elementAt(this.getPage(pageIndex)
				.getCurrentLine()).toString().length()) {
			this.getPage(pageIndex).column = this.getPage(pageIndex).lines.elementAt(this.getPage(pageIndex)
					.getCurrentLine()).toString().length();
		}
	}

	/**
	 * Recomputes line metrics for a new size and pushes the row count to every page, starting at
	 * -1 so the template is included. It then reselects the current page to repaint it, rebuilds
	 * the shared line images and resizes the menu. Opening the keyboard calls this with a reduced
	 * height, so the text area ends above it.
	 */
	protected final void sizeChanged(int w, int h) {
		this.width = w;
		this.height = h;
		this.lineHeightPx = this.font.getHeight();
		this.margin = this.getRowHeight();
		visibleLines = (int) Math.floor((this.height - 2 * this.margin) / this.lineHeightPx);
		for (int i = -1; i < this.pages.size(); ++i) {
			this.getPage(i).setVisibleRows(visibleLines);
		}
		// selectPage refreshes currentPage from currentIndex and repaints, so the new row count
		// takes effect on screen.
		this.selectPage(this.currentIndex);
		sharedBuffer = Util.createFilledImage(this.width, this.lineHeightPx, 0x324B9BD2);
		sharedHighlight = Util.createFilledImage(this.width, this.lineHeightPx, 0x50FFFF00);
		this.menu.setSize(this.width, this.height);
	}

	/**
	 * Paints in layers: background, title bar, current-row band, selection, text, gutter,
	 * scrollbar, bottom bar, multi-tap popup, soft-key labels and cursor, then the symbol picker,
	 * keyboard and menu. Because later layers cover earlier ones, the menu ends up on top.
	 */
	protected final void drawContent(Graphics g) {
		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, this.width, this.height);
		g.setFont(this.font);
		g.setClip(0, 0, this.width, this.height);
		Util.drawGradient(g, 0, 0, this.width, this.margin, 0x00127FD0, this.margin, true);
		// Icon 7 marks the template page and icon 5 any other page.
		g.drawImage(this.owner.app.icons[this.currentIndex == -1 ? 7 : 5], this.margin >> 1, this.margin >> 1,
				Graphics.VCENTER | Graphics.HCENTER);
		g.setColor(0x00FFFFFF);
		String pageTitle = this.getPageText(this.currentIndex);
		String ellipsizedTitle = this.ellipsize(pageTitle, this.margin);
		g.drawString(ellipsizedTitle, this.margin, 2, Graphics.TOP | Graphics.LEFT);
		Util.drawGradient(g, 0, this.margin + this.currentPage.rowInView * this.lineHeightPx, this.width,
				this.lineHeightPx, 0x009F9F9F, this.lineHeightPx >> 1, true);
		// Gutter width fits the widest label, which is the last line's address or the last line's
		// index, plus 8 px. For example, 120 lines without byte offsets measure "119" and add 8.
		this.gutterWidth = (Settings.showByteOffsets ? this.font.stringWidth(new Integer(
				this.currentPage.lineAddresses[this.currentPage.lines.size() - 1]).toString()) : this.font
				.stringWidth(new Integer(this.currentPage.lines.size() - 1).toString())) + 8;
		String currentLine = this.currentPage.lines.elementAt(this.currentPage.getCurrentLine()).toString();
		int lineWidth = this.font.substringWidth(currentLine, 0, this.currentPage.column);
		// Horizontal auto-scroll keeps the cursor visible. Past the right edge, it scrolls so the
		// cursor sits 12 px left of the edge; left of scrollLeft, it scrolls so the cursor is at
		// the left edge.
		if (lineWidth > this.width + this.currentPage.scrollLeft - this.gutterWidth - 12) {
			this.currentPage.scrollLeft = lineWidth - this.width + this.gutterWidth + 12;
		} else if (lineWidth < this.currentPage.scrollLeft) {
			this.currentPage.scrollLeft = lineWidth;
		}
		if (this.currentPage.selecting) {
			this.currentPage.updateSelectionBounds();
			g.setColor(0x00B0C5E3);
			// A one-line selection is a single rectangle. A multi-line one is drawn row by row,
			// clipped to visible rows: the first row runs from the start column to the line's end,
			// the last from the line start to the end column, and rows in between are full width.
			if (this.currentPage.selectStartLine == this.currentPage.selectEndLine) {
				int selStartX = this.font.substringWidth(
						this.currentPage.lines.elementAt(this.currentPage.selectStartLine).toString(), 0,
						this.currentPage.selectStartColumn);
				int selEndX = this.font.substringWidth(
						this.currentPage.lines.elementAt(this.currentPage.selectStartLine).toString(),
						this.currentPage.selectStartColumn, this.currentPage.selectEndColumn
								- this.currentPage.selectStartColumn);
				int selY = this.margin + (this.currentPage.selectStartLine - this.currentPage.scrollTop)
						* this.lineHeightPx;
				g.fillRect(selStartX + this.gutterWidth - this.currentPage.scrollLeft, selY, selEndX,
						this.lineHeightPx);
			} else {
				int startLine = this.currentPage.selectStartLine >= this.currentPage.scrollTop ? this.currentPage.selectStartLine
						: this.currentPage.scrollTop;
				for (int i = startLine; (i <= this.currentPage.selectEndLine)
						&& (i < this.currentPage.scrollTop + visibleLines); ++i) {
					if (i == this.currentPage.selectStartLine) {
						int selStartX = this.font.substringWidth(
								this.currentPage.lines.elementAt(this.currentPage.selectStartLine).toString(), 0,
								this.currentPage.selectStartColumn);
						int selWidth = this.font.stringWidth(this.currentPage.lines
								.elementAt(this.currentPage.selectStartLine).toString().substring(
										this.currentPage.selectStartColumn));
						int selY = this.margin + (this.currentPage.selectStartLine - this.currentPage.scrollTop)
								* this.lineHeightPx;
						g.fillRect(selStartX + this.gutterWidth - this.currentPage.scrollLeft, selY, selWidth,
								this.lineHeightPx);
					} else if (i == this.currentPage.selectEndLine) {
						int selWidth = this.font.substringWidth(
								this.currentPage.lines.elementAt(this.currentPage.selectEndLine).toString(), 0,
								this.currentPage.selectEndColumn);
						int selY = this.margin + (this.currentPage.selectEndLine - this.currentPage.scrollTop)
								* this.lineHeightPx;
						g.fillRect(this.gutterWidth - this.currentPage.scrollLeft, selY, selWidth, this.lineHeightPx);
					} else {
						int rowWidth = this.font.stringWidth(this.currentPage.lines.elementAt(i).toString());
						int selY = this.margin + (i - this.currentPage.scrollTop) * this.lineHeightPx;
						g.fillRect(this.gutterWidth - this.currentPage.scrollLeft, selY, rowWidth, this.lineHeightPx);
					}
				}
			}
		}
		g.setColor(0x00000000);
		// Rows are drawn from scrollTop until the page or the visible row count runs out; with
		// syntax highlighting, containsAddress for each row is passed to the painter.
		for (int i = 0; (this.currentPage.lines.size() > i + this.currentPage.scrollTop) && (i < visibleLines); ++i) {
			if (Settings.syntaxHighlighting) {
				InstructionPainter.drawInstruction(g, this.currentPage.lines.elementAt(i + this.currentPage.scrollTop)
						.toString(), this.gutterWidth - this.currentPage.scrollLeft + 1, this.margin + i
						* this.lineHeightPx, this.currentPage.containsAddress(i + this.currentPage.scrollTop));
			} else {
				g.drawString(this.currentPage.lines.elementAt(i + this.currentPage.scrollTop).toString(),
						this.gutterWidth - this.currentPage.scrollLeft + 1, this.margin + i * this.lineHeightPx,
						Graphics.TOP | Graphics.LEFT);
			}
		}
		// The gutter is filled after the text, so text scrolled left is hidden under it.
		g.setColor(0x00E0E0E0);
		g.fillRect(0, this.margin, this.gutterWidth, this.height - this.margin);
		g.setColor(0x00000000);
		for (int i = 0; (this.currentPage.lines.size() > i + this.currentPage.scrollTop) && (i < visibleLines); ++i) {
			g.drawString(
					(Settings.showByteOffsets ? this.currentPage.lineAddresses[i + this.currentPage.scrollTop] : i
							+ this.currentPage.scrollTop)
							+ "", this.gutterWidth - 4, this.margin + i * this.lineHeightPx, Graphics.TOP //$NON-NLS-1$
							| Graphics.RIGHT);
		}
		int barHeight = this.height - 2 * this.margin;
		if (this.currentPage.lines.size() > visibleLines) {
			g.setColor(0x00C8C8C8);
			g.fillRect(this.width - 3, this.margin, 3, barHeight);
			g.setColor(0x00000000);
			// The thumb takes the visible share of the bar. For example, a 280 px bar with 40
			// lines and 17 visible gives 280 - 280 * 23 / 40 = 119 px. thumbY moves it through the
			// remaining 161 px as scrollTop goes from 0 to 23.
			int thumbHeight = barHeight - (barHeight * (this.currentPage.lines.size() - visibleLines))
					/ this.currentPage.lines.size();
			int thumbY = this.margin + ((barHeight - thumbHeight) * this.currentPage.scrollTop)
					/ (this.currentPage.lines.size() - visibleLines);
			g.fillRect(this.width - 3, thumbY, 3, thumbHeight);
		}
		Util.drawGradient(g, 0, this.height - this.margin, this.width, this.margin, 0x00127FD0, 0, true);
		// The multi-tap popup lists the pending key's letters with the current one shaded. It sits
		// under the character before the cursor, is pushed left to stay off the scrollbar, and
		// moves above the row when it would reach the bottom bar.
		if ((this.lastKey >= 0) && (this.inputCase != 3)) {
			String keyText = this.keyLabels[this.inputCase * 9 + this.lastKey];
			int popupX = (this.currentPage.column > 1 ? this.font.substringWidth(
					this.currentPage.lines.elementAt(this.currentPage.getCurrentLine()).toString(), 0,
					this.currentPage.column - 1) : 0)
					+ this.gutterWidth - this.currentPage.scrollLeft;
			int popupY = this.margin + this.currentPage.rowInView * this.lineHeightPx + this.lineHeightPx + 1;
			int popupWidth = this.font.stringWidth(keyText) + 4;
			int popupHeight = this.lineHeightPx;
			if (popupX + popupWidth > this.width - 3) {
				popupX = this.width - 3 - popupWidth;
			}
			if (popupY + popupHeight > this.height - this.margin) {
				popupY -= popupHeight * 2 + 2;
			}
			g.setColor(0x00FCCA51);
			g.fillRoundRect(popupX, popupY, popupWidth, popupHeight, 4, 4);
			g.setColor(0x00B0B0B0);
			g.fillRect(popupX + 1 + this.font.substringWidth(keyText, 0, this.keyIndex), popupY + 1,
					this.font.charWidth(keyText.charAt(this.keyIndex)) + 1, popupHeight - 1);
			g.setColor(0x002066D2);
			g.drawString(keyText, popupX + 2, popupY, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0x00FFFFFF);
		// The left soft-key label switches to string 25 while the menu, the symbol picker or a
		// selection is active. The centre shows the selection length, or line:column.
		String leftLabel = this.menu.visible || this.symbolsShown || this.currentPage.selecting ? Main.strings
				.getString(25) : Main.strings.getString(205);
		g.drawString(leftLabel, 1, this.height - 2, Graphics.BOTTOM | Graphics.LEFT);
		String centerLabel = this.currentPage.selecting ? String.valueOf(this.currentPage.getSelectionLength())
				: this.currentPage.getCurrentLine() + ":" + this.currentPage.column; //$NON-NLS-1$
		g.drawString(centerLabel, this.width >> 1, this.height - 2, Graphics.BOTTOM | Graphics.HCENTER);
		String rightLabel = this.menu.visible || this.symbolsShown ? Main.strings.getString(206) : Main.strings
				.getString(207);
		g.drawString(rightLabel, this.width - 1, this.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
		g.setColor(0x00FF0000);
		// The cursor is a red vertical line at the pixel width of the text before the column,
		// offset by the gutter and the horizontal scroll.
		int cursorLineWidth = this.font.substringWidth(currentLine, 0, this.currentPage.column);
		int cursorX = cursorLineWidth + this.gutterWidth - this.currentPage.scrollLeft;
		int cursorYStart = this.margin + this.currentPage.rowInView * this.lineHeightPx;
		int cursorYEnd = this.margin + (this.currentPage.rowInView + 1) * this.lineHeightPx - 1;
		g.drawLine(cursorX, cursorYStart, cursorX, cursorYEnd);
		if (this.symbolsShown) {
			SymbolPicker.drawPicker(g, this.font, this.width, this.height);
		}
		if (this.keyboardVisible) {
			g.setClip(0, 0, this.getWidth(), this.getHeight());
			this.drawToggles(g);
		}
		if (this.menu.visible) {
			g.setClip(0, 0, this.getWidth(), this.getHeight());
			g.setFont(this.font);
			this.menu.paint(g, this.height - this.margin);
		}
	}

	/**
	 * Sets currentIndex and currentPage together; every editing and painting path reads
	 * currentPage, so both must change through this method.
	 */
	public final void selectPage(int index) {
		this.currentIndex = index;
		this.currentPage = this.getPage(this.currentIndex);
		System.gc();
		this.repaint();
	}

	public final void typeText(String label) {
		this.currentPage.insertText(label);
		this.repaint();
	}

	/**
	 * The template (-1) is never removed. If the shown index now lies past the end it moves back
	 * one, so deleting page 2 of 3 while on page 2 shows page 1, and deleting the only page while
	 * on it falls back to -1.
	 */
	public final void deletePage(int pageIndex) {
		if ((pageIndex != -1) && (this.pages.size() > 0)) {
			this.pages.removeElementAt(pageIndex);
			if (this.currentIndex >= this.pages.size()) {
				--this.currentIndex;
			}
		}
		this.selectPage(this.currentIndex);
		System.gc();
	}

	/**
	 * Keeps only the current page. While it is not first, page 0 is removed and the index
	 * decremented, so it ends at 0; then page 1 is removed until one page remains. From the
	 * template, every page is cleared.
	 */
	public final void deleteOtherPages() {
		if (this.currentIndex != -1) {
			while (this.pages.size() > 1) {
				if (this.currentIndex != 0) {
					this.pages.removeElementAt(0);
					--this.currentIndex;
				} else {
					this.pages.removeElementAt(1);
				}
			}
		} else {
			this.clearPages();
		}
		this.selectPage(this.currentIndex);
		System.gc();
	}

	/**
	 * Key widths are fitted so each row fills the keyboard after a 6 px border and 3 px gaps. The
	 * pad has six equal keys: (w - 21) / 6. Letter pages use ten character keys per top row; the
	 * shift row fits seven letters and two action keys; the space key takes what the bottom row's
	 * four action keys leave. For a 240 px width: char 20, action 35, space 82, and 4 * 35 + 82 +
	 * 12 = 234 = 240 - 6.
	 */
	private int keyWidth(short code) {
		if (this.mode == 4) {
			return (this.keyboardWidth - 6 - 15) / 6;
		}
		int charWidth = (this.keyboardWidth - 6 - 27) / 10;
		int actionWidth = (this.keyboardWidth - 6 - 7 * charWidth - 24) / 2;
		int spaceWidth = this.keyboardWidth - 6 - 4 * actionWidth - 12;
		if (this.isActionKey(code)) {
			return actionWidth;
		} else if (code == 32) {
			return spaceWidth;
		} else {
			return charWidth;
		}
	}

	public final void clearPages() {
		this.pages.removeAllElements();
		System.gc();
	}

	/**
	 * Blits the cached keyboard, then repaints only pressed keys with dark fill and grey label, so
	 * press feedback costs one image draw plus the pressed keys.
	 */
	private void drawToggles(Graphics g) {
		g.drawImage(this.keyboardImage, 0, this.keyboardTop, Graphics.TOP | Graphics.LEFT);
		g.setFont(this.keyFont);
		for (int i = 0; i < this.keyButtons.size(); ++i) {
			ExceptionRange key = (ExceptionRange) this.keyButtons.elementAt(i);
			if (key.pressed) {
				g.setColor(0x00555555);
				g.fillRoundRect(key.x, key.y, key.width, key.height, 5, 5);
				g.setColor(0x00AAAAAA);
				g.drawString(keyLabel(key.keyCode), key.x + key.width / 2, key.y
						+ (key.height - this.keyFontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Sends code -5, which onKeyAction treats as a line break.
	 */
	public final void enter() {
		this.onKeyAction(-5);
		this.repaint();
	}

	/**
	 * Renders every key into the keyboard image. Fill depends on pressed, action or plain keys,
	 * and labels are coloured: shift is highlighted on the upper-case page, and on the pad -6/-7,
	 * -10 and -11 get their own colours. The clip keeps drawing inside the keyboard.
	 */
	private void drawKeys(Graphics g) {
		g.setFont(this.keyFont);
		g.setColor(0x00666666);
		g.fillRect(0, this.keyboardTop, this.keyboardWidth, this.keyboardHeight);
		g.setClip(0, this.keyboardTop, this.keyboardWidth, this.keyboardHeight);
		for (int i = 0; i < this.keyButtons.size(); ++i) {
			ExceptionRange key = (ExceptionRange) this.keyButtons.elementAt(i);
			short keyCode = key.keyCode;
			boolean pressed = key.pressed;
			boolean action = this.isActionKey(keyCode);
			if (pressed) {
				g.setColor(0x00555555);
			} else if (action) {
				g.setColor(0x00AAAAAA);
			} else {
				g.setColor(0x00EEEEEE);
			}
			g.fillRoundRect(key.x, key.y, key.width, key.height, 5, 5);
			if (pressed) {
				g.setColor(0x00AAAAAA);
			} else if (action) {
				if ((keyCode == 20) && (this.mode == 1)) {
					g.setColor(0x0049F9EC);
				} else {
					g.setColor(0x00FFFFFF);
				}
			} else if (this.mode == 4) {
				if ((keyCode == -6) || (keyCode == -7)) {
					g.setColor(0x004F8DCE);
				} else if (keyCode == -10) {
					g.setColor(0x00008000);
				} else if (keyCode == -11) {
					g.setColor(0x00800000);
				} else {
					g.setColor(0x00666666);
				}
			} else {
				g.setColor(0x00666666);
			}
			g.drawString(keyLabel(keyCode), key.x + key.width / 2, key.y
					+ (key.height - this.keyFontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Central key dispatcher. The symbol picker takes codes first, then the menu, and only then
	 * the editor. Negative codes -1 to -4 move the cursor, -5 breaks the line, -6 or 4 opens the
	 * menu, 35 cycles inputCase, 42 opens symbols, and backspace comes from -8, 8, 1 or -7. Digits
	 * depend on inputCase, and other printable ASCII is inserted as-is.
	 */
	protected final void onKeyAction(int code) {
		if (this.symbolsShown) {
			switch (code) {
			case -7:
			case 42:
				this.symbolsShown = false;
				return;
			case -6:
			case -5:
			case 53:
				this.currentPage.insertText(SymbolPicker.getSelectedChar());
				this.symbolsShown = false;
				return;
			case -4:
			case 54:
				SymbolPicker.moveRight();
				return;
			case -3:
			case 52:
				SymbolPicker.moveLeft();
				return;
			case -2:
			case 56:
				SymbolPicker.moveDown();
				return;
			case -1:
			case 50:
				SymbolPicker.moveUp();
				return;
			// Unlike the other picker codes, this one falls out of the switch; the return after it
			// still ends handling.
			case 35:
				SymbolPicker.nextTable();
				break;
			case 48:
				SymbolPicker.reset();
				this.symbolsShown = false;
				return;
			case 49:
				SymbolPicker.moveUp();
				SymbolPicker.moveLeft();
				return;
			case 51:
				SymbolPicker.moveUp();
				SymbolPicker.moveRight();
				return;
			case 55:
				SymbolPicker.moveDown();
				SymbolPicker.moveLeft();
				return;
			case 57:
				SymbolPicker.moveDown();
				SymbolPicker.moveRight();
				return;
			}
			return;
		} else if (this.menu.visible) {
			this.menu.handleKey(code);
			return;
		}
		if (code == -1) {
			this.currentPage.moveCursor(1);
		} else if (code == -3) {
			// Moving left from the very start wraps to the end of the last line.
			if ((this.currentPage.getCurrentLine() == 0) && (this.currentPage.column == 0)) {
				this.currentPage.setCursorPosition(this.currentPage.lines
						.elementAt(this.currentPage.lines.size() - 1).toString().length(),
						this.currentPage.lines.size() - 1);
			} else {
				this.currentPage.moveCursor(0);
			}
		} else if (code == -4) {
			// Moving right from the end of the last line wraps to the page start.
			if ((this.currentPage.getCurrentLine() == this.currentPage.lines.size() - 1)
					&& (this.currentPage.column == this.currentPage.lines
					.elementAt(this.currentPage.lines.size() - 1).toString().length())) {
				this.currentPage.setCursorPosition(0, 0);
			} else {
				this.currentPage.moveCursor(2);
			}
		} else if (code == -2) {
			this.currentPage.moveCursor(3);
		} else if ((code == -6) || (code == 4)) {
			this.menu.visible = true;
		} else if (code == -5) {
			// At the end of a line a break inserts two spaces of indent as well; in mid-line it
			// only splits the line.
			if (this.currentPage.column == this.currentPage.lines.elementAt(this.currentPage.getCurrentLine())
					.toString().length()) {
				this.currentPage.insertText("\n  "); //$NON-NLS-1$
			} else {
				this.currentPage.insertText("\n"); //$NON-NLS-1$
			}
		} else if (code == 35) {
			// '#' cycles inputCase 3, 0, 1, 2, 3 and shows one of messages 208 to 211 for the new
			// state.
			if (this.inputCase < 3) {
				++this.inputCase;
			} else {
				this.inputCase = 0;
			}
			this.owner.matchFound = false;
			this.showMessage(this.inputCase == 0 ? Main.strings.getString(208)
					: this.inputCase == 1 ? Main.strings.getString(209)
					: this.inputCase == 2 ? Main.strings.getString(210) : Main.strings.getString(211));
		} else if (code == 42) {
			this.symbolsShown = true;
		} else if (code == -10) {
			this.owner.showScreen(3);
			this.owner.matchFound = false;
		} else if ((code == -8) || (code == 8) || (code == 1) || (code == -7)) {
			this.noSelectionStarted = true;
			this.currentPage.backspace();
		} else if (((code >= 48) && (code <= 57)) || (code == -50)) {
			// In command mode, digits run commands: 6 and 4 move visibleLines - 1 rows down or up,
			// 7, 8 and 5 open screens 2, 1 and 4, 9 cycles pages with wrap to 0, 1 selects and
			// copies, 2 cuts, 3 and -50 paste, and 0 searches or jumps.
			if (this.inputCase == 3) {
				if (code == 54) {
					for (int i = 0; i < visibleLines - 1; ++i) {
						this.currentPage.moveCursor(3);
					}
				} else if (code == 52) {
					for (int i = 0; i < visibleLines - 1; ++i) {
						this.currentPage.moveCursor(1);
					}
				} else if (code == 55) {
					this.owner.showScreen(2);
				} else if (code == 56) {
					this.owner.showScreen(1);
				} else if (code == 53) {
					this.owner.showScreen(4);
				} else if (code == 57) {
					// With no pages, key 9 does nothing, so the template stays shown.
					if (this.pages.size() > 0) {
						if (this.currentIndex < this.pages.size() - 1) {
							++this.currentIndex;
						} else {
							this.currentIndex = 0;
						}
						this.selectPage(this.currentIndex);
					}
				} else if (code == 49) {
					// Key 1 toggles selection: noSelectionStarted false means a selection has been
					// started. The second press copies it into app.clipboard, which cut and paste also
					// use.
					if (this.noSelectionStarted) {
						this.noSelectionStarted = false;
						this.currentPage.startSelection();
					} else {
						this.noSelectionStarted = true;
						this.owner.app.clipboard = this.currentPage.getSelectedText();
						this.currentPage.selecting = false;
					}
				} else if (code == 50) {
					this.noSelectionStarted = true;
					this.owner.app.clipboard = this.currentPage.cut();
				} else if (code == 51) {
					if (!this.currentPage.selecting) {
						this.currentPage.insertText(this.owner.app.clipboard);
					}
				} else if (code == -50) {
					if ((this.toggleCount++ % 2 == 0) && (!this.currentPage.selecting)) {
						this.currentPage.insertText(this.owner.app.clipboard);
					}
				} else if (code == 48) {
					// Repeats the last search from the line after the cursor, or the line before
					// when searchDirection is 1. Otherwise, for an instruction with an operand, it
					// looks for the operand's label. If none is found, notFound stays true
					// and message 159 is shown.
					if (this.owner.matchFound) {
						this.owner.searchFrom(
								this.currentPage.getCurrentLine() + (this.owner.searchDirection == 1 ? -1 : 1),
								Settings.lastSearch);
					} else {
						String currentLine = this.currentPage.lines.elementAt(this.currentPage.getCurrentLine())
								.toString().trim();
						int spaceIndex = currentLine.indexOf(' ');
						if (spaceIndex >= 0) {
							String opcodeName = currentLine.substring(0, spaceIndex);
							int opcodeValue = OpcodeTable.getOpcode(opcodeName);
							// For a branch, notFound starts true and the loop places the cursor on
							// the first line containing the operand followed by a colon.
							if (OpcodeTable.isBranch(opcodeValue)) {
								this.notFound = true;
								// look for the label definition named by the operand
								String constantName = currentLine.substring(spaceIndex + 1) + ":"; //$NON-NLS-1$
								for (int i = 0; i < this.currentPage.lines.size(); ++i) {
									if (this.currentPage.lines.elementAt(i).toString().indexOf(constantName) >= 0) {
										this.notFound = false;
										this.currentPage.setCursorPosition(0, i);
										break;
									}
								}
							} else if ((opcodeValue == 170) || (opcodeValue == 171)) {
								this.owner.showScreen(15);
							}
						}
						if (this.notFound) {
							this.showMessage(Main.strings.getString(159));
						}
					}
				}
			} else {
				// Multi-tap: a repeat press of the same key replaces the last inserted letter with
				// the next one in that key's string. For example, in lower case key 2 gives "a", a
				// second press deletes it and inserts "b", and after "2" it wraps to "a". A
				// different key starts at its first letter.
				boolean multiTap = (this.inputCase == 0) | (this.inputCase == 1);
				if (multiTap) {
					if (code == 48) {
						this.currentPage.insertText(" "); //$NON-NLS-1$
						// the space ends the letter, so the next press of its key starts a new one
						this.lastKey = -1;
					} else {
						if (this.lastKey == code - 49) {
							this.owner.matchFound = false;
							this.keyIndex = (this.keyIndex < this.keyLabels[this.inputCase * 9 + this.lastKey].length() - 1 ? this.keyIndex + 1
									: 0);
							this.currentPage.backspace();
						} else {
							this.lastKey = code - 49;
							this.keyIndex = 0;
						}
						this.currentPage.insertText(this.keyLabels[this.inputCase * 9 + this.lastKey].substring(
								this.keyIndex, this.keyIndex + 1));
					}
					// restart the multi-tap timer thread
					if (this.repeatTask.owner.repeatThread != null) {
						synchronized (this.repeatTask.token) {
							this.repeatTask.owner.repeatThread.interrupt();
						}
						this.repeatTask.owner.repeatThread = null;
					}
					this.repeatTask.owner.repeatThread = new Thread(this.repeatTask);
					this.repeatTask.owner.repeatThread.start();
				} else {
					// In digit mode (inputCase 2) the digit character itself is typed.
					this.currentPage.insertText(new StringBuffer().append((char) code).toString());
				}
			}
		} else if (((code >= 32) && (code < 48)) || ((code > 57) && (code <= 126))) {
			this.currentPage.insertText(new StringBuffer().append((char) code).toString());
		} else if (code == 10) {
			this.currentPage.insertText("\n"); //$NON-NLS-1$
		}
		// Any non-digit code ends the pending multi-tap letter, so the same key pressed again
		// afterwards starts a fresh letter.
		if ((code < 48) || (code > 57)) {
			this.lastKey = -1;
			this.keyIndex = -1;
		}
	}

	/**
	 * Forwards a pad key to the base canvas as a key press; releaseKey sends the matching release.
	 */
	public final void pressKey(int code) {
		this.keyPressed(code);
		this.repaint();
	}

	/**
	 * Routes a press to the menu, the symbol picker or the text. In the text area, the row comes
	 * from y and taps below the last line are ignored. The column advances while the width of the
	 * text before it, plus the gutter minus scroll, stays at or under x. With 6 px characters, a
	 * 20 px gutter and x = 33, widths 20, 26 and 32 pass and 38 fails, so the column is 3.
	 */
	protected final void onPointerPressed(int x, int y) {
		if (this.menu.visible) {
			if ((x >= 0) && (x <= this.width) && (y > this.margin) && (y < (this.height - this.margin))) {
				this.menu.handlePress(x, y);
			}
		} else if (this.symbolsShown) {
			SymbolPicker.selectAt(x, y);
		} else if ((x >= 0) && (x <= this.width) && (y > this.margin) && (y < (this.height - this.margin))) {
			int row = (y - this.margin) / this.lineHeightPx;
			if (this.currentPage.scrollTop + row > this.currentPage.lines.size() - 1) {
				return;
			}
			String currentLine = this.currentPage.lines.elementAt(this.currentPage.scrollTop + row).toString();
			int column = 0;
			while ((column < currentLine.length())
					&& (this.font.substringWidth(currentLine, 0, column) + this.gutterWidth - this.currentPage.scrollLeft <= x)) {
				++column;
			}
			this.currentPage.setCursorPosition(column, this.currentPage.scrollTop + row);
		}
		// Keyboard hits are checked separately. The key under the finger is marked pressed and
		// every other key is cleared, so at most one key shows as pressed.
		if (this.keyboardVisible) {
			if ((x > 0) && (x < (0 + this.keyboardWidth)) && (y > this.keyboardTop)
					&& (y < (this.keyboardTop + this.keyboardHeight))) {
				for (int i = 0; i < this.keyButtons.size(); ++i) {
					ExceptionRange key = (ExceptionRange) this.keyButtons.elementAt(i);
					if ((x > key.x) && (x < (key.x + key.width)) && (y > key.y)
							&& (y < (key.y + key.height))) {
						key.pressed = true;
						// On the pad, every key except the page switches is sent as a key press at
						// once, and its release goes through releaseKey.
						if (this.mode == 4) {
							short keyCode = key.keyCode;
							switch (keyCode) {
							case 1:
							case 2:
							case 3:
								break;
							default:
								if (this.keyListener != null) {
									this.keyListener.pressKey(keyCode);
								}
								break;
							}
						}
					} else {
						key.pressed = false;
					}
				}
			}
		}
	}

	/**
	 * Decides key styling and sizing. On the pad only the arrows, fire and page switches count as
	 * actions; on other pages the small control codes 1-5, 8, 13 and 20 do.
	 */
	private boolean isActionKey(short keyCode) {
		if (this.mode == 4) {
			switch (keyCode) {
			case -5:
			case -4:
			case -3:
			case -2:
			case -1:
			case 1:
			case 2:
			case 3:
				return true;
			default:
				return false;
			}
		}
		switch (keyCode) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 8:
		case 13:
		case 20:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Also clears any pending selection start, so the next key 1 in command mode starts a fresh
	 * selection.
	 */
	public final void backspace() {
		this.noSelectionStarted = true;
		this.currentPage.backspace();
		this.repaint();
	}

	/**
	 * A release on the menu clicks it, and one on the selected symbol inserts it. A tap on the
	 * cursor's own row opens the keyboard when the touch panel is enabled, shrinking the text
	 * area. A keyboard key fires only if it was pressed and the finger is still inside it; every
	 * key's pressed flag is cleared afterwards.
	 */
	protected final void onPointerReleased(int x, int y) {
		if (this.menu.visible) {
			if ((x >= 0) && (x <= this.width) && (y > this.margin) && (y < (this.height - this.margin))) {
				this.menu.handleClick(x, y);
			}
		} else if (this.symbolsShown) {
			if (SymbolPicker.isSelectedAt(x, y)) {
				this.currentPage.insertText(SymbolPicker.getSelectedChar());
				this.symbolsShown = false;
			}
		} else if ((x >= 0) && (x <= this.width) && (y > this.margin) && (y < (this.height - this.margin))) {
			int row = (y - this.margin) / this.lineHeightPx;
			if (this.currentPage.scrollTop + row > this.currentPage.lines.size() - 1) {
				return;
			}
			// The keyboard opens only from a tap on the row already holding the cursor, so the
			// first tap places the cursor and a second tap on that row opens it.
			if ((row == this.currentPage.rowInView) && (!this.keyboardVisible) && (Settings.touchPanel)) {
				this.keyboardVisible = true;
				this.sizeChanged(this.width, this.height - Settings.touchPanelHeight);
			}
		}
		if (this.keyboardVisible) {
			if ((x > 0) && (x < (0 + this.keyboardWidth)) && (y > this.keyboardTop)
					&& (y < (this.keyboardTop + this.keyboardHeight))) {
				for (int i = 0; i < this.keyButtons.size(); ++i) {
					ExceptionRange key = (ExceptionRange) this.keyButtons.elementAt(i);
					if ((x > key.x) && (x < (key.x + key.width)) && (y > key.y)
							&& (y < (key.y + key.height)) && (key.pressed)) {
						// On the pad, -11 closes the keyboard and 1 to 3 switch pages. Other keys
						// send the release matching the press sent in onPointerPressed; -11 itself
						// also sent a press but gets no release.
						if (this.mode == 4) {
							short keyCode = key.keyCode;
							switch (keyCode) {
							case -11:
								this.resetSize();
								break;
							case 1:
								this.setMode((byte) 0);
								break;
							case 2:
								this.setMode((byte) 2);
								break;
							case 3:
								this.setMode((byte) 3);
								break;
							default:
								if (this.keyListener != null) {
									this.keyListener.releaseKey(keyCode);
								}
								break;
							}
						} else if (this.isActionKey(key.keyCode)) {
							short keyCode = key.keyCode;
							switch (keyCode) {
							case 1:
								this.setMode((byte) 0);
								break;
							case 2:
								this.setMode((byte) 2);
								break;
							case 3:
								this.setMode((byte) 3);
								break;
							case 4:
								this.setMode((byte) 4);
								break;
							case 5:
								if (this.keyListener != null) {
									this.keyListener.hideKeyboard();
								}
								break;
							case 8:
								if (this.keyListener != null) {
									this.keyListener.backspace();
								}
								break;
							case 13:
								if (this.keyListener != null) {
									this.keyListener.enter();
								}
								break;
							case 20:
								// shift toggles between lower and upper case letters
								if (this.mode == 0) {
									this.setMode((byte) 1);
								} else if (this.mode == 1) {
									this.setMode((byte) 0);
								}
								break;
							}
						} else if (this.keyListener != null) {
							this.keyListener.typeText(String.valueOf((char) key.keyCode));
						}
					}
					key.pressed = false;
				}
			}
		}
	}

	public final void hideKeyboard() {
		this.resetSize();
	}

	/**
	 * While the menu is hidden, drags in the text area are handled once recordGesturePoint returns
	 * true. A swipe down moves the cursor up only when scrolled below the top, a swipe up moves it
	 * down only when lines remain below, and horizontal swipes move the cursor against the swipe
	 * direction.
	 */
	protected final void onPointerDragged(int x, int y) {
		if (!this.menu.visible && y > this.margin && y < this.height - this.margin && recordGesturePoint(x, y)) {
			if (isSwipeDown()) {
				if (currentPage.scrollTop > 0) {
					onKeyAction(-1);
				}
			} else if (isSwipeUp()) {
				if (currentPage.scrollTop < currentPage.lines.size() - visibleLines) {
					onKeyAction(-2);
				}
			} else if (isSwipeLeft()) {
				onKeyAction(-4);
			} else if (isSwipeRight()) {
				onKeyAction(-3);
			}
		}
	}

	/**
	 * Fills 36 label slots: 0-17 from t9Letters and 18-35 from words, which therefore needs at
	 * least 18 entries.
	 */
	private void loadKeyLabels(String[] words) {
		this.keyLabels = new String[36];
		for (int i = 0; i < 18; ++i) {
			this.keyLabels[i] = t9Letters[i];
			this.keyLabels[i + 18] = words[i];
		}
	}

	public final void releaseKey(int code) {
		this.keyReleased(code);
		this.repaint();
	}

	/**
	 * Moves to the line whose address equals the current line's address plus offset. If no line
	 * has it, the cursor stays put and notFound remains true.
	 */
	public final void jumpBytes(int offset) {
		int address = this.currentPage.lineAddresses[this.currentPage.getCurrentLine()];
		this.notFound = true;
		int targetAddress = offset + address;
		int lineIndex = this.currentPage.getCurrentLine();
		if (StringUtils.indexOf(this.currentPage.lineAddresses, targetAddress) != -1) {
			lineIndex = StringUtils.indexOf(this.currentPage.lineAddresses, targetAddress);
			this.notFound = false;
		}
		if ((lineIndex >= 0) && (lineIndex < this.currentPage.lines.size())) {
			this.currentPage.setCursorPosition(0, lineIndex);
		}
		this.owner.showScreen(0);
	}

	/**
	 * Splits the bottom bar into thirds, with 8 px dead zones around each boundary. On a 240 px
	 * screen, x < 72 gives -6, 88 < x < 152 gives -5 and x > 168 gives -7. Dead zones and taps
	 * above the bar give 0.
	 */
	protected final int keyAtPoint(int x, int y) {
		if ((y > this.height - this.margin) && (y <= this.height)) {
			if (x < this.width / 3 - 8) {
				return -6;
			}
			if ((x > this.width / 3 + 8) && (x < (this.width << 1) / 3 - 8)) {
				return -5;
			}
			if (x > (this.width << 1) / 3 + 8) {
				return -7;
			}
		}
		return 0;
	}

	/**
	 * Hides the keyboard and gives the text area the full screen height again.
	 */
	private void resetSize() {
		this.keyboardVisible = false;
		this.sizeChanged(this.getWidth(), this.getHeight());
		this.repaint();
	}

	/**
	 * Chooses the layout for a mode and rebuilds all key buttons, throwing for any mode outside 0
	 * to 4. Each row is centred: keyX = 3 + (keyboardWidth - 6 - rowWidth) / 2 and keyY =
	 * keyboardTop + 3 + row * (keyRowHeight + 8). The keyboard image is then redrawn.
	 */
	private void setMode(byte mode) {
		this.mode = mode;
		switch (this.mode) {
		case 0:
		case 1:
			this.keyLayout = keyLayouts[0];
			break;
		case 2:
			this.keyLayout = keyLayouts[1];
			break;
		case 3:
			this.keyLayout = keyLayouts[2];
			break;
		case 4:
			this.keyLayout = keyLayouts[3];
			break;
		default:
			throw new IllegalArgumentException();
		}
		// Old buttons are dropped first, because the new layout may have a different number of
		// keys.
		this.keyButtons.removeAllElements();
		System.gc();
		int keyX;
		int keyY;
		if (this.mode == 4) {
			for (int i = 0; i < this.keyLayout.length; ++i) {
				keyX = 3 + (this.keyboardWidth - 6 - this.measureRow(this.keyLayout[i])) / 2;
				keyY = this.keyboardTop + 3 + i * (this.keyRowHeight + 8);
				for (int j = 0; j < this.keyLayout[i].length; ++j) {
					int keyWidth = this.keyWidth(this.keyLayout[i][j]);
					// ExceptionRange serves as a key button here.
					this.keyButtons
					.addElement(new ExceptionRange(this.keyLayout[i][j], keyX, keyY, keyWidth, this.keyRowHeight));
					keyX += keyWidth + 3;
				}
			}
		} else {
			for (int i = 0; i < this.keyLayout.length; ++i) {
				keyX = 3 + (this.keyboardWidth - 6 - this.measureRow(this.keyLayout[i])) / 2;
				keyY = this.keyboardTop + 3 + i * (this.keyRowHeight + 8);
				for (int j = 0; j < this.keyLayout[i].length; ++j) {
					int keyWidth = this.keyWidth(this.keyLayout[i][j]);
					short keyCode = this.keyLayout[i][j];
					// lower case letters in mode 0
					if ((this.mode == 0) && (keyCode >= 65) && (keyCode <= 90)) {
						keyCode += 32;
					}
					this.keyButtons.addElement(new ExceptionRange(keyCode, keyX, keyY, keyWidth, this.keyRowHeight));
					keyX += keyWidth + 3;
				}
			}
		}
		this.keyboardImage = Image.createImage(this.keyboardWidth, this.keyboardHeight);
		Graphics g = this.keyboardImage.getGraphics();
		// Buttons hold screen coordinates, so drawing into the keyboard-sized image is shifted up
		// by keyboardTop.
		g.translate(0, -this.keyboardTop);
		this.drawKeys(g);
	}

	public final void setGeometry(int y, int width, int height) {
		this.keyboardTop = y;
		this.keyboardWidth = width;
		this.keyboardHeight = height;
		// Four rows after a 6 px border and three 8 px row gaps; setMode(0) then lays out the
		// letter page for the new bounds.
		this.keyRowHeight = (this.keyboardHeight - 6 - 3 * 8) / 4;
		this.setMode((byte) 0);
	}

	public final void setKeyListener(Callback listener) {
		this.keyListener = listener;
	}

	/**
	 * Lets other code end a pending multi-tap letter from outside; clearKeyIndex below does the
	 * same for the letter position.
	 */
	static void clearLastKey(IconResources canvas) {
		canvas.lastKey = -1;
	}

	static void clearKeyIndex(IconResources canvas) {
		canvas.keyIndex = -1;
	}
}
