/*
 * Copies a compiled fixture class into the phone's c/poolbrowser/ folder, opens it through the
 * file browser and the menu row for string 120, and then drives the resulting ListingScreen as a
 * user would. Keys go through press, which calls the canvas's key handler by reflection and then
 * paints, and touches go through pointer; MidletHarness.get reads private fields such as
 * messageLines, linesPerPage and the translator's state. All tests share the one MIDlet that
 * MidletHarness.start boots for the JVM, so files saved or settings changed in one test remain for
 * later ones. The translator test runs TranslatorStub as a separate process and routes the
 * MIDlet's HTTP through it as a proxy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The constant-pool browser (main list row 0), its dialogs and the translator, through the running MIDlet. */
public class PoolBrowserTest {
	/**
	 * Set by each open call; it is always the single MIDlet instance of this JVM, so its class
	 * file and settings carry over from one test to the next.
	 */
	static Main app;

	/** Copies the fixture class to c/poolbrowser/NAME, opens it in the file browser and opens its pool browser. */
	static ListingScreen open(String name) throws Exception {
		app = MidletHarness.start();
		File dir = new File(MidletHarness.root(), "poolbrowser");
		dir.mkdirs();
		// The copy runs only when the file is absent, so a reopened file keeps what an earlier
		// save wrote to it; Files.copy without REPLACE_EXISTING would also throw on an existing
		// target.
		if (!new File(dir, name).exists()) {
			try (InputStream in = PoolBrowserTest.class.getResourceAsStream("/ClassFileFixture.class")) {
				Files.copy(in, new File(dir, name).toPath());
			}
		}
		FileBrowser fb = MidletHarness.browse("c/poolbrowser/");
		MidletHarness.choose(name);
		// Choosing the file replaces the browser with a menu; waiting for that change keeps the
		// next choose from searching the browser's rows.
		MidletHarness.waitUntil(() -> MidletHarness.current() != fb);
		MidletHarness.choose(Main.strings.getString(120));
		MidletHarness.waitUntil(() -> MidletHarness.current() instanceof ListingScreen);
		return (ListingScreen) MidletHarness.current();
	}

	/** Sends keys to the current canvas, painting it after each as the phone does. */
	static void press(int... keys) throws Exception {
		for (int k : keys) {
			// The screen is captured before the key because a key can switch screens, and the
			// paint must go to the screen that took the key.
			Displayable d = MidletHarness.current();
			MidletHarness.key(k);
			paint(d);
		}
	}

	static void paint(Displayable d) throws Exception {
		// getDeclaredMethod looks only at the runtime class, so each painted screen must declare
		// drawContent itself; it draws into an off-screen image of the screen's size.
		Method m = d.getClass().getDeclaredMethod("drawContent", Graphics.class);
		m.setAccessible(true);
		m.invoke(d, Image.createImage(d.getWidth(), d.getHeight()).getGraphics());
	}

	static void pointer(String name, int x, int y) throws Exception {
		Method m = BaseCanvas.class.getDeclaredMethod(name, int.class, int.class);
		m.setAccessible(true);
		m.invoke(MidletHarness.current(), x, y);
	}

	static String message(BaseCanvas c) throws Exception {
		// A wrapped message is joined with spaces, so tests compare it as the one string that
		// produced it.
		return String.join(" ", (String[]) MidletHarness.get(c, "messageLines"));
	}

	static int line(ListingScreen s) {
		return s.listState.getCurrentLine();
	}

	static int row(ListingScreen s, String text) {
		// Vector.indexOf matches by equals, so the text must be the whole row; it returns -1 when
		// no row matches.
		return s.listState.lines.indexOf(text);
	}

