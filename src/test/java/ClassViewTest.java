/*
 * These tests open a compiled nested class in the class view and drive its commands through the
 * harness: the info form, dump and help, the interface, field and method lists, find, and search
 * in method code. Before each test, open copies the fixture's bytes into a newly numbered file and
 * opens that file through the file browser. Each test checks the rows the list shows and also the
 * state of app.classFile. Some tests go further: they reread the saved file, or define it in a
 * fresh class loader and call its methods by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** The class view of an opened class file: info, dump, help, interfaces, fields, methods and the search in methods. */
public class ClassViewTest {
	/** The class opened in every test: two interfaces, three fields, five methods, two inner-class entries. */
	public static class Fixture implements Runnable, Cloneable {
		/**
		 * The order a1, b, a2 fixes the field rows, and both names starting with "a" give find two
		 * matches.
		 */
		int a1;
		long b;
		int a2;

		public void run() {
			// The multiply compiles to imul, as does x * 2 in twice, so the "imul" search finds
			// exactly run and twice.
			a1 *= 3;
		}

		int twice(int x) {
			return x * 2;
		}

		static String hello() {
			return "hello";
		}

		Object anon() {
			// The anonymous class adds the second inner-class entry, Fixture$1, which the dump
			// lists with no outer class, no name and flags 0x0000.
			return new Object() {
			};
		}
	}

	/**
	 * Counts opened files across tests; pre-incremented, so the first test gets Fix1.class and
	 * every test gets its own file.
	 */
	static int n;
	Main app;
	ChoiceList mainList;
	File file;

	/** Writes the fixture to a new file under root()/classview/ and opens it through the file browser. */
	@Before
	public void open() throws Exception {
		app = MidletHarness.start();
		File dir = new File(MidletHarness.root(), "classview");
		dir.mkdirs();
		file = new File(dir, "Fix" + ++n + ".class");
		// A name without a leading slash resolves against this class's package, which is the
		// default one here, so this reads the nested class's own compiled bytes.
		try (InputStream in = Fixture.class.getResourceAsStream("ClassViewTest$Fixture.class")) {
			Files.copy(in, file.toPath());
		}
		// The folder made under root() is reached in the browser as c/classview/.
		MidletHarness.browse("c/classview/");
		MidletHarness.choose(file.getName());
		mainList = (ChoiceList) MidletHarness.get(app, "mainList");
		MidletHarness.waitFor(mainList);
		// A title without a leading "*" means nothing is unsaved yet.
		assertEquals(file.getName(), mainList.getTitle());
	}

	static String s(int id) {
		return Main.strings.getString(id);
	}

	/** Fires a command that opens a form and waits for the form. */
	static void form(int stringId) throws Exception {
		MidletHarness.command(stringId);
		MidletHarness.waitUntil(() -> MidletHarness.current() instanceof Form);
	}

	/** Chooses a row of the main list. */
	void row(int stringId) throws Exception {
		MidletHarness.show(mainList);
		MidletHarness.choose(Main.strings.getString(stringId));
	}

	/** The whole text the text viewer now shown holds, its wrapped lines joined. */
	static String viewerText() throws Exception {
		MidletHarness.waitUntil(() -> MidletHarness.current() instanceof TextViewer);
		// The lines are joined with no separator, so the expected texts below run the viewer's
		// wrapped lines together.
		return String.join("", ((TextViewer) MidletHarness.current()).lines);
	}

