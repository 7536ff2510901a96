import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.microedition.ImplFactory;

/** Browsing, file operations, opening and saving, archives, class search, settings, text. */
public class FileJobsTest {
	static Main app;

	@BeforeClass
	public static void start() throws Exception {
		app = MidletHarness.start();
	}

	/** Puts back the browser settings these tests change, for the tests that follow. */
	@After
	public void defaults() throws Exception {
		Settings.showAllFiles = Settings.showHidden = false;
		Settings.archiveExtensions = ".jar .zip";
		Settings.lastPath = "/";
		Settings.lastSearch = "";
		Field f = FileBrowser.class.getDeclaredField("extensions");
		f.setAccessible(true);
		f.set(app.startScreen, new String[] { ".jar", ".zip" });
	}

	static String s(int id) {
		return Main.strings.getString(id);
	}

	/** A fresh host folder c/fj-name/ holding the given files (a name ending in '/' makes a folder). */
	static File dir(String name, String... files) throws Exception {
		File d = new File(MidletHarness.root(), "fj-" + name);
		if (d.exists()) {
			Files.walk(d.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		for (String f : files) {
			File x = new File(d, f);
			x.getParentFile().mkdirs();
			if (f.endsWith("/")) x.mkdirs(); else Files.write(x.toPath(), f.getBytes());
		}
		d.mkdirs();
		return d;
	}

	/** Class bytes from template 0 (class) or 3 (MIDlet), renamed. */
	static byte[] cls(int template, String name) throws Exception {
		ClassFile c = new ClassFile();
		c.read(new DataInputStream(new ByteArrayInputStream(Main.loadResource(template))));
		c.setClassName(name);
		return bytes(c);
	}

	static byte[] bytes(ClassFile c) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		c.write(new DataOutputStream(b));
		return b.toByteArray();
	}

	static ClassFile readClass(File f) throws Exception {
		ClassFile c = new ClassFile();
		c.read(new DataInputStream(new FileInputStream(f)));
		return c;
	}

	static void zip(File f, Object... entries) throws Exception {
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			for (int i = 0; i < entries.length; i += 2) {
				z.putNextEntry(new ZipEntry((String) entries[i]));
				z.write((byte[]) entries[i + 1]);
			}
		}
	}

	static List<String> rows() {
		return Arrays.asList(MidletHarness.rows((ChoiceList) MidletHarness.current()));
	}

	static String title() {
		return MidletHarness.current().getTitle();
	}

	/** The message the current canvas shows in place of an alert (its wrapped lines joined). */
	static String message() throws Exception {
		return String.join("", (String[]) MidletHarness.get(MidletHarness.current(), "messageLines"));
	}

