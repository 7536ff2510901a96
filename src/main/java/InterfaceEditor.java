import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Interface editing / adding form
 */
final class InterfaceEditor extends Form implements CommandListener{
	/**
	 * Reference to main class
	 */
	private Main main;
	
	private TextField nameField;
	
	private Command okCommand;
	private Command backCommand;
	private boolean creating;
	
	/**
	 * Constructor for editing the selected interface
	 * @param main Main class
	 * @param name Interface name, '/'-separated
	 */
	InterfaceEditor(Main main, String name){
		this(main, name, false);
	}
	
	/**
	 * Constructor for adding an interface
	 */
	InterfaceEditor(Main main){
		this(main, "", true);
	}
	
	private InterfaceEditor(Main main, String name, boolean creating){
		super(Main.strings.getString(creating ? 244 : 243));
		
		this.main = main;
		this.creating = creating;
		this.nameField = new TextField("Name", name, 500, TextField.ANY);
		this.backCommand = new Command(Main.strings.getString(29), Command.BACK, 0);
		this.okCommand = new Command(Main.strings.getString(27), Command.OK, 0);
		
		this.append(this.nameField);
		this.addCommand(this.okCommand);
		this.addCommand(this.backCommand);
		this.setCommandListener(this);
	}
	
	public final void commandAction(Command command, Displayable display) {
		if(command == this.okCommand){
			String name = this.nameField.getString();
			// Adds the Utf8 and the class constant, and returns the class constant's index.
			int classIndex = this.main.classFile.addConstant(new TypeRef(name));
			// List rows follow the interface order of the class file.
			if(this.creating){
				this.main.classFile.addInterface(classIndex);
				this.main.interfacesList.setSelectedIndex(this.main.interfacesList.append(name, this.main.icons[11]), true);
			}
			else{
				int row = this.main.interfacesList.getSelectedIndex();
				this.main.classFile.setInterface(row, classIndex);
				this.main.interfacesList.set(row, name, this.main.icons[11]);
			}
			this.main.saved = false;
		}
		// Back discards the input and leaves the class file untouched.
		this.main.display.setCurrent(this.main.interfacesList);
	}
}
