/*
 * Exercises the editor's menu commands by item id on the event thread rather than by keys: export
 * and import of .i method files, the exception, limits and access-flag forms, the documents list,
 * opening references, help and view screens, display options and screenshots. setUp starts one
 * harness that every test shares. Each test copies Sample, Job and ClassFileFixture into its own
 * folder under c/tools, so files written by one test stay apart from the others'. resetSettings
 * puts the static import and display settings back after each test. Sample gives run an exception
 * handler, a field access and calls to a virtual and an interface method, so references and
 * handlers have something to find.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** Method editor tools: .i files, method members, documents, references, views, screenshots. */
public class MethodEditorToolsTest {
	/**
	 * CLASS is the file name javac gives the nested Sample class; PATH is its internal name with a
	 * trailing slash, which prefixes method paths in the editor.
	 */
	static final String CLASS = "MethodEditorToolsTest$Sample.class", PATH = "MethodEditorToolsTest$Sample/", RUN = "run(Ljava/lang/String;)I";
	static Main app;
	static IconResources ed;

	/**
	 * The default method lets helper's cast-and-call compile to invokeinterface with no other
	 * implementation.
	 */
	interface Job {
		default void work() {
		}
	}

	/** run calls helper and writes the field count inside an exception handler; helper calls an interface method. */
	static class Sample implements Job {
		int count;

		int run(String s) {
			try {
				// The division gives the handler's range an instruction that can throw
				// ArithmeticException, and bipush 10 is the constant the export checks look for.
				count = 10 / s.length();
				helper();
			} catch (ArithmeticException e) {
				count = -1;
			}
			return count;
		}

		void helper() {
			((Job) this).work();
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		app = MidletHarness.start();
		ed = app.controller.editor;
	}

	@After
	public void resetSettings() {
		// Settings are static, so values a test sets would otherwise carry into the next test on
		// the shared harness.
		Settings.importMethodPath = Settings.importAccessFlags = Settings.importLimits = Settings.importExceptions = false;
		Settings.syntaxHighlighting = Settings.showByteOffsets = Settings.useBackground = Settings.touchPanel = false;
		BaseCanvas.overlayImage = null;
	}