	@Test
	public void browserListsThePoolMovesAndSwitchesViews() throws Exception {
		ListingScreen s = open("browse.class");
		paint(s);
		Vector rows = s.listState.lines;
		// Row 0 shows the unused pool slot 0, so row index and pool slot coincide.
		assertEquals("null", rows.elementAt(0));
		for (int i = 1; i < rows.size(); i++) {
			assertTrue(rows.elementAt(i).toString(), rows.elementAt(i).toString().matches("(?s)\\w+_Info: .*"));
		}
		int lpp = (Integer) MidletHarness.get(s, "linesPerPage");
		int last = rows.size() - 1;
		press(-2, -4, -4);
		assertEquals(1, line(s));
		assertEquals(2, s.listState.column);
		// After keys 49 and -3 the cursor sits at the end of the last row, scrolled so that row is
		// the page's bottom: with 30 rows and 10 per page, scrollTop is 29 - 10 + 1 = 20.
		press(49, -3);
		assertEquals(last, line(s));
		assertEquals(rows.elementAt(last).toString().length(), s.listState.column);
		assertEquals(last - lpp + 1, s.listState.scrollTop);
		press(-4);
		assertEquals(0, line(s));
		press(54);
		assertEquals(lpp - 1, line(s));
		press(52, 51);
		assertEquals(last, line(s));
		press(49);
		// A tap on the third visible row, a swipe up moves down, a swipe left moves right.
		int top = s.getRowHeight(), lh = s.getRowHeight() - 4;
		pointer("pointerPressed", 30, top + 2 * lh + 1);
		assertEquals(2, line(s));
		pointer("pointerDragged", 50, 120);
		pointer("pointerDragged", 50, 100);
		pointer("pointerDragged", 50, 80);
		assertEquals(3, line(s));
		int col = s.listState.column;
		// A drag leftward of 20 pixels per step advances the column by exactly one, measured
		// against the column the earlier drags left.
		pointer("pointerDragged", 90, 60);
		pointer("pointerDragged", 70, 60);
		pointer("pointerDragged", 50, 60);
		assertEquals(col + 1, s.listState.column);
		// View menu: only Utf8 entries, then '#' the other entries, '#' all entries again, '*' the other entries.
		press(-6, 50, 50);
		assertEquals(Main.strings.getString(111), message(s));
		for (Object r : s.listState.lines) {
			assertTrue(r.toString().startsWith("Utf8_Info: "));
		}
		press(35);
		assertEquals(Main.strings.getString(112), message(s));
		for (Object r : s.listState.lines) {
			assertTrue(!r.toString().startsWith("Utf8_Info: ") && !r.equals("null"));
		}
		press(35);
		assertEquals(Main.strings.getString(113), message(s));
		// After the third '#' the listing holds the same rows as before any view change.
		assertEquals(rows, s.listState.lines);
		press(42);
		assertEquals(Main.strings.getString(112), message(s));
		// Key -7 leaves the listing for the menu whose first row is string 120, the row open
		// chose.
		press(-7);
		MidletHarness.waitUntil(() -> MidletHarness.current() instanceof ChoiceList);
		assertEquals(Main.strings.getString(120), ((ChoiceList) MidletHarness.current()).getString(0));
	}

	/** Fires a form's OK after typing into its text fields (label, value pairs) and picking a direction (or -1). */
	static void form(int direction, String... fields) throws Exception {
		MidletHarness.waitUntil(() -> MidletHarness.current() instanceof Form);
		for (int i = 0; i < fields.length; i += 2) {
			MidletHarness.type(fields[i], fields[i + 1]);
		}
		if (direction >= 0) {
			// The direction group (labelled string 37) has three choices and exactly one is set; a
			// direction of -1 leaves the group as it was.
			boolean[] flags = new boolean[3];
			flags[direction] = true;
			MidletHarness.check(Main.strings.getString(37), flags);
		}
		MidletHarness.command(92);
		MidletHarness.waitUntil(() -> MidletHarness.current() instanceof ListingScreen);
	}

	/** Edits the current row through the fire key's edit box. */
	static void edit(String value) throws Exception {
		press(-5);
		MidletHarness.waitUntil(() -> MidletHarness.current() instanceof TextBox);
		((TextBox) MidletHarness.current()).setString(value);
		MidletHarness.command(92);
		MidletHarness.waitUntil(() -> MidletHarness.current() instanceof ListingScreen);
	}

	static void go(ListingScreen s, String text) throws Exception {
		s.listState.setCursorPosition(0, row(s, text));
	}

