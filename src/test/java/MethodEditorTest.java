/*
 * Drives the method editor end to end through the emulator harness. open copies the compiled
 * fixture into a fresh folder under the harness root, browses to it and opens chosen methods from
 * the class view. Each test then sends keys, taps, menu digits and form values, and checks the
 * editor's lines, cursor, messages and clipboard. Saving runs on an assembling thread, so save
 * waits for it and for the screens it queued before the class is read back from disk and
 * disassembled. The static app, ed and dir fields are set by open and read by every helper, so
 * each test calls open first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * The bytecode editor opened on MethodEditorFixture's methods through the file browser and the
 * class view, driven by its keys, menu and screens.
 */
public class MethodEditorTest {
	/**
	 * Name plus descriptor, as the methods list shows the fixture's two methods and as method()
	 * chooses them.
	 */
	static final String PICK = "pick(I)I", SAFE = "safe(Ljava/lang/String;)I";
	/**
	 * Reassigned on each open, so the helpers always act on the harness and folder of the latest
	 * open.
	 */
	static Main app;
	static IconResources ed;
	static File dir;

	/** Closes every document, copies the fixture into a fresh folder and opens the given methods from the class view. */
	static AssemblyEditor open(String folder, String... methods) throws Exception {
		app = MidletHarness.start();
		ed = app.controller.editor;
		// Item 24 closes every document, so the page count and index checks in the tests start
		// from an empty editor.
		app.controller.onItemSelected(24);
		dir = new File(MidletHarness.root(), folder);
		dir.mkdirs();
		// The fixture's own compiled class is read from the classpath and copied, so saves rewrite
		// the copy in dir.
		try (InputStream in = MethodEditorFixture.class.getResourceAsStream("MethodEditorFixture.class")) {
			Files.copy(in, new File(dir, "MethodEditorFixture.class").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		MidletHarness.browse("c/" + folder + "/");
		MidletHarness.choose("MethodEditorFixture.class");
		// Choosing a class opens the class view; waiting for its main list keeps the next choice
		// from landing on the browser.
		MidletHarness.waitFor((ChoiceList) MidletHarness.get(app, "mainList"));
		MidletHarness.choose(Main.strings.getString(122));
		for (String m : methods) {
			method(m);
		}
		return ed.currentPage;
	}

	/** Chooses a method in the class view's methods list. */
	static AssemblyEditor method(String name) throws Exception {
		// Shows the methods list directly, so this works from the editor or any other screen;
		// choosing a method that is already open returns its existing page.
		MidletHarness.show(app.methodList);
		MidletHarness.choose(name);
		MidletHarness.waitFor(ed);
		return ed.currentPage;
	}

	/** Draws the editor as a repaint would, so the menu follows its depth and drawing faults surface. */
	static void paint() throws Exception {
		// Paints on an off-screen image of the canvas's size, so the real drawing code runs with
		// the editor's width and height but nothing is shown.
		Method m = IconResources.class.getDeclaredMethod("drawContent", Graphics.class);
		m.setAccessible(true);
		m.invoke(ed, Image.createImage(ed.getWidth(), ed.getHeight()).getGraphics());
	}

	static void keys(int... codes) throws Exception {
		for (int c : codes) {
			MidletHarness.key(c);
		}
	}

	/** Opens the menu with the left soft key and picks items by their digit keys. */
	static void menu(int... digits) throws Exception {
		// Keys go to the current screen, so the editor is awaited first. Each digit is preceded by
		// a paint so the submenu opened by the previous digit is laid out before it is picked;
		// menu(4, 2) opens the menu, then item 4, then item 2 of that submenu.
		MidletHarness.waitFor(ed);
		keys(-6);
		for (int d : digits) {
			paint();
			keys('0' + d);
		}
	}

	/** Waits for a screen of the given kind. */
	static <T> T shown(Class<T> kind) throws Exception {
		MidletHarness.waitUntil(() -> kind.isInstance(MidletHarness.current()));
		return kind.cast(MidletHarness.current());
	}

	static void ok() throws Exception {
		// Command 27 confirms the shown form or box; the editor is awaited so the next key reaches
		// it and not the closing screen.
		MidletHarness.command(27);
		MidletHarness.waitFor(ed);
	}

	/** Fills a field of the form now shown (by item index) and confirms it. */
	static void form(int item, String value) throws Exception {
		// Items are typed into by their label, so the index only selects whose label is used.
		MidletHarness.type(shown(Form.class).get(item).getLabel(), value);
		ok();
	}

	/** Replaces the cursor line through the edit-line box (key -10). */
	static void editLine(String text) throws Exception {
		keys(-10);
		shown(TextBox.class).setString(text);
		ok();
	}

	static String msg() throws Exception {
		// The message lines are joined with newlines so a message of several lines compares as one
		// string.
		return String.join("\n", (String[]) MidletHarness.get(ed, "messageLines"));
	}

	static String s(int id) {
		return Main.strings.getString(id);
	}

	static String line(AssemblyEditor p) {
		return p.lines.elementAt(p.getCurrentLine()).toString();
	}

	static void at(AssemblyEditor p, int line, int column) {
		// Line and column are compared as one "line:column" string so a failure shows both.
		assertEquals(line + ":" + column, p.getCurrentLine() + ":" + p.column);
	}

	/**
	 * A tap is a press followed by a release at the same point, sent through Canvas's protected
	 * pointer handlers.
	 */
	static void tap(int x, int y) throws Exception {
		for (String n : new String[] { "pointerPressed", "pointerReleased" }) {
			Method m = Canvas.class.getDeclaredMethod(n, int.class, int.class);
			m.setAccessible(true);
			m.invoke(ed, x, y);
		}
	}

	static void tapKey(int index) throws Exception {
		// Each touch key is an ExceptionRange carrying its x and y; tapping 2 pixels inside its
		// top-left corner hits the key and not its border.
		ExceptionRange k = (ExceptionRange) ((Vector) MidletHarness.get(ed, "keyButtons")).elementAt(index);
		tap(k.x + 2, k.y + 2);
	}

	static int field(String name) {
		try {
			// Reflection failures become assertion errors, so waitUntil lambdas can call this
			// without declaring exceptions.
			return (Integer) MidletHarness.get(ed, name);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Saves through the menu and waits for the assembling thread to end and the screens it queued to show. */
	static void save(int... digits) throws Exception {
		menu(digits);
		// Assembling runs on a ResourceActionThread, so waiting until none is alive means the save
		// has ended.
		MidletHarness.waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ResourceActionThread));
		// Tasks passed to callSerially run in order, so this one counts down only after the
		// screens the thread queued, and the message and cursor they set can then be checked.
		CountDownLatch shown = new CountDownLatch(1);
		app.display.callSerially(shown::countDown);
		shown.await();
	}

	static ClassFile saved() throws Exception {
		ClassFile cf = new ClassFile();
		try (DataInputStream in = new DataInputStream(new FileInputStream(new File(dir, "MethodEditorFixture.class")))) {
			cf.read(in);
		}
		return cf;
	}

	static String code(ClassFile cf, int method) {
		// method is the index into the class's methods; 1 is pick and 2 is safe, as the checks on
		// their code show.
		return new BytecodePrinter(cf).disassemble(cf.getCode(method));
	}

	/**
	 * Branch targets become numbered labels: the tableswitch names Label1 to Label3 for its cases
	 * and Label4 for its default, and the ternary in the second switch's default becomes ifle and
	 * goto with Label8 and Label9. Choosing pick again returns the same page object at index 0, so
	 * an open method is reused and not opened twice.
	 */
	@Test
	public void openShowsLabelledBytecodeUnderTheMethodPathAndReusesTheDocument() throws Exception {
		AssemblyEditor p = open("me1", PICK);
		assertEquals("MethodEditorFixture/pick(I)I", ed.getPageText(ed.currentIndex));
		assertEquals("  tableswitch Label4 1:Label1,2:Label2,3:Label3", p.lines.elementAt(1));
		assertEquals("Label1:", p.lines.elementAt(2));
		assertEquals("  lookupswitch Label7 100:Label5,5000:Label6", p.lines.elementAt(13));
		assertEquals("[  ifle Label8,   iconst_1,   goto Label9, Label8:,   iconst_m1, Label9:,   ireturn]",
				p.lines.subList(22, 29).toString());
		paint();
		assertEquals(SAFE, method(SAFE).methodName + ed.currentPage.descriptor);
		assertSame(p, method(PICK));
		assertEquals(2, ed.pages.size());
		assertEquals(0, ed.currentIndex);
	}

	@Test
	public void keysMoveTypeSelectCopyCutPasteAndBreakLines() throws Exception {
		AssemblyEditor p = open("me2", PICK);
		keys(-3);
		at(p, 28, 9);
		keys(-4);
		at(p, 0, 0);
		keys('6');
		at(p, IconResources.visibleLines - 1, 0);
		keys('4', -2, -2);
		at(p, 2, 0);
		keys('#');
		assertEquals(s(208), msg());
		// Three quick presses of key 2 cycle to its third letter, c; lastKey stays set until the
		// multi-tap timer resets it to -1, and only then does the next press start a new
		// character.
		keys('2', '2', '2');
		assertEquals("cLabel1:", line(p));
		assertEquals(1, field("lastKey"));
		MidletHarness.waitUntil(() -> field("lastKey") == -1);
		keys('2', '#', '2', '#', '2', '#');
		assertEquals(s(211), msg());
		keys('*', '0', '*', -4, -4, -5, '*', '#', -2, -5);
		assertEquals("caA2[\u00f7Label1:", line(p));
		// Key 1 with the arrows marks a selection that digit keys copy, cut or paste; the checks
		// pin the clipboard and the resulting lines rather than each step.
		keys('1', -3, -3, '1', '3');
		assertEquals("[\u00f7", app.clipboard);
		keys('1', -4, -4, '2', -5);
		assertEquals("[\u00f7", app.clipboard);
		assertEquals("caA2[\u00f7|Label1:|  bipush 10", String.join("|", p.lines.subList(2, 5)));
		keys(-3, -5);
		assertEquals("  ", line(p));
		keys(-8, -8, -8);
		at(p, 2, 6);
		keys(-4, -5);
		at(p, 4, 0);
		assertEquals("caA2[\u00f7||Label1:", String.join("|", p.lines.subList(2, 5)));
	}

	@Test
	public void tapPlacesTheCursorAndTheTouchKeyboardTypesAndSwitchesPages() throws Exception {
		AssemblyEditor p = open("me3", PICK);
		paint();
		int top = field("margin"), row = field("lineHeightPx"), left = field("gutterWidth");
		tap(left + 1, top + 3 * row + 1);
		at(p, 3, 1);
		menu(7, 5);
		shown(Form.class);
		MidletHarness.check("", new boolean[] { false, false, false, true });
		// The fourth option turns the touch panel on and item 3 gives it 100 pixels, so the next
		// tap on the text also shows the keyboard.
		form(3, "100");
		tap(left + 1, top + 3 * row + 1);
		assertEquals(true, MidletHarness.get(ed, "keyboardVisible"));
		tapKey(0);
		// Key 0 types q; key 28 switches the keyboard page, where key 0 types 1, so " q1" goes in
		// at column 1 of "  bipush 10".
		tapKey(28);
		tapKey(0);
		assertEquals(" q1 bipush 10", line(p));
		tapKey(32);
		assertEquals(false, MidletHarness.get(ed, "keyboardVisible"));
		// Settings are static and outlive this test, so the touch panel is switched off again.
		Settings.touchPanel = false;
	}

	@Test
	public void menuMovesGotoJumpSearchReplaceAndKeyZeroFollowsBranches() throws Exception {
		AssemblyEditor p = open("me4", PICK);
		menu(4, 2);
		at(p, 28, 9);
		menu(4, 1);
		keys(-2);
		menu(4, 4);
		at(p, 1, 47);
		menu(4, 3);
		at(p, 1, 0);
		menu(4, 5);
		form(0, "7");
		at(p, 7, 0);
		menu(4, 5);
		form(1, "30");
		at(p, 4, 0);
		menu(4, 6);
		// The value is a byte distance from the cursor's instruction: from the ireturn at 30, -29
		// reaches the tableswitch at 1. From there, 4 lands at 5, inside the switch, so the cursor
		// stays and message 159 is shown.
		form(0, "-29");
		assertEquals("  tableswitch Label4 1:Label1,2:Label2,3:Label3", line(p));
		menu(4, 6);
		form(0, "4");
		at(p, 1, 0);
		assertEquals(s(159), msg());
		keys('8');
		shown(Form.class);
		MidletHarness.type(s(36), "IRETURN");
		ok();
		at(p, 4, 0);
		keys('0', '0', -2);
		at(p, 11, 0);
		menu(3, 5);
		shown(Form.class);
		MidletHarness.check(s(37), new boolean[] { false, true, false });
		ok();
		keys('0');
		at(p, 7, 0);
		menu(3, 5);
		shown(Form.class);
		MidletHarness.check(s(37), new boolean[] { false, false, true });
		ok();
		at(p, 4, 0);
		menu(3, 5);
		form(0, "nothing");
		assertEquals(s(116) + "nothing", msg());
		keys('7');
		shown(Form.class);
		MidletHarness.type(s(36), "iconst");
		MidletHarness.type(s(41), "ICONST");
		MidletHarness.check(s(37), new boolean[] { false, false, true });
		ok();
		// The fixture's second switch and ternary hold four iconst instructions (iconst_1,
		// iconst_2, iconst_1, iconst_m1), so four replacements are counted and the cursor ends on
		// the last.
		assertEquals(s(114) + 4 + s(115), msg());
		assertEquals("  ICONST_m1", line(p));
		keys('5');
		form(0, "22");
		// Key 0 on a branch line moves to its target label; an unknown label gives message 159,
		// and on a switch it lists the default and cases instead.
		keys('0');
		assertEquals("Label8:", line(p));
		editLine("  goto Label99");
		keys('0');
		assertEquals(s(159), msg());
		keys('5');
		form(0, "1");
		keys('0');
		assertEquals("tableswitch|Label4|1:Label1|2:Label2|3:Label3", shown(ChoiceList.class).getTitle() + "|"
				+ String.join("|", MidletHarness.rows(shown(ChoiceList.class))));
	}

	@Test
	public void editLineViewLineAndTheSwitchListRewriteTheLine() throws Exception {
		AssemblyEditor p = open("me5", PICK);
		keys(-2, -2, -2, -4, -4, '1', -4, -4, -4, -4, -4, -4, '1');
		assertEquals("bipush", app.clipboard);
		menu(3, 7);
		TextBox box = shown(TextBox.class);
		box.setString("  ");
		// Command 14 adds the clipboard's bipush after the two spaces in the box.
		MidletHarness.command(s(14));
		assertEquals("  bipush", box.getString());
		box.insert(" 12", 8);
		ok();
		assertEquals("  bipush 12", line(p));
		// On an ordinary line this item shows a viewer titled with the line index; on a switch
		// line it shows the list of targets, whose row 0 is the default.
		menu(6, 2);
		assertEquals(s(160) + "[3]", MidletHarness.get(shown(TextViewer.class), "title"));
		keys(-7);
		MidletHarness.waitFor(ed);
		keys(-1, -1);
		menu(6, 2);
		ChoiceList l = shown(ChoiceList.class);
		l.setSelectedIndex(2, true);
		MidletHarness.command(s(1));
		shown(TextBox.class).setString("2:Label3");
		MidletHarness.command(27);
		MidletHarness.waitFor(l);
		assertEquals("  tableswitch Label4 1:Label1,2:Label3,3:Label3", line(p));
		// Command 246 adds a case after the highest key, here 4, aimed at the default label;
		// command 130 removes the selected case.
		MidletHarness.command(s(246));
		assertEquals("  tableswitch Label4 1:Label1,2:Label3,3:Label3,4:Label4", line(p));
		l.setSelectedIndex(1, true);
		MidletHarness.command(s(130));
		assertEquals("  tableswitch Label4 2:Label3,3:Label3,4:Label4", line(p));
		MidletHarness.choose("4:Label4");
		MidletHarness.waitFor(ed);
		assertEquals("Label4:", line(p));
	}

	@Test
	public void saveWritesCodeLimitsAndHandlersAndShowsTheMethodAgain() throws Exception {
		AssemblyEditor p = open("me6", PICK);
		keys('5');
		form(0, "3");
		editLine("  sipush 1234");
		menu(5, 2);
		form(0, "4");
		save(1, 1);
		ClassFile cf = saved();
		// Targets are printed relative to the tableswitch at offset 1. sipush 1234 takes three
		// bytes, 28 to 30, and ireturn is at 31, so Label2 is at 32 and prints as 31; Label3 at 35
		// and Label4 at 38 print as 34 and 37.
		assertTrue(code(cf, 1).contains("  tableswitch 37 1:27,2:31,3:34\n  sipush 1234\n  ireturn\n  bipush 20"));
		assertEquals(4, cf.getMaxStack(1));
		assertEquals(s(178), msg());
		assertEquals("[Label1:,   sipush 1234,   ireturn, Label2:]", p.lines.subList(2, 6).toString());
		p = method(SAFE);
		Util h = p.exceptions[0];
		// In safe, aload_0 is at 0, invokestatic at 1 to 3 and ireturn at 4, so the range ends at
		// 4 (exclusive) and the handler starts at 5.
		assertEquals("0 4 5", h.startPc + " " + h.endPc + " " + h.handlerPc);
		menu(4, 4);
		keys(-5);
		editLine("  nop");
		save(1, 1);
		assertTrue(code(saved(), 2).startsWith("  aload_0\n  nop\n  invokestatic "));
		Util[] t = saved().getExceptionTable(2);
		assertEquals(1, t.length);
		// The nop added in range shifts the end and the handler by one byte, and the catch type is
		// kept.
		assertEquals("0 5 6 " + h.catchType, t[0].startPc + " " + t[0].endPc + " " + t[0].handlerPc + " " + t[0].catchType);
		assertEquals("  nop", p.lines.elementAt(1));
		// Lines added after the save move the document's handler, not the class's before the next save.
		keys(-5);
		editLine("  nop");
		// Addresses are recomputed on request, so the document's handler moves to 0 6 7 while the
		// class in memory keeps 0 5 6.
		p.computeLineAddresses();
		assertEquals("0 6 7", p.exceptions[0].startPc + " " + p.exceptions[0].endPc + " " + p.exceptions[0].handlerPc);
		t = MidletHarness.app.classFile.getExceptionTable(2);
		assertEquals("0 5 6", t[0].startPc + " " + t[0].endPc + " " + t[0].handlerPc);
	}

	@Test
	public void anAssemblyErrorShowsTheOffsetPutsTheCursorOnTheLineAndKeepsTheLabels() throws Exception {
		AssemblyEditor p = open("me7", PICK);
		keys('5');
		form(0, "9");
		editLine("  bipus 31");
		keys('5');
		form(0, "0");
		String text = p.getText();
		save(1, 1);
		assertTrue(msg(), msg().endsWith(s(155) + 34));
		at(p, 9, 0);
		assertEquals(text, p.getText());
		// A failed assembly leaves the file on disk as it was, still holding bipush 30.
		assertTrue(code(saved(), 1).contains("bipush 30"));
		editLine("  bipush 31");
		save(1, 1);
		assertEquals("[Label3:,   bipush 31,   ireturn]", p.lines.subList(8, 11).toString());
	}

	@Test
	public void saveAllWritesTheTextPageAndAssemblesEveryMethod() throws Exception {
		open("me8");
		Files.write(new File(dir, "notes.i").toPath(), "one\ntwo".getBytes());
		MidletHarness.browse("c/me8/");
		MidletHarness.choose("notes.i");
		MidletHarness.waitFor(ed);
		editLine("first");
		menu(1, 1);
		// Item 1, 1 writes only the current text page, before the second edit exists.
		assertEquals("first\ntwo", new String(Files.readAllBytes(new File(dir, "notes.i").toPath())));
		keys(-2);
		editLine("second");
		MidletHarness.browse("c/me8/");
		MidletHarness.choose("MethodEditorFixture.class");
		MidletHarness.waitFor((ChoiceList) MidletHarness.get(app, "mainList"));
		method(PICK);
		keys(-2, -2, -2);
		editLine("  bipush 11");
		method(SAFE);
		editLine("  aconst_null");
		// Item 2, 1 writes the text page and assembles both open methods into the class in one
		// pass.
		save(2, 1);
		assertEquals("first\nsecond", new String(Files.readAllBytes(new File(dir, "notes.i").toPath())));
		ClassFile cf = saved();
		assertTrue(code(cf, 1).contains("bipush 11"));
		assertTrue(code(cf, 2).startsWith("  aconst_null"));
	}
}