	@Test
	public void infoChangesFlagsNameAndSuperClassAndSaveKeepsThem() throws Exception {
		form(63);
		// The first and third boxes are set, matching the fixture's 0x21; ticking the second box
		// as well gives 0x31, so that box is worth 0x10.
		assertEquals("[true, false, true, false, false, false, false]", flags("AccessFlags"));
		MidletHarness.check("AccessFlags", new boolean[] { true, true, true, false, false, false, false });
		// Names are typed in slash form, while getClassName and getSuperClassName return them
		// dotted.
		MidletHarness.type("Name", "p/Renamed");
		MidletHarness.type("Super Class", "p/Base");
		MidletHarness.command(27);
		MidletHarness.waitFor(mainList);
		assertEquals(0x31, app.classFile.getAccessFlags());
		assertEquals("p.Renamed", app.classFile.getClassName());
		assertEquals("p.Base", app.classFile.getSuperClassName());
		// Applying the form marks the class unsaved with "*"; command 67 saves it and clears the
		// mark.
		assertEquals("*" + file.getName(), mainList.getTitle());
		MidletHarness.command(67);
		assertEquals(file.getName(), mainList.getTitle());
		// Rereading the file from disk shows that the save wrote the new flags and names.
		ClassFile saved = new ClassFile();
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			saved.read(in);
		}
		assertEquals(0x31, saved.getAccessFlags());
		assertEquals("p.Renamed", saved.getClassName());
		assertEquals("p.Base", saved.getSuperClassName());
	}

	static String flags(String label) {
		ChoiceGroup g = (ChoiceGroup) MidletHarness.item(label);
		boolean[] f = new boolean[g.size()];
		g.getSelectedFlags(f);
		return java.util.Arrays.toString(f);
	}

	@Test
	public void dumpAndHelpShowTheClassAndTheHelpText() throws Exception {
		MidletHarness.command(131);
		String dump = viewerText();
		ClassFile cf = app.classFile;
		// The minor version is expected to be 0; the method count of 5 includes <init>; the first
		// inner-class entry is Fixture itself, with outer class ClassViewTest and flags 0x0009.
		assertEquals(s(232) + cf.getMajorVersion() + s(231) + 0 + s(233) + cf.getConstantPoolCount() + s(234) + "0x0021; [public, extends]"
				+ s(235) + "ClassViewTest$Fixture" + s(236) + "java/lang/Object" + s(237) + "2; java/lang/Runnable, java/lang/Cloneable"
				+ s(238) + 3 + s(239) + 5 + s(240) + cf.getAttributeCount() + " " + s(251) + "ClassViewTest.java " + s(252) + "  " + s(253) + "ClassViewTest$Fixture   "
				+ s(254) + "ClassViewTest   " + s(255) + "Fixture   " + s(256) + "0x0009; [public, static]  "
				+ s(253) + "ClassViewTest$Fixture$1   " + s(254) + "   " + s(255) + "   " + s(256) + "0x0000; []", dump);
		// This key takes the viewer back to the main list, where the help command is fired.
		MidletHarness.key(-7);
		MidletHarness.waitFor(mainList);
		MidletHarness.command(66);
		String help = viewerText();
		assertTrue(help, help.startsWith("Class viewThe list shows the parts of the open class."));
	}

	/** Fires OK on the current form and waits for the given list. */
	static void ok(ChoiceList back) throws Exception {
		MidletHarness.command(27);
		MidletHarness.waitFor(back);
	}

	@Test
	public void interfacesAddEditDelete() throws Exception {
		row(242);
		ChoiceList list = app.interfacesList;
		MidletHarness.waitFor(list);
		form(244);
		MidletHarness.type("Name", "java/io/Serializable");
		// The new interface is appended after the two existing ones.
		ok(list);
		MidletHarness.choose("java/lang/Runnable");
		MidletHarness.waitUntil(() -> MidletHarness.current() instanceof InterfaceEditor);
		assertEquals("java/lang/Runnable", ((TextField) MidletHarness.item("Name")).getString());
		MidletHarness.type("Name", "p/Other");
		ok(list);
		MidletHarness.choose("p/Other");
		MidletHarness.waitUntil(() -> MidletHarness.current() instanceof InterfaceEditor);
		MidletHarness.type("Name", "x/Ignored");
		// Command 29 leaves the editor without applying it, so x/Ignored never shows up in the
		// rows checked below.
		MidletHarness.command(29);
		MidletHarness.waitFor(list);
		MidletHarness.select("java/lang/Cloneable");
		MidletHarness.command(245);
		// The edited interface keeps its place, the added one stays last, and Cloneable is gone.
		assertArrayEquals(new String[] { "p/Other", "java/io/Serializable" }, MidletHarness.rows(list));
		assertArrayEquals(new String[] { "p.Other", "java.io.Serializable" }, app.classFile.getInterfaceNames());
		// Edits mark the class unsaved until it is saved.
		assertEquals(false, app.saved);
	}

	/** Runs the find form on the list shown: the text and the direction (0 forward, 1 backward, 2 from top). */
	static void find(String text, int direction, ChoiceList list) throws Exception {
		form(118);
		MidletHarness.type("", text);
		// Exactly one direction box is set, at the given index.
		boolean[] d = new boolean[3];
		d[direction] = true;
		MidletHarness.check(s(37), d);
		ok(list);
	}

	@Test
	public void fieldsAddEditDeleteAndFind() throws Exception {
		row(121);
		ChoiceList list = app.fieldList;
		MidletHarness.waitFor(list);
		assertArrayEquals(new String[] { "a1 I", "b J", "a2 I" }, MidletHarness.rows(list));
		form(70);
		// The second and fourth boxes give 0xA (0x2 | 0x8), as the flags of a3 show below.
		MidletHarness.check("AccessFlags", new boolean[] { false, true, false, true, false, false, false });
		MidletHarness.type("Name", "a3");
		MidletHarness.type("Descriptor", "S");
		ok(list);
		// The added field is appended and selected at index 3.
		assertEquals(3, list.getSelectedIndex());
		MidletHarness.choose("b J");
		MidletHarness.waitUntil(() -> MidletHarness.current() instanceof MemberEditForm);
		// The first, sixth and seventh boxes give 0x1 | 0x40 | 0x80 = 0xC1.
		MidletHarness.check("AccessFlags", new boolean[] { true, false, false, false, false, true, true });
		MidletHarness.type("Name", "bb");
		MidletHarness.type("Descriptor", "D");
		ok(list);
		MidletHarness.select("a1 I");
		MidletHarness.command(71);
		// Deleting a1 shifts the rows up, so bb is at 0, a2 at 1 and a3 at 2.
		assertArrayEquals(new String[] { "bb D", "a2 I", "a3 S" }, MidletHarness.rows(list));
		ClassFile cf = app.classFile;
		assertArrayEquals(new String[] { "bb", "a2", "a3" }, cf.getFieldNames());
		assertEquals("D S", cf.getFieldDescriptor(0) + " " + cf.getFieldDescriptor(2));
		assertEquals(0xC1 + " " + 0xA, cf.getFieldAccessFlags(0) + " " + cf.getFieldAccessFlags(2));
		list.setSelectedIndex(0, true);
		// Starting at row 0 ("bb D", no "a"), a forward find stops at 1; the repeat moves to 2,
		// and a further repeat stays at 2 with no wrap.
		find("a", 0, list);
		assertEquals(1, list.getSelectedIndex());
		MidletHarness.command(119);
		assertEquals(2, list.getSelectedIndex());
		MidletHarness.command(119);
		assertEquals(2, list.getSelectedIndex());
		// A new backward find matches the selected row 2 itself; its repeat then moves back to 1.
		find("a", 1, list);
		assertEquals(2, list.getSelectedIndex());
		MidletHarness.command(119);
		assertEquals(1, list.getSelectedIndex());
		list.setSelectedIndex(2, true);
		// "From top" ignores the selected row 2 and finds the first match, row 1.
		find("a", 2, list);
		assertEquals(1, list.getSelectedIndex());
	}

	@Test
	public void methodsEditAddDeleteAndFind() throws Exception {
		row(122);
		ChoiceList list = app.methodList;
		MidletHarness.waitFor(list);
		assertArrayEquals(new String[] { "<init>()V", "run()V", "twice(I)I", "hello()Ljava/lang/String;", "anon()Ljava/lang/Object;" }, MidletHarness.rows(list));
		MidletHarness.select("twice(I)I");
		form(63);
		assertEquals("twice", ((TextField) MidletHarness.item("Name")).getString());
		// The method flag group has nine boxes; the first, fourth and sixth give 0x1 | 0x8 | 0x20
		// = 41, as asserted below.
		MidletHarness.check("AccessFlags", new boolean[] { true, false, false, true, false, true, false, false, false });
		MidletHarness.type("Name", "thrice");
		MidletHarness.type("Descriptor", "(J)J");
		ok(list);
		// Adding with no changes appends myMethod()V with flags 0 and selects it at index 5.
		form(68);
		ok(list);
		assertEquals(5, list.getSelectedIndex());
		MidletHarness.select("run()V");
		MidletHarness.command(69);
		assertArrayEquals(new String[] { "<init>()V", "thrice(J)J", "hello()Ljava/lang/String;", "anon()Ljava/lang/Object;", "myMethod()V" }, MidletHarness.rows(list));
		ClassFile cf = app.classFile;
		assertArrayEquals(new String[] { "<init>", "thrice", "hello", "anon", "myMethod" }, cf.getMethodNames());
		assertEquals("(J)J 41 ()V 0", cf.getMethodDescriptor(1) + " " + cf.getMethodAccessFlags(1) + " " + cf.getMethodDescriptor(4) + " " + cf.getMethodAccessFlags(4));
		list.setSelectedIndex(0, true);
		// "<init>()V" matches at the selected row 0 itself; the repeats skip thrice(J)J and stop
		// at hello (2) and then anon (3).
		find("()", 0, list);
		assertEquals(0, list.getSelectedIndex());
		MidletHarness.command(119);
		assertEquals(2, list.getSelectedIndex());
		MidletHarness.command(119);
		assertEquals(3, list.getSelectedIndex());
		// Added methods get a body that loads and opens in the method editor (thrice's int code goes, being unverifiable).
		MidletHarness.select("thrice(J)J");
		// This deletes the selected thrice; the second add then gets the descriptor (JI)I, and
		// command 67 saves.
		MidletHarness.command(69);
		form(68);
		MidletHarness.type("Descriptor", "(JI)I");
		ok(list);
		MidletHarness.command(67);
		Object fixture = load().newInstance();
		call(fixture, "myMethod");
		assertEquals(0, call(fixture, "myMethod", 5L, 7));
		MidletHarness.choose("myMethod()V");
		MidletHarness.waitFor(app.controller.editor);
		assertEquals("myMethod()V", app.controller.editor.currentPage.methodName + app.controller.editor.currentPage.descriptor);
		MidletHarness.show(list);
		MidletHarness.choose("myMethod(JI)I");
		MidletHarness.waitFor(app.controller.editor);
		MethodEditorTest.app = app;
		MethodEditorTest.ed = app.controller.editor;
		// In this instance method, slot 0 holds this, the long takes slots 1 and 2, and the int 7
		// sits in slot 3, so the edited body returns 7.
		MethodEditorTest.editLine("  iload_3");
		MethodEditorTest.save(1, 1);
		assertEquals(7, call(load().newInstance(), "myMethod", 5L, 7));
	}

	/** Defines the class as saved in a class loader of its own. */
	Class<?> load() throws Exception {
		byte[] b = Files.readAllBytes(file.toPath());
		// Each call uses a new loader, so every saved version can be defined under the fixture's
		// name beside the one already loaded; the null name lets defineClass take it from the
		// bytes.
		return new ClassLoader() {
			Class<?> define() {
				return defineClass(null, b, 0, b.length);
			}
		}.define();
	}

	static Object call(Object o, String name, Object... args) throws Exception {
		java.lang.reflect.Method m = o.getClass().getDeclaredMethod(name, args.length == 0 ? new Class<?>[0] : new Class<?>[] { long.class, int.class });
		// The added methods carry no public flag, so reflection needs access turned on.
		m.setAccessible(true);
		return m.invoke(o, args);
	}

	/** Searches the methods' code for "imul" (main list row 4): run and twice. */
	ChoiceList searchImul() throws Exception {
		row(123);
		MidletHarness.waitUntil(() -> MidletHarness.current() instanceof Form);
		MidletHarness.type(s(36), "imul");
		ChoiceList list = app.methodList;
		ok(list);
		// The search fills the method list asynchronously, so the wait is for both results to
		// appear.
		MidletHarness.waitUntil(() -> list.getSize() == 2);
		return list;
	}

	@Test
	public void searchInMethodsListsOpensAndDeletesThroughTheMapping() throws Exception {
		ChoiceList list = searchImul();
		assertArrayEquals(new String[] { "run()V", "twice(I)I" }, MidletHarness.rows(list));
		MidletHarness.choose("twice(I)I");
		MidletHarness.waitFor(app.controller.editor);
		// methodIndex is the position in the class's full method list (<init>, run, twice), not
		// the row in the result list.
		assertEquals("twice 2", app.controller.editor.currentPage.methodName + " " + app.controller.editor.currentPage.methodIndex);
		MidletHarness.show(list);
		MidletHarness.select("run()V");
		MidletHarness.command(69);
		// Deleting from the results removes the mapped method from the class itself.
		assertArrayEquals(new String[] { "<init>", "twice", "hello", "anon" }, app.classFile.getMethodNames());
		MidletHarness.select("twice(I)I");
		form(63);
		MidletHarness.type("Name", "twice2");
		ok(list);
		assertArrayEquals(new String[] { "twice2(I)I" }, MidletHarness.rows(list));
		assertEquals("twice2", app.classFile.getMethodName(1));
		MidletHarness.choose("twice2(I)I");
		MidletHarness.waitFor(app.controller.editor);
		// After run is deleted, twice2 moves to class index 1 while staying the only result row.
		assertEquals("twice2 1", app.controller.editor.currentPage.methodName + " " + app.controller.editor.currentPage.methodIndex);
	}

	@Test
	public void searchResultsKeepTheMappingWhenAMethodIsAddedAndAllAreDeleted() throws Exception {
		ChoiceList list = searchImul();
		form(68);
		MidletHarness.type("Name", "added");
		// The added method joins the results and stays selected, so the info form opens on it.
		ok(list);
		form(63);
		assertEquals("added", ((TextField) MidletHarness.item("Name")).getString());
		MidletHarness.command(29);
		MidletHarness.waitFor(list);
		// The editor keeps a page per opened method, so opening added() should add exactly one
		// page.
		int pages = app.controller.editor.pages.size();
		MidletHarness.choose("added()V");
		MidletHarness.waitFor(app.controller.editor);
		assertEquals(pages + 1, app.controller.editor.pages.size());
		MidletHarness.show(list);
		// The three rows are run, twice and added; the fourth delete finds an empty list and
		// leaves the class as it is.
		for (int i = 0; i < 4; i++) {
			MidletHarness.command(69);
		}
		assertEquals(0, list.getSize());
		assertArrayEquals(new String[] { "<init>", "hello", "anon" }, app.classFile.getMethodNames());
	}

	static byte[] bytes(ClassFile cf) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		cf.write(new java.io.DataOutputStream(out));
		return out.toByteArray();
	}

	@Test
	public void backOnEveryFormLeavesTheClassUntouched() throws Exception {
		// The serialized bytes taken before and after must match, showing that Back on each form
		// changed nothing.
		byte[] before = bytes(app.classFile);
		form(63);
		MidletHarness.type("Name", "x/Y");
		MidletHarness.command(29);
		MidletHarness.waitFor(mainList);
		row(121);
		MidletHarness.waitFor(app.fieldList);
		MidletHarness.choose("b J");
		MidletHarness.waitUntil(() -> MidletHarness.current() instanceof MemberEditForm);
		MidletHarness.type("Name", "x");
		MidletHarness.command(29);
		MidletHarness.waitFor(app.fieldList);
		row(122);
		MidletHarness.waitFor(app.methodList);
		form(68);
		MidletHarness.command(29);
		MidletHarness.waitFor(app.methodList);
		assertArrayEquals(before, bytes(app.classFile));
		// Backing out of the add form added no method, and nothing was marked unsaved.
		assertEquals(5, app.methodList.getSize());
		assertEquals(true, app.saved);
	}
}
