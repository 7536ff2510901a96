import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The exception handlers of the method in the editor, one row per entry (filled by MethodEditor).
 * Selecting a row moves the cursor to its handler.
 */
final class ExceptionHandlerList extends ChoiceList implements CommandListener {
	private MethodEditor owner;

	ExceptionHandlerList(MethodEditor owner) {
		super(Main.strings.getString(64));
		this.owner = owner;
		this.addCommand(new Command(Main.strings.getString(29), Command.BACK, 0));
		this.setCommandListener(this);
	}

	/**
	 * Handles its own commands: MethodEditor.commandAction would act on a stale screenId.
	 */
	public final void commandAction(Command command, Displayable display) {
		if (command == defaultSelect) {
			AssemblyEditor doc = this.owner.editor.currentPage;
			int line = StringUtils.indexOf(doc.lineAddresses, doc.exceptions[this.getSelectedIndex()].handlerPc);
			if (line != -1) {
				doc.setCursorPosition(0, line);
			}
		}
		this.owner.showScreen(0);
	}
}