	@Test
	public void searchGoToReplaceEditAndSave() throws Exception {
		ListingScreen s = open("edit.class");
		String text = Main.strings.getString(36);
		// The rows that hold the term depend on the fixture's debug attributes, so they are counted here.
		List<Integer> hits = new ArrayList<>();
		int occurrences = 0;
		for (int i = 0; i < s.listState.lines.size(); i++) {
			String r = s.listState.lines.elementAt(i).toString();
			// Hits are matched case-insensitively, while occurrences counts exact "Enumeration"
			// matches: split with limit -1 keeps trailing empty parts, so "xEnumeration" gives 2
			// parts and counts 1.
			if (r.toLowerCase().contains("util/enumeration")) hits.add(i);
			occurrences += r.split("Enumeration", -1).length - 1;
		}
		int first = hits.get(0), last = hits.get(hits.size() - 1);
		press(56);
		form(0, text, "util/ENUMERATION");
		assertEquals(first, line(s));
		for (int h : hits.subList(1, hits.size())) {
			press(48);
			assertEquals(h, line(s));
		}
		// Past the last hit, searching on reports string 116 plus the term and leaves the cursor
		// on the last hit.
		press(48);
		assertEquals(Main.strings.getString(116) + "util/ENUMERATION", message(s));
		assertEquals(last, line(s));
		press(56);
		// Direction 1 starts from the current row and steps to earlier hits, so key 48 then
		// reaches the second-to-last hit.
		form(1, text, "Enumeration");
		assertEquals(last, line(s));
		press(48);
		assertEquals((int) hits.get(hits.size() - 2), line(s));
		press(51, 56);
		form(2, text, "enumeration");
		assertEquals(first, line(s));
		press(53);
		// The go-to field's label ends with the last row index in parentheses; with 40 rows it
		// reads string 94 followed by "(39)".
		form(-1, Main.strings.getString(94) + "(" + (s.listState.lines.size() - 1) + ")", "5");
		assertEquals(5, line(s));
		press(55);
		form(2, text, "Enumeration", Main.strings.getString(41), "Walk");
		// The replace reports how many matches it changed, which must equal the exact-case count
		// gathered above.
		assertEquals(Main.strings.getString(114) + occurrences + Main.strings.getString(115), message(s));
		assertTrue(row(s, "Utf8_Info: java/util/Walk") > 0);
		// Utf8 edits in the Utf8 view, number edits in the other view; a bad number is ignored.
		press(35);
		go(s, "Utf8_Info: LIMIT");
		edit("CAP");
		press(35);
		go(s, "Integer_Info: 40000");
		// "-" is not a number, so the edit is dropped and the row keeps 40000.
		edit("-");
		assertEquals("Integer_Info: 40000", s.listState.lines.elementAt(line(s)));
		edit("41000");
		go(s, "Long_Info: 123456789012");
		edit("-7");
		go(s, "Float_Info: 1.5");
		edit("2.25");
		go(s, "Double_Info: 2.5E300");
		edit("0.5");
		press(35);
		Vector rows = s.listState.lines;
		// The menu's first entry saves; message 178 confirms it.
		press(-6, 49);
		assertEquals(Main.strings.getString(178), message(s));
		// Opening another file first makes the second open of edit.class load it from disk, so the
		// comparison checks what the save wrote.
		open("other.class");
		s = open("edit.class");
		assertEquals(rows, s.listState.lines);
		assertEquals("Utf8_Info: CAP", rows.elementAt(row(s, "Integer_Info: 41000") - 3));
	}

	@Test
	public void settingsKeepTheAppIdAndTheMenuOpensTheEditor() throws Exception {
		ListingScreen s = open("settings.class");
		press(-6, 53);
		// The app id typed here must appear again when the settings form is reopened; command 91
		// leaves the form without another change.
		form(-1, Main.strings.getString(107), "my-app");
		press(-6, 53);
		MidletHarness.waitUntil(() -> MidletHarness.current() instanceof Form);
		assertEquals("my-app", ((TextField) MidletHarness.item(Main.strings.getString(107))).getString());
		MidletHarness.command(91);
		MidletHarness.waitFor(s);
		press(-6, 54);
		MidletHarness.waitFor(app.controller.editor);
	}

