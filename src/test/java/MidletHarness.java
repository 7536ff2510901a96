import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode inside the test JVM and drives it through its own
 * commands and keys. The phone's file system root is a temporary folder holding the roots c/ and e/.
 */
final class MidletHarness {
	static File home;
	static Main app;

	/** Starts the MIDlet once per JVM and returns it. */
	static synchronized Main start() throws Exception {
		if (app == null) {
			home = new File(System.getProperty("java.io.tmpdir"), "classeditor-test-" + System.nanoTime());
			new File(home, ".microemulator/filesystem/c").mkdirs();
			new File(home, ".microemulator/filesystem/e").mkdirs();
			// The emulator puts the file system root under user.home; the MIDlet reads the locale from the system
			// properties, which the emulator's class loader would otherwise supply.
			System.setProperty("user.home", home.getPath());
			System.setProperty("microedition.locale", "en");
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "Main" });
			for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof Main); i++) {
				Thread.sleep(50);
			}
			app = (Main) MIDletBridge.getCurrentMIDlet();
			waitFor(app.startScreen);
		}
		return app;
	}

	/** The folder that the phone sees as file:///c/. */
	static File root() {
		return new File(home, ".microemulator/filesystem/c");
	}

	static Displayable current() {
		return Display.getDisplay(app).getCurrent();
	}

	/** Waits until the given screen is current. */
	static void waitFor(Displayable d) throws Exception {
		for (int i = 0; i < 200 && current() != d; i++) {
			Thread.sleep(20);
		}
		if (current() != d) {
			throw new AssertionError("screen " + d + " is not shown; current is " + current());
		}
	}

	/** Fires the command with the given label (a string id of en.lang) on the current screen. */
	static void command(int stringId) throws Exception {
		command(current(), Main.strings.getString(stringId));
	}

	static void command(Displayable d, String label) throws Exception {
		Vector commands = d instanceof ChoiceList ? (Vector) get(d, "commandList") : (Vector) call(d, Displayable.class, "getCommands");
		if (d instanceof ChoiceList && label.equals(List_SELECT)) {
			commands = new Vector();
			commands.addElement(ChoiceList.defaultSelect);
		}
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				CommandListener l = d instanceof ChoiceList ? (CommandListener) get(d, "commandListener") : (CommandListener) call(d, Displayable.class, "getCommandListener");
				l.commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	static final String List_SELECT = "";

	/** Sends a key to the current canvas as its own key handler receives it. */
	static void key(int code) throws Exception {
		Method m = BaseCanvas.class.getDeclaredMethod("onKeyAction", new Class[] { int.class });
		m.setAccessible(true);
		m.invoke(current(), new Object[] { new Integer(code) });
	}

	static Object get(Object o, String name) throws Exception {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object call(Object o, Class c, String name) throws Exception {
		Method m = c.getDeclaredMethod(name, new Class[0]);
		m.setAccessible(true);
		return m.invoke(o, new Object[0]);
	}
}
