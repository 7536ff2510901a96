import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode inside the test JVM (system class loader, in-memory
 * record stores) and drives it through its own commands and keys, as a user would. The phone's file system root is
 * a temporary folder holding the roots c/ and e/; the MIDlet is started once per test JVM.
 */
final class MidletHarness {
	static File home;
	static Main app;
	/** The rows that the file browser showed when the MIDlet had started. */
	static String[] startRows;

	/** Starts the MIDlet once per JVM and returns it, showing the file browser. */
	static synchronized Main start() throws Exception {
		if (app == null) {
			home = new File(System.getProperty("java.io.tmpdir"), "classeditor-test-" + System.nanoTime());
			new File(home, ".microemulator/filesystem/c").mkdirs();
			new File(home, ".microemulator/filesystem/e").mkdirs();
			// The emulator puts the file system root under user.home; the MIDlet reads the locale from the system
			// properties, which the emulator's own class loader would otherwise supply.
			System.setProperty("user.home", home.getPath());
			System.setProperty("microedition.locale", "en");
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "Main" });
			waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Main);
			app = (Main) MIDletBridge.getCurrentMIDlet();
			waitFor(app.startScreen);
			startRows = rows(app.startScreen);
		}
		return app;
	}

	/** The host folder that the phone sees as file:///c/. */
	static File root() {
		return new File(home, ".microemulator/filesystem/c");
	}

	static Displayable current() {
		return Display.getDisplay(app).getCurrent();
	}

	static void show(Displayable d) throws Exception {
		app.display.setCurrent(d);
		waitFor(d);
	}

	static void waitUntil(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out; current screen is " + current());
		}
	}

	/** Waits until the given screen is current. */
	static void waitFor(Displayable d) throws Exception {
		waitUntil(() -> current() == d);
	}

	/** Shows the file browser on the given folder ("/" is the list of roots, "c/dir/" a folder). */
	static FileBrowser browse(String path) throws Exception {
		FileBrowser fb = app.startScreen;
		fb.currentPath = path;
		Method m = FileBrowser.class.getDeclaredMethod("refreshList");
		m.setAccessible(true);
		m.invoke(fb);
		show(fb);
		return fb;
	}

	/** The labels of a list's rows. */
	static String[] rows(ChoiceList list) {
		String[] rows = new String[list.getSize()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = list.getString(i);
		}
		return rows;
	}

	/** Selects the row with the given label in the current list. */
	static ChoiceList select(String label) throws Exception {
		ChoiceList list = (ChoiceList) current();
		for (int i = 0; i < list.getSize(); i++) {
			if (list.getString(i).equals(label)) {
				list.setSelectedIndex(i, true);
				return list;
			}
		}
		throw new AssertionError("no row " + label + " in " + String.join("|", rows(list)));
	}

	/** Selects a row of the current list and fires the list's default (select) command on it. */
	static void choose(String label) throws Exception {
		ChoiceList list = select(label);
		Command c = (Command) get(list, "defaultCommand");
		listener(list).commandAction(c == null ? ChoiceList.defaultSelect : c, list);
	}

	/** Fires the command labelled with the given string id on the current screen. */
	static void command(int stringId) throws Exception {
		command(Main.strings.getString(stringId));
	}

	/** Fires the command with the given label on the current screen. */
	static void command(String label) throws Exception {
		Displayable d = current();
		Vector commands = d instanceof ChoiceList ? (Vector) get(d, "commandList") : (Vector) call(d, Displayable.class, "getCommands");
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				listener(d).commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	static CommandListener listener(Displayable d) throws Exception {
		return d instanceof ChoiceList ? (CommandListener) get(d, "commandListener") : (CommandListener) call(d, Displayable.class, "getCommandListener");
	}

	/** The item of the current form with the given label. */
	static Item item(String label) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			if (label.equals(form.get(i).getLabel())) {
				return form.get(i);
			}
		}
		throw new AssertionError("no item " + label + " on " + form.getTitle());
	}

	/** Types a value into the text field with the given label of the current form. */
	static void type(String label, String value) {
		((TextField) item(label)).setString(value);
	}

	/** Sets the choices of the choice group with the given label of the current form. */
	static void check(String label, boolean[] flags) {
		((ChoiceGroup) item(label)).setSelectedFlags(flags);
	}

	/** The text of the alert now shown. */
	static String alertText() throws Exception {
		waitUntil(() -> current() instanceof Alert);
		return ((Alert) current()).getString();
	}

	/** Sends a key to the current canvas as its own key handler receives it. */
	static void key(int code) throws Exception {
		Method m = BaseCanvas.class.getDeclaredMethod("onKeyAction", new Class[] { int.class });
		m.setAccessible(true);
		m.invoke(current(), new Object[] { Integer.valueOf(code) });
	}

	static Object get(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object call(Object o, Class<?> c, String name) throws Exception {
		Method m = c.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(o);
	}
}