	/** Waits for the translator's request to end and returns the screen's message. */
	static String translate(TranslateScreen t) throws Exception {
		press(-6);
		// BooleanSupplier cannot throw checked exceptions, so a reflection failure is rethrown
		// unchecked and ends the wait.
		MidletHarness.waitUntil(() -> {
			try {
				return !(Boolean) MidletHarness.get(t, "translating");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return message(t);
	}

	@Test
	public void translatorSendsTheTextAndAppliesTheResult() throws Exception {
		File portFile = File.createTempFile("stub", ".port");
		// Deleting the temp file keeps its length at zero until the stub writes its port, which
		// the wait below relies on.
		portFile.delete();
		Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/translator/TranslatorStub.java", "0", portFile.getPath()).start();
		try {
			MidletHarness.waitUntil(() -> portFile.length() > 0);
			// The emulator runs inside this JVM, so these proxy properties reach the MIDlet's HTTP
			// requests; the finally block clears them so later tests connect directly.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", new String(Files.readAllBytes(portFile.toPath())).trim());
			ListingScreen s = open("translate.class");
			go(s, "Utf8_Info: hasMoreElements");
			int slot = line(s);
			press(50);
			MidletHarness.waitUntil(() -> MidletHarness.current() instanceof TranslateScreen);
			TranslateScreen t = (TranslateScreen) MidletHarness.current();
			assertEquals("hasMoreElements", MidletHarness.get(t, "inputText"));
			String[] names = (String[]) MidletHarness.get(t, "languageNames");
			// Source: right key from the list's choice; target: left key, then the list.
			press(-2, -5);
			MidletHarness.waitUntil(() -> MidletHarness.current() instanceof ChoiceList);
			MidletHarness.choose(names[21]);
			MidletHarness.waitFor(t);
			press(-4);
			// names[21] chosen from the list, then one key step, gives index 22 in the field that
			// MidletHarness.get reads back.
			assertEquals(22, MidletHarness.get(t, "sourceIndex"));
			press(-2, -3, -5);
			MidletHarness.waitUntil(() -> MidletHarness.current() instanceof ChoiceList);
			MidletHarness.choose(names[22]);
			MidletHarness.waitFor(t);
			assertEquals(22, MidletHarness.get(t, "targetIndex"));
			press(-1, -1, -5);
			MidletHarness.waitUntil(() -> MidletHarness.current() instanceof TextBox);
			((TextBox) MidletHarness.current()).setString("more <elements>");
			MidletHarness.command(27);
			MidletHarness.waitFor(t);
			assertEquals(Main.strings.getString(104), translate(t));
			// The stub echoes the sent text prefixed with the target code, here the one matching
			// index 22.
			assertEquals("[de] more <elements>", MidletHarness.get(t, "resultText"));
			press(-1, -6);
			MidletHarness.waitFor(s);
			assertEquals("Utf8_Info: [de] more <elements>", s.listState.lines.elementAt(slot));
			// The listing row and the class file's pool entry at the same slot must agree, showing
			// the result reached the model.
			assertEquals(s.listState.lines.elementAt(slot), app.classFile.getConstantPoolEntries().elementAt(slot));
			stub.destroy();
			// With the stub stopped and reaped, the next request fails, giving message 105 and an
			// empty result.
			stub.waitFor();
			press(50);
			MidletHarness.waitUntil(() -> MidletHarness.current() instanceof TranslateScreen);
			TranslateScreen t2 = (TranslateScreen) MidletHarness.current();
			assertEquals(Main.strings.getString(105), translate(t2));
			assertEquals("", MidletHarness.get(t2, "resultText"));
		} finally {
			stub.destroy();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void editsReachTheirSlotsAfterViewChangesAndFromTheTranslator() throws Exception {
		ListingScreen s = open("slots.class");
		press(-5);
		// Row 0 is the empty slot, so the fire key there opens no edit box.
		assertSame(s, MidletHarness.current());
		// Through the Utf8 and other views back to all entries: rows are pool slots again.
		press(35, 35, 35);
		go(s, "Utf8_Info: count");
		int slot = line(s);
		edit("tally");
		assertEquals("Utf8_Info: tally", app.classFile.getConstantPoolEntries().elementAt(slot));
		// The second row of a Double edits the one entry both slots hold.
		slot = row(s, "Double_Info: 2.5E300") + 1;
		s.listState.setCursorPosition(0, slot);
		edit("4.0");
		assertEquals("Double_Info: 4.0", app.classFile.getConstantPoolEntries().elementAt(slot - 1));
		// After that Utf8 edit, a translator result applied to an Integer row is taken as a number.
		go(s, "Integer_Info: 100000");
		slot = line(s);
		press(50);
		MidletHarness.waitUntil(() -> MidletHarness.current() instanceof TranslateScreen);
		press(-1, -5);
		MidletHarness.waitUntil(() -> MidletHarness.current() instanceof TextBox);
		((TextBox) MidletHarness.current()).setString("77");
		MidletHarness.command(27);
		MidletHarness.waitUntil(() -> MidletHarness.current() instanceof TranslateScreen);
		press(-6);
		MidletHarness.waitFor(s);
		// "77" on an Integer row is parsed as a number, so both the row and the pool entry read
		// Integer_Info: 77.
		assertEquals("Integer_Info: 77", s.listState.lines.elementAt(slot));
		assertEquals("Integer_Info: 77", app.classFile.getConstantPoolEntries().elementAt(slot));
	}

	@Test
	public void emptySearchAndBadRowsLeaveTheCursor() throws Exception {
		ListingScreen s = open("errors.class");
		press(53);
		form(-1, Main.strings.getString(94) + "(" + (s.listState.lines.size() - 1) + ")", "9");
		press(53);
		// lines.size() is one past the last row index, so this go-to is rejected and the cursor
		// stays on row 9.
		form(-1, Main.strings.getString(94) + "(" + (s.listState.lines.size() - 1) + ")", "" + s.listState.lines.size());
		assertEquals(9, line(s));
		press(56);
		form(0, Main.strings.getString(36), "");
		// An empty search term yields string 116 with nothing appended.
		assertEquals(Main.strings.getString(116), message(s));
		press(55);
		form(0, Main.strings.getString(36), "NoSuchText", Main.strings.getString(41), "x");
		assertEquals(Main.strings.getString(116) + "NoSuchText", message(s));
		assertEquals(9, line(s));
	}
}