	/** A fresh folder c/tools/name/ holding the sample class (and another class). */
	static File folder(String name) throws Exception {
		// Browse paths name this folder c/tools/name/.
		File dir = new File(MidletHarness.root(), "tools/" + name);
		dir.mkdirs();
		for (String c : new String[] { CLASS, "MethodEditorToolsTest$Job.class", "ClassFileFixture.class" }) {
			try (InputStream in = MethodEditorToolsTest.class.getResourceAsStream(c)) {
				Files.copy(in, new File(dir, c).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return dir;
	}

	/** Opens a class of the folder in the class view; its methods list with a method opens it in the editor. */
	static void open(String dir, String cls, String method) throws Exception {
		MidletHarness.browse("c/tools/" + dir + "/");
		MidletHarness.choose(cls);
		// Choosing a class leaves the start screen; only that change is awaited when no method
		// follows.
		MidletHarness.waitUntil(() -> MidletHarness.current() != app.startScreen);
		if (method != null) {
			MidletHarness.choose(Main.strings.getString(122));
			MidletHarness.waitFor(app.methodList);
			MidletHarness.choose(method);
			MidletHarness.waitFor(ed);
		}
	}

	static <T> T await(Class<T> c) throws Exception {
		MidletHarness.waitUntil(() -> c.isInstance(MidletHarness.current()));
		return c.cast(MidletHarness.current());
	}

	/** Picks a menu item on the event thread, after the pending screen changes, as the menu does. */
	static void menu(int id) throws Exception {
		// onItemSelected runs inside callSerially so it sees the screen changes queued before it.
		// A throwable is carried back through the array so it fails the test on this thread, and
		// the latch bounds the wait to ten seconds.
		Throwable[] thrown = new Throwable[1];
		CountDownLatch done = new CountDownLatch(1);
		app.display.callSerially(() -> {
			try {
				app.controller.onItemSelected(id);
			} catch (Throwable t) {
				thrown[0] = t;
			}
			done.countDown();
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		if (thrown[0] != null) {
			throw new AssertionError(thrown[0]);
		}
	}

	/** The current text viewer's content without white space (the viewer wraps it). */
	@SuppressWarnings("unchecked")
	static String viewerText() throws Exception {
		// White space is removed because the viewer wraps text at widths set by the screen.
		return String.join("", (Vector<String>) MidletHarness.get(await(TextViewer.class), "lines")).replaceAll("\\s", "");
	}

	static void back() throws Exception {
		MidletHarness.key(-7);
		MidletHarness.waitFor(ed);
	}

	/**
	 * Index of the first editor line containing text; fails with that text when no line has it.
	 */
	static int lineWith(String text) {
		for (int i = 0; i < ed.currentPage.lines.size(); i++) {
			if (ed.currentPage.lines.elementAt(i).toString().indexOf(text) >= 0) {
				return i;
			}
		}
		throw new AssertionError(text);
	}

	static ClassFile read(File f) throws Exception {
		ClassFile cf = new ClassFile();
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			cf.read(in);
		}
		return cf;
	}

	static String message() {
		try {
			return String.join("", (String[]) MidletHarness.get(ed, "messageLines"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Pixels are read row by row with the width as scan length, the layout BufferedImage.getRGB
	 * uses, so the arrays compare directly.
	 */
	static int[] pixels(Image im) {
		int[] px = new int[im.getWidth() * im.getHeight()];
		im.getRGB(px, 0, im.getWidth(), 0, 0, im.getWidth(), im.getHeight());
		return px;
	}

	@Test
	public void exportWritesTheMethodBesideItsClassAndImportTakesTheChosenHeaderValues() throws Exception {
		File dir = folder("io");
		File i = new File(dir, "MethodEditorToolsTest$Sample&1.i");
		// A file of 5000 zero bytes stands in the way, so the export must truncate it; the name
		// carries the method index 1 after the ampersand.
		Files.write(i.toPath(), new byte[5000]); // a longer file is overwritten whole
		open("io", CLASS, RUN);
		menu(12);
		// The header keeps the method path, index, flags, limits and handlers; a handler's catch
		// type follows a minus sign in the body.
		String header = "MethodPath:" + PATH + RUN + "|MethodIndex:1|AccessFlags:0|MaxStack:3|MaxLocals:3|Exceptions:";
		String text = new String(Files.readAllBytes(i.toPath()));
		assertTrue(text, text.startsWith(header) && text.endsWith("  getfield " + PATH + "count I\n  ireturn\n"));
		assertTrue(text.indexOf("-java/lang/ArithmeticException\n  aload_0\n  bipush 10\n") > 0);

		Files.write(i.toPath(), text.replace("/run(", "/go(").replace("AccessFlags:0", "AccessFlags:17").replace("MaxStack:3", "MaxStack:9")
				.replace("bipush 10", "bipush 12").replace("-java/lang/ArithmeticException", "-null").getBytes());
		// another class is in the class view when the file is imported
		open("io", "ClassFileFixture.class", null);
		// Command 117 returns to the editor from the class view.
		MidletHarness.command(117);
		MidletHarness.waitFor(ed);
		menu(13);
		await(FileBrowser.class);
		MidletHarness.command(Main.strings.getString(6) + "[#]");
		MidletHarness.waitFor(ed);
		assertFalse(app.pendingSave);
		// The four options are in the order path, flags, limits, handlers. The first import
		// already takes the new path and flags, so every pass sees them; MaxStack 9 and the null
		// catch type (0) appear only when the third and fourth options are set.
		for (boolean[] options : new boolean[][] { { true, true, false, false }, { true, false, false, false }, { false, false, true, true } }) {
			menu(54);
			await(Form.class);
			MidletHarness.check(Main.strings.getString(249), options);
			MidletHarness.command(27);
			MidletHarness.waitFor(ed);
			menu(13);
			MidletHarness.waitUntil(() -> MidletHarness.current() instanceof FileBrowser && MidletHarness.current() != app.startScreen);
			// The import browser lists only the .i file, though the folder also holds class files.
			assertArrayEquals(new String[] { i.getName() }, MidletHarness.rows((ChoiceList) MidletHarness.current()));
			MidletHarness.choose(i.getName());
			MidletHarness.waitFor(ed);
			assertEquals("  bipush 12", ed.currentPage.lines.elementAt(1));
			assertEquals(PATH + "go(Ljava/lang/String;)I", ed.currentPage.getMethodPath());
			assertEquals(17, ed.currentPage.accessFlags);
			assertEquals(options[2] ? 9 : 3, ed.currentPage.maxStack);
			assertEquals(options[3], ed.currentPage.exceptions[0].catchType == 0);
		}
		// After the imports, the class file on disk and the methods list carry the new name and
		// flags.
		ClassFile cf = read(new File(dir, CLASS));
		assertEquals(PATH + "go(Ljava/lang/String;)I 17", cf.getClassName() + "/" + cf.getMethodName(1) + cf.getMethodDescriptor(1) + " " + cf.getMethodAccessFlags(1));
		assertEquals("go(Ljava/lang/String;)I", app.methodList.getString(1));
	}

	@Test
	public void exceptionsLimitsAndAccessFlagsFromTheEditor() throws Exception {
		File dir = folder("members");
		open("members", CLASS, RUN);
		menu(51);
		assertArrayEquals(new String[] { "java/lang/ArithmeticException" }, MidletHarness.rows(await(ExceptionHandlerList.class)));
		MidletHarness.choose("java/lang/ArithmeticException");
		MidletHarness.waitFor(ed);
		// The handler list moves the cursor to the handler's first instruction, which stores the
		// exception into local 2.
		assertEquals(lineWith("astore_2"), ed.currentPage.getCurrentLine());

		menu(52);
		await(Form.class);
		MidletHarness.type("MaxStack", "");
		// An empty MaxStack is refused and the limits form stays shown.
		MidletHarness.command(27);
		assertTrue(MidletHarness.current() instanceof LimitsForm);
		MidletHarness.type("MaxStack", "7");
		MidletHarness.type("MaxLocals", "4");
		MidletHarness.command(27);
		MidletHarness.waitFor(ed);

		menu(53);
		await(Form.class);
		MidletHarness.command(29);
		MidletHarness.waitFor(ed);
		menu(53);
		await(Form.class);
		// The first and fifth flags are public (1) and final (16), giving 17.
		MidletHarness.check("AccessFlags", new boolean[] { true, false, false, false, true, false, false, false, false });
		MidletHarness.type("Name", "go");
		MidletHarness.command(27);
		MidletHarness.waitFor(ed);
		assertEquals(PATH + "go(Ljava/lang/String;)I", ed.currentPage.getMethodPath());
		assertEquals(17, ed.currentPage.accessFlags);
		assertEquals("go(Ljava/lang/String;)I", app.methodList.getString(1));

		menu(11);
		// Saving ends when the saved flag is set and no assembling thread is left.
		MidletHarness.waitUntil(() -> app.saved && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ResourceActionThread));
		ClassFile cf = read(new File(dir, CLASS));
		assertEquals("go17", cf.getMethodName(1) + cf.getMethodAccessFlags(1));
		assertEquals(7, cf.getMaxStack(1));
		assertEquals(4, cf.getMaxLocals(1));
	}

	@Test
	public void documentsListCloseAndTheTextPageKeptAcrossRuns() throws Exception {
		folder("docs");
		menu(24);
		for (String m : new String[] { RUN, "helper()V", "<init>()V" }) {
			open("docs", CLASS, m);
		}
		menu(25);
		// The documents list shows method paths in the order they were opened.
		assertArrayEquals(new String[] { PATH + RUN, PATH + "helper()V", PATH + "<init>()V" }, MidletHarness.rows(await(ChoiceList.class)));
		MidletHarness.choose(PATH + RUN);
		MidletHarness.waitFor(ed);
		assertEquals(0, ed.currentIndex);
		menu(25);
		await(ChoiceList.class);
		MidletHarness.select(PATH + "helper()V");
		// Command 158 closes the selected document and the list stays shown without it.
		MidletHarness.command(158);
		assertArrayEquals(new String[] { PATH + RUN, PATH + "<init>()V" }, MidletHarness.rows((ChoiceList) MidletHarness.current()));
		MidletHarness.command(29);
		MidletHarness.waitFor(ed);
		assertEquals("run", ed.currentPage.methodName);
		menu(22);
		// Item 22 closes the current page and leaves the remaining one current.
		assertEquals("<init>", ed.currentPage.methodName);
		assertEquals(1, ed.pages.size());
		open("docs", CLASS, "helper()V");
		// Item 23 closes every page but the current one.
		menu(23);
		assertEquals("helper", ed.currentPage.methodName);
		assertEquals(1, ed.pages.size());
		menu(24);
		assertEquals(0, ed.pages.size());
		MidletHarness.waitFor(app.startScreen);

		menu(26);
		MidletHarness.waitFor(ed);
		// Item 26 shows the text page, which has no index among the method pages.
		assertEquals(-1, ed.currentIndex);
		ed.currentPage.setCursorPosition(0, 0);
		ed.currentPage.insertText("kept\nnotes ");
		// Leaving runs destroyApp (then notifyDestroyed, which would end the shared MIDlet); the next
		// start loads the settings and fills the text page from them.
		app.destroyApp(true);
		// templateText is cleared first so the check sees only what load restores.
		Settings.templateText = "";
		Settings.load();
		menu(22);
		assertEquals("kept", ed.currentPage.lines.elementAt(0));
		assertTrue(ed.currentPage.getText().startsWith("kept\nnotes "));
	}

	@Test
	public void instructionHelpOpcodeListReferencesAndClassView() throws Exception {
		folder("refs");
		open("refs", CLASS, RUN);
		ed.currentPage.setCursorPosition(0, lineWith("helper()V"));
		menu(63);
		assertTrue(viewerText().startsWith("Instruction:invokevirtual0xB6"));
		back();
		// Instructions joined by & share a line; the help covers both, wide first.
		ed.currentPage.lines.setElementAt("  wide&iinc 1 1000", 0);
		ed.currentPage.setCursorPosition(0, 0);
		menu(63);
		String help = viewerText();
		assertTrue(help, help.startsWith("Instruction:wide0xC4") && help.indexOf("Instruction:iinc0x84") > 0);
		back();

		menu(71);
		await(ChoiceList.class);
		MidletHarness.select("ineg");
		MidletHarness.command(176);
		MidletHarness.waitFor(ed);
		// Command 176 inserts the selected mnemonic at the cursor, column 0, with no separator.
		assertEquals("ineg  wide&iinc 1 1000", ed.currentPage.lines.elementAt(0));
		menu(71);
		ChoiceList opcodes = await(ChoiceList.class);
		MidletHarness.command(123);
		await(Form.class);
		MidletHarness.type(Main.strings.getString(5), "ladd");
		MidletHarness.command(27);
		assertTrue(viewerText().startsWith("Instruction:ladd0x61"));
		MidletHarness.key(-7);
		MidletHarness.waitUntil(() -> MidletHarness.current() instanceof ChoiceList && MidletHarness.current() != opcodes);

		// open reference: the invoked method opens in the editor, a field is selected in the fields list
		open("refs", CLASS, RUN);
		ed.currentPage.setCursorPosition(0, lineWith("helper()V"));
		menu(61);
		assertEquals(PATH + "helper()V", ed.currentPage.getMethodPath());
		ed.currentPage.setCursorPosition(0, lineWith("invokeinterface"));
		menu(61);
		assertEquals("MethodEditorToolsTest$Job/work()V", ed.currentPage.getMethodPath());
		open("refs", CLASS, RUN);
		ed.currentPage.setCursorPosition(0, lineWith("getfield"));
		menu(61);
		MidletHarness.waitFor(app.fieldList);
		assertEquals("count I", app.fieldList.getString(app.fieldList.getSelectedIndex()));

		// class view, while another class is open
		open("refs", "ClassFileFixture.class", null);
		MidletHarness.command(117);
		MidletHarness.waitFor(ed);
		menu(8);
		MidletHarness.waitFor(app.methodList);
		assertEquals("MethodEditorToolsTest$Sample", app.methodList.getTitle());
		assertEquals(RUN, app.methodList.getString(app.methodList.getSelectedIndex()));
	}

	@Test
	public void infoHelpHomepageDisplayOptionsAndColourPicker() throws Exception {
		folder("view");
		open("view", CLASS, RUN);
		menu(65);
		assertTrue(viewerText().indexOf(PATH + RUN) > 0);
		back();
		menu(73);
		assertEquals(Main.strings.getString(163), await(TextViewer.class).getTitle());
		assertEquals(StringUtils.fromBytes(Main.loadResource(6)).replaceAll("\\s", ""), viewerText());
		back();

		// the emulator would hand the URL to a desktop browser: a stand-in records it instead
		MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		String[] request = new String[1];
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { MicroEmulator.class },
				(p, m, a) -> m.getName().equals("platformRequest") ? (request[0] = (String) a[0]) == null : m.invoke(emulator, a)));
		try {
			menu(74);
		} finally {
			// Restored in finally so later tests keep the real emulator even if the menu fails.
			MIDletBridge.setMicroEmulator(emulator);
		}
		assertEquals(StringUtils.fromBytes(Main.loadResource(4)), request[0]);

		menu(75);
		await(Form.class);
		MidletHarness.check("", new boolean[] { true, true, true, true });
		MidletHarness.type(Main.strings.getString(174), "128");
		MidletHarness.type(Main.strings.getString(175), "336699");
		MidletHarness.type(Main.strings.getString(225), "100");
		MidletHarness.command(27);
		MidletHarness.waitFor(ed);
		assertTrue(Settings.syntaxHighlighting && Settings.useBackground && Settings.showByteOffsets && Settings.touchPanel);
		// The keyboard height of 100 places its top 100 pixels above the canvas bottom.
		assertEquals(ed.getHeight() - 100, MidletHarness.get(ed, "keyboardTop"));
		Image im = Image.createImage(ed.getWidth(), ed.getHeight());
		ed.drawContent(im.getGraphics());
		assertTrue(IntStream.of(pixels(im)).anyMatch(p -> (p & 0xFFFFFF) == 0x0000C0)); // a mnemonic
		ed.paint(im.getGraphics());
		// the grey gutter 0xE0E0E0 behind the background colour 0x336699 of alpha 128
		int px = pixels(im)[ed.getWidth() * ed.getHeight() / 2 + 1];
		assertEquals(0x89, px >> 16 & 0xFF, 2);
		assertEquals(0xA3, px >> 8 & 0xFF, 2);
		assertEquals(0xBC, px & 0xFF, 2);

		ed.currentPage.setCursorPosition(0, 1);
		menu(64);
		await(ColorPickerCanvas.class);
		MidletHarness.key('8');
		MidletHarness.key('6');
		MidletHarness.key(-5);
		MidletHarness.waitFor(ed);
		// 16 << 8 | 10 is 4106; the picked colour's value goes in as decimal at the cursor, before
		// the line's text.
		assertEquals(String.valueOf(16 << 8 | 10) + "  bipush 10", ed.currentPage.lines.elementAt(1));
	}

	@Test
	public void screenshotIsAPngOfTheEditorInTheBrowsersFolder() throws Exception {
		File dir = folder("shot");
		open("shot", CLASS, RUN);
		menu(72);
		// The file is written off the event thread, so its appearance and then the message naming
		// its path are awaited.
		MidletHarness.waitUntil(() -> dir.list((d, n) -> n.endsWith(".png")).length == 1);
		File png = dir.listFiles((d, n) -> n.endsWith(".png"))[0];
		MidletHarness.waitUntil(() -> message().equals("c/tools/shot/" + png.getName()));
		BufferedImage shot = ImageIO.read(png);
		assertEquals(ed.getWidth(), shot.getWidth());
		assertEquals(ed.getHeight(), shot.getHeight());
		Image im = Image.createImage(ed.getWidth(), ed.getHeight());
		ed.drawContent(im.getGraphics());
		// The PNG holds exactly the pixels drawContent draws.
		assertArrayEquals(pixels(im), shot.getRGB(0, 0, ed.getWidth(), ed.getHeight(), null, 0, ed.getWidth()));
		// noisy pixels, which deflate to more bytes than they take raw
		Image noise = Image.createRGBImage(new java.util.Random(1).ints(64 * 64).toArray(), 64, 64, true);
		shot = ImageIO.read(new java.io.ByteArrayInputStream(PngEncoder.toPng(noise)));
		assertArrayEquals(pixels(noise), shot.getRGB(0, 0, 64, 64, null, 0, 64));
	}
}
