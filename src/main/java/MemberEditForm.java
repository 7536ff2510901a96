import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Field editing / creating form
 */
final class MemberEditForm extends Form implements CommandListener{
	/**
	 * Reference to main class
	 */
	private Main main;
	
	private ChoiceGroup accessFlagsGroup;
	private TextField nameField;
	private TextField descriptorField;
	
	private Command okCommand;
	private Command backCommand;
	private boolean creating;
	/** The flag bits that the choices do not show, kept as they were */
	private int otherFlags;
	
	/**
	 * Constructor for editing existing fields
	 * @param main Main class
	 * @param accessFlags Access flags
	 * @param name Name
	 * @param descriptor Descriptor
	 */
	MemberEditForm(Main main, int accessFlags, String name, String descriptor){
		super(Main.strings.getString(83));
		
		this.main = main;
		// Choice order maps to flag bits 0x1, 0x2, 0x4, 0x8, 0x10, 0x40, 0x80. The flag setup
		// below and getAccessFlags both depend on this order.
		this.accessFlagsGroup = new ChoiceGroup("AccessFlags", Choice.MULTIPLE, new String[]{"public","private","protected","static","final","volatile","transient"}, null);
		this.backCommand = new Command(Main.strings.getString(29), Command.BACK, 0);
		this.okCommand = new Command(Main.strings.getString(27), Command.OK, 0);
		this.creating = false;
		
		// Access flag bits in the order of the choice entries
		boolean[] flags = new boolean[this.accessFlagsGroup.size()];
		// Only these seven bits are shown. getAccessFlags adds the choices to the other bits,
		// which are kept as they were.
		this.otherFlags = accessFlags & ~0xDF;
		if((accessFlags & 1) > 0){
			flags[0] = true;
		}
		if((accessFlags & 2) > 0){
			flags[1] = true;
		}
		if((accessFlags & 4) > 0){
			flags[2] = true;
		}
		if((accessFlags & 8) > 0){
			flags[3] = true;
		}
		if((accessFlags & 0x10) > 0){
			flags[4] = true;
		}
		if((accessFlags & 0x40) > 0){
			flags[5] = true;
		}
		if((accessFlags & 0x80) > 0){
			flags[6] = true;
		}
		this.accessFlagsGroup.setSelectedFlags(flags);
		
		// Up to 500 characters with constraint 0, which allows any input.
		this.nameField = new TextField("Name", name, 500, 0);
		this.descriptorField = new TextField("Descriptor", descriptor, 500, 0);
		
		this.append(this.accessFlagsGroup);
		this.append(this.nameField);
		this.append(this.descriptorField);
		
		this.addCommand(this.okCommand);
		this.addCommand(this.backCommand);
		
		this.setCommandListener(this);
	}
	
	/**
	 * Constructor for creating new fields
	 */
	MemberEditForm(Main main){
		super(Main.strings.getString(70));
		
		this.main = main;
		this.accessFlagsGroup = new ChoiceGroup("AccessFlags", Choice.MULTIPLE, new String[]{"public","private","protected","static","final","volatile","transient"}, null);
		this.backCommand = new Command(Main.strings.getString(29), Command.BACK, 0);
		this.okCommand = new Command(Main.strings.getString(27), Command.OK, 0);
		this.creating = true;
		
		// Starting values offered for a new field.
		this.nameField = new TextField("Name", "myField", 500, 0);
		this.descriptorField = new TextField("Descriptor", "Ljava/lang/String;", 500, 0);
		
		this.append(this.accessFlagsGroup);
		this.append(this.nameField);
		this.append(this.descriptorField);
		
		this.addCommand(this.okCommand);
		this.addCommand(this.backCommand);
		
		this.setCommandListener(this);
	}
	
	/**
	 * Inverse of the constructor mapping: each selected choice adds its bit to the bits not shown,
	 * for example public plus static gives 0x9 for a new field.
	 */
	private int getAccessFlags(){
		boolean[] selectedValues = new boolean[this.accessFlagsGroup.size()];
		this.accessFlagsGroup.getSelectedFlags(selectedValues);
		
		int accessFlags = this.otherFlags;
		for(int i = 0; i < selectedValues.length; i++){
			if(selectedValues[i]){
				switch(i){
					case 0:
						accessFlags |= 1;
						break;
					case 1:
						accessFlags |= 2;
						break;
					case 2:
						accessFlags |= 4;
						break;
					case 3:
						accessFlags |= 8;
						break;
					case 4:
						accessFlags |= 0x10;
						break;
					case 5:
						accessFlags |= 0x40;
						break;
					case 6:
						accessFlags |= 0x80;
						break;
				}
			}
		}
		
		return accessFlags;
	}
	
	public final void commandAction(Command command, Displayable display) {
		// Editing applies to the entry currently selected in fieldList; that index is used for
		// both the class file and the list.
		if(command == this.okCommand && !this.creating){
			int selectedIndex = this.main.fieldList.getSelectedIndex();
			// New Utf8 constants are added for name and descriptor before setFieldInfo receives
			// their indexes.
			this.main.classFile.setFieldInfo(selectedIndex, this.getAccessFlags(), this.main.classFile.addConstant(new Utf8Constant(this.nameField.getString())), this.main.classFile.addConstant(new Utf8Constant(this.descriptorField.getString())));
			// The list label is the name, a space, then the descriptor, shown with icon 4.
			this.main.fieldList.set(selectedIndex, new StringBuffer(String.valueOf(this.nameField.getString())).append(" ").append(this.descriptorField.getString()).toString(), this.main.icons[4]);
			this.main.display.setCurrent(this.main.fieldList);
			
			// Any confirmed change marks the class as unsaved.
			this.main.saved = false;
		}
		else if(command == this.okCommand && this.creating){
			AttributeBlock newField = new AttributeBlock(this.getAccessFlags(), this.main.classFile.addConstant(new Utf8Constant(this.nameField.getString())), this.main.classFile.addConstant(new Utf8Constant(this.descriptorField.getString())));
			this.main.classFile.addField(newField);
			// The new entry is appended and then selected so it is visible on return.
			int index = this.main.fieldList.append(new StringBuffer(String.valueOf(this.nameField.getString())).append(" ").append(this.descriptorField.getString()).toString(), this.main.icons[4]);

			this.main.fieldList.setSelectedIndex(index, true);
			
			this.main.display.setCurrent(this.main.fieldList);
			
			this.main.saved = false;
		}
		else if(command == this.backCommand){
			// Back discards the input and leaves the class file untouched.
			this.main.display.setCurrent(this.main.fieldList);
		}
	}
}