	/** The texts of a form, no-break spaces as spaces. */
	static String text(Form f) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < f.size(); i++) if (f.get(i) instanceof StringItem) b.append(((StringItem) f.get(i)).getText());
		return b.toString().replace('\u00A0', ' ');
	}

	/** Runs a job with its file connections counted, as by the emulator's file system extension that ./start sets up; returns how many it left open. */
	static int leftOpen(Callable<?> job) throws Exception {
		Constructor<?> c = Class.forName("org.microemu.cldc.file.FileSystemConnectorImpl").getDeclaredConstructor(String.class);
		c.setAccessible(true);
		Object files = c.newInstance((Object) null);
		ImplFactory.registerGCF("file", files);
		try {
			job.call();
		} finally {
			ImplFactory.unregistedGCF("file", files);
		}
		return ((List<?>) MidletHarness.get(files, "openConnection")).size();
	}

	/** Fires a command and waits until a screen of the given kind is shown. */
	static void then(int command, Class<?> screen) throws Exception {
		MidletHarness.command(command);
		MidletHarness.waitUntil(() -> screen.isInstance(MidletHarness.current()));
	}

	/** Chooses a class file in the browser (or a search result) and waits for the class view titled with its name. */
	static void open(String row, String name) throws Exception {
		MidletHarness.choose(row);
		MidletHarness.waitUntil(() -> name.equals(title()));
	}

	/** Chooses an archive (or a folder with Search) and fills the search form. */
	static void form(String row, String text, boolean methodCode) throws Exception {
		if (row.endsWith("/")) {
			MidletHarness.select(row);
			MidletHarness.command(74);
		} else {
			MidletHarness.choose(row);
		}
		MidletHarness.waitUntil(() -> MidletHarness.current() instanceof Form);
		MidletHarness.type(s(36), text);
		((ChoiceGroup) MidletHarness.item("")).setSelectedIndex(methodCode ? 1 : 0, true);
	}

	/** Fills the search form and runs the search or unpack to its end, which sets the title to the text. */
	static Displayable search(String row, String text, boolean methodCode) throws Exception {
		form(row, text, methodCode);
		MidletHarness.command(125);
		MidletHarness.waitUntil(() -> text.equals(title()));
		return MidletHarness.current();
	}

	/** Fills the search form, starts it and presses Cancel at once; returns the screen once its thread ended. */
	static Displayable cancel(String row, String text, String screen) throws Exception {
		form(row, text, false);
		MidletHarness.command(125);
		Displayable d = (Displayable) MidletHarness.get(app.startScreen, screen);
		app.startScreen.commandAction((Command) MidletHarness.get(app.startScreen, "cancelCommand"), d);
		MidletHarness.waitUntil(() -> text.equals(d.getTitle()) && MidletHarness.current() == app.startScreen);
		return d;
	}

	@Test
	public void browseListsFoldersFirstFiltersAndGoesBack() throws Exception {
		dir("1", "beta/", "Alpha/", "gamma/sub/", "Zed.class", "abc.class", "b.I", "Lib.JAR", "n.txt", "x.dat", ".h.class");
		MidletHarness.browse("/");
		assertEquals(Arrays.asList("c/", "e/"), rows());
		MidletHarness.choose("c/");
		MidletHarness.choose("fj-1/");
		assertEquals(Arrays.asList("Alpha/", "beta/", "gamma/", "abc.class", "b.I", "Lib.JAR", "Zed.class"), rows());
		MidletHarness.choose("gamma/");
		assertEquals(Arrays.asList("sub/"), rows());
		MidletHarness.command(29);
		assertEquals("c/fj-1/", title());
		assertEquals(2, app.startScreen.getSelectedIndex());
		// browser settings apply at once: hidden files and other archive extensions, then every file
		then(132, Form.class);
		MidletHarness.check(s(148), new boolean[] { false, true });
		MidletHarness.type(s(241), ".txt");
		then(125, FileBrowser.class);
		assertEquals(Arrays.asList("Alpha/", "beta/", "gamma/", ".h.class", "abc.class", "b.I", "n.txt", "Zed.class"), rows());
		then(132, Form.class);
		MidletHarness.check(s(148), new boolean[] { true, false });
		then(125, FileBrowser.class);
		assertEquals(Arrays.asList("Alpha/", "beta/", "gamma/", "abc.class", "b.I", "Lib.JAR", "n.txt", "x.dat", "Zed.class"), rows());
	}

	@Test
	public void newCopyPasteRenameDeleteAndProperties() throws Exception {
		File d = dir("2", "D/in/x.class");
		MidletHarness.browse("c/fj-2/");
		String[] names = { "T0", "T1", "T2", "T3", "e.i", "F" };
		for (int t = 0; t < names.length; t++) {
			then(128, Form.class);
			MidletHarness.type(s(134), names[t]);
			((ChoiceGroup) MidletHarness.item("")).setSelectedIndex(t, true);
			then(125, FileBrowser.class);
		}
		assertEquals(Arrays.asList("D/", "F/", "e.i", "T0.class", "T1.class", "T2.class", "T3.class"), rows());
		// a folder that cannot be made, its parent missing, is reported
		then(128, Form.class);
		MidletHarness.type(s(134), "no/F");
		((ChoiceGroup) MidletHarness.item("")).setSelectedIndex(5, true);
		then(125, FileBrowser.class);
		assertEquals(s(154) + ": c/fj-2/no/F", message());
		int[] flags = { 0x21, 0x601, 0x421, 0x21 };
		for (int t = 0; t < 4; t++) {
			ClassFile c = readClass(new File(d, "T" + t + ".class"));
			assertEquals("T" + t, c.getClassName());
			assertEquals(flags[t], c.getAccessFlags());
		}
		assertEquals("javax.microedition.midlet.MIDlet", readClass(new File(d, "T3.class")).getSuperClassName());
		assertEquals(0, new File(d, "e.i").length());
		// copy and paste into the same folder, a file and a whole folder
		MidletHarness.select("T0.class");
		MidletHarness.command(126);
		assertEquals(s(151), message());
		MidletHarness.command(127);
		MidletHarness.select("D/");
		MidletHarness.command(126);
		MidletHarness.command(127);
		assertEquals(Arrays.asList("copy_D/", "D/", "F/", "copy_T0.class", "e.i", "T0.class", "T1.class", "T2.class", "T3.class"), rows());
		assertArrayEquals(Files.readAllBytes(new File(d, "T0.class").toPath()), Files.readAllBytes(new File(d, "copy_T0.class").toPath()));
		assertEquals("D/in/x.class", new String(Files.readAllBytes(new File(d, "copy_D/in/x.class").toPath())));
		// a copied folder that is gone by the time of the paste is reported
		MidletHarness.select("F/");
		MidletHarness.command(126);
		new File(d, "F").delete();
		MidletHarness.command(127);
		assertEquals(s(154) + ": c/fj-2/F/", message());
		MidletHarness.select("e.i");
		then(129, Form.class);
		MidletHarness.type(s(134), "r.i");
		then(125, FileBrowser.class);
		// delete asks first; Back keeps the folder, OK deletes it with its contents
		MidletHarness.select("copy_D/");
		then(130, Alert.class);
		assertEquals(s(136) + s(138) + ":copy_D/?", MidletHarness.alertText());
		then(91, FileBrowser.class);
		assertTrue(new File(d, "copy_D/in/x.class").exists());
		then(130, Alert.class);
		then(125, FileBrowser.class);
		assertEquals(Arrays.asList("D/", "copy_T0.class", "r.i", "T0.class", "T1.class", "T2.class", "T3.class"), rows());
		assertFalse(new File(d, "copy_D").exists());
		MidletHarness.select("T0.class");
		then(131, Form.class);
		String props = text((Form) MidletHarness.current());
		assertTrue(props, props.matches("Name: T0.class\nType: file\nModified: 20\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d\nSize: 176 B\nFree space: [\\d.]+ [KM]B"));
		MidletHarness.check("", new boolean[] { true, false, false });
		then(125, FileBrowser.class);
		assertFalse(Files.getPosixFilePermissions(new File(d, "T0.class").toPath()).contains(PosixFilePermission.OWNER_WRITE));
	}

	/** An immutable file cannot be deleted, not even by root; the test is skipped where chattr cannot set the attribute. */
	@Test(timeout = 20000)
	public void deleteStopsAtAFileThatCannotBeDeleted() throws Exception {
		File keep = new File(dir("16", "D/sub/", "D/keep"), "D/keep");
		assumeTrue(new ProcessBuilder("chattr", "+i", keep.getPath()).start().waitFor() == 0);
		try {
			MidletHarness.browse("c/fj-16/");
			MidletHarness.select("D/");
			then(130, Alert.class);
			then(125, FileBrowser.class);
			assertEquals(Arrays.asList("D/"), rows());
			assertTrue(keep.exists());
		} finally {
			new ProcessBuilder("chattr", "-i", keep.getPath()).start().waitFor();
		}
	}

	@Test
	public void openClassOrShowTheErrorInTheBrowser() throws Exception {
		Files.write(new File(dir("3", "bad.class"), "A.class").toPath(), cls(0, "A"));
		MidletHarness.browse("c/fj-3/");
		MidletHarness.choose("bad.class");
		assertSame(app.startScreen, MidletHarness.current());
		assertTrue(message(), message().startsWith("Invalid"));
		// a second try reads the file again rather than showing the class that failed
		app.startScreen.showMessage("");
		MidletHarness.choose("bad.class");
		assertTrue(message(), message().startsWith("Invalid"));
		open("A.class", "A.class");
		assertEquals("A", app.classFile.getClassName());
	}

	@Test
	public void saveWritesTheChangedClass() throws Exception {
		File d = dir("10");
		File f = new File(d, "LongClassName.class");
		Files.write(f.toPath(), cls(0, "LongClassName"));
		Files.write(new File(d, "C.class").toPath(), cls(0, "C"));
		MidletHarness.browse("c/fj-10/");
		open("LongClassName.class", "LongClassName.class");
		then(63, AccessFlagsForm.class);
		MidletHarness.type("Name", "p/B");
		then(27, ChoiceList.class);
		assertEquals("*LongClassName.class", title());
		MidletHarness.command(67);
		assertEquals("LongClassName.class", title());
		assertEquals(s(75) + "c/fj-10/LongClassName.class", message());
		// the shorter class replaces the file whole
		assertArrayEquals(bytes(app.classFile), Files.readAllBytes(f.toPath()));
		MidletHarness.show(app.startScreen);
		open("C.class", "C.class");
		MidletHarness.show(app.startScreen);
		open("LongClassName.class", "LongClassName.class");
		then(63, AccessFlagsForm.class);
		assertEquals("p/B", ((TextField) MidletHarness.item("Name")).getString());
		// with nothing unsaved, a save that fails reports no success
		then(29, ChoiceList.class);
		dir("10").delete();
		MidletHarness.command(67);
		assertNotEquals(s(75) + "c/fj-10/LongClassName.class", message());
		assertEquals("*LongClassName.class", title());
	}

	@Test
	public void unpackExtractsMatchingClassesAndStopsOnCancel() throws Exception {
		File d = dir("11");
		zip(new File(d, "app.jar"), "dir/", new byte[0], "a/b/Needle.class", cls(0, "a/b/Needle"), "Miss.class", cls(0, "Miss"),
				"N.txt", "Needle".getBytes(), "../Needle.class", cls(0, "Needle"), "m/Mid.class", cls(3, "m/Mid"));
		MidletHarness.browse("c/fj-11/");
		assertEquals(0, leftOpen(() -> search("app.jar", "Needle", false)));
		Form f = (Form) MidletHarness.current();
		assertEquals("Text \"Needle\" found in 1 class(es)\nSaved to: c/fj-11/app_unpack/", text(f));
		assertArrayEquals(cls(0, "a/b/Needle"), Files.readAllBytes(new File(d, "app_unpack/a/b/Needle.class").toPath()));
		then(91, FileBrowser.class);
		assertEquals(Arrays.asList("app_unpack/", "app.jar"), rows());
		f = (Form) search("app.jar", "MIDlet/<init>", true);
		assertEquals("Text \"MIDlet/<init>\" found in 1 class(es)\nSaved to: c/fj-11/app_unpack/", text(f));
		then(91, FileBrowser.class);
		assertEquals(new java.util.TreeSet<>(Arrays.asList("a", "m")), new java.util.TreeSet<>(Arrays.asList(new File(d, "app_unpack").list())));
		assertFalse(new File(d, "Needle.class").exists());
		Object[] many = new Object[600];
		for (int i = 0; i < many.length; i += 2) {
			many[i] = "k/K" + i + ".class";
			many[i + 1] = cls(0, "K");
		}
		zip(new File(d, "big.zip"), many);
		MidletHarness.browse("c/fj-11/");
		f = (Form) cancel("big.zip", "K", "unpackForm");
		assertFalse(text(f).contains("found"));
		File[] out = new File(d, "big_unpack/k").listFiles();
		assertTrue(out == null || out.length < 300);
		// the archive's read-ahead stream: a byte of 255, a short read at the source's end, then the end
		PrefetchInputStream in = new PrefetchInputStream(new ByteArrayInputStream(new byte[] { (byte) 0xFF, 1 }));
		assertEquals(255, in.read());
		assertEquals(1, in.read(new byte[9]));
		assertEquals(-1, in.read());
	}

	@Test
	public void classSearchListsMatchingClassesOpensThemAndStopsOnCancel() throws Exception {
		File d = dir("12", "x.txt", "bad.class", "sub/deep/");
		Files.write(new File(d, "A.class").toPath(), cls(0, "A"));
		Files.write(new File(d, "C.class").toPath(), cls(0, "C"));
		Files.write(new File(d, "sub/deep/B.class").toPath(), cls(3, "sub/deep/B"));
		MidletHarness.browse("c/");
		assertEquals(0, leftOpen(() -> search("fj-12/", "MIDlet", false)));
		assertEquals(Arrays.asList("sub/deep/B.class"), rows());
		then(91, FileBrowser.class);
		// an instruction sequence is assembled against each class; a single word is looked for in the disassembly
		search("fj-12/", "invokespecial java/lang/Object/<init>()V", true);
		assertEquals(new java.util.TreeSet<>(Arrays.asList("A.class", "C.class")), new java.util.TreeSet<>(rows()));
		then(91, FileBrowser.class);
		Displayable found = search("fj-12/", "MIDlet/<init>", true);
		assertEquals(Arrays.asList("sub/deep/B.class"), rows());
		open("sub/deep/B.class", "B.class");
		then(29, ClassSearchScreen.class);
		assertSame(found, MidletHarness.current());
		then(91, FileBrowser.class);
		File big = dir("12b");
		for (int i = 0; i < 300; i++) Files.write(new File(big, "K" + i + ".class").toPath(), cls(0, "K"));
		MidletHarness.browse("c/");
		assertTrue(((ChoiceList) cancel("fj-12b/", "K", "searchScreen")).getSize() < 300);
	}

	@Test
	public void exitStoresTheFolderAndSettingsSurviveARestart() throws Exception {
		dir("13", "x.dat", ".h.class");
		MidletHarness.browse("c/fj-13/");
		then(132, Form.class);
		MidletHarness.check(s(148), new boolean[] { true, true });
		MidletHarness.type(s(241), ".xyz");
		then(125, FileBrowser.class);
		// Exit runs for real up to the emulator, whose ending of the MIDlet is recorded instead: the MIDlet is shared
		// by every test class of this JVM. A context of its own keeps the bridge from dropping the MIDlet's context.
		Field local = MIDletBridge.class.getDeclaredField("threadMIDletContexts");
		local.setAccessible(true);
		ThreadLocal<MIDletContext> context = (ThreadLocal<MIDletContext>) local.get(null);
		MIDletContext own = context.get();
		MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		List<String> calls = new ArrayList<>();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { MicroEmulator.class }, (p, m, a) -> {
			if (!m.getName().contains("estroy")) return m.invoke(emulator, a);
			calls.add(m.getName());
			return null;
		}));
		try {
			context.set(new MIDletContext());
			MidletHarness.command(s(6) + "[#]");
		} finally {
			MIDletBridge.setMicroEmulator(emulator);
			context.set(own);
		}
		assertEquals(Arrays.asList("notifyDestroyed", "destroyMIDletContext"), calls);
		assertEquals("c/fj-13/", Settings.lastPath);
		// a restart: the settings are back at their defaults and the MIDlet is made anew, in a context of its own, as
		// the emulator starts it; its constructor loads the settings from the record store
		defaults();
		Main again;
		try {
			context.set(new MIDletContext());
			again = new Main();
		} finally {
			context.set(own);
		}
		assertEquals("c/fj-13/", again.startScreen.currentPath);
		assertEquals(Arrays.asList(".h.class", "x.dat"), Arrays.asList(MidletHarness.rows(again.startScreen)));
		assertEquals(".xyz", Settings.archiveExtensions);
	}

	@Test
	public void textFileOpensInTheEditorWithItsCharsetAndSaves() throws Exception {
		File d = dir("14");
		Files.write(new File(d, "u.txt").toPath(), "h\u00e9llo\n\u4e2d\u6587".getBytes("UTF-8"));
		Files.write(new File(d, "g.txt").toPath(), "\u4e2d\u6587 gbk".getBytes("GBK"));
		Settings.showAllFiles = true;
		MidletHarness.browse("c/fj-14/");
		IconResources editor = app.controller.editor;
		for (String[] t : new String[][] { { "u.txt", "h\u00e9llo\n\u4e2d\u6587" }, { "g.txt", "\u4e2d\u6587 gbk" } }) {
			MidletHarness.choose(t[0]);
			MidletHarness.waitFor(editor);
			assertEquals(-1, editor.currentIndex);
			assertEquals(t[1], editor.currentPage.getText());
			MidletHarness.key('!');
			app.controller.onItemSelected(11);
			assertEquals(s(178), message());
			assertEquals("!" + t[1], new String(Files.readAllBytes(new File(d, t[0]).toPath()), "UTF-8"));
			MidletHarness.show(app.startScreen);
		}
		editor.resetTemplate();
		// the decoder that the browser falls back on where the platform lacks the GBK charset
		assertEquals("\u4e2d\u6587 gbk", StringUtils.fromGbkBytes("\u4e2d\u6587 gbk".getBytes("GBK")));
	}

	@Test
	public void charsetRules() {
		assertEquals("UTF-8", CharsetDetector.detect("plain".getBytes()));
		assertEquals("UTF-8", CharsetDetector.detect(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, (byte) 0xC0 }));
		assertEquals("UTF-8", CharsetDetector.detect(new byte[] { (byte) 0xF0, (byte) 0x9F, (byte) 0x98, (byte) 0x80 }));
		assertEquals("GBK", CharsetDetector.detect(new byte[] { 'a', (byte) 0xE4, (byte) 0xB8 }));
		assertEquals("GBK", CharsetDetector.detect(new byte[] { (byte) 0xC1, (byte) 0x81 }));
		assertEquals("GBK", CharsetDetector.detect(new byte[] { (byte) 0xF5, (byte) 0x80, (byte) 0x80, (byte) 0x80 }));
	}
}
