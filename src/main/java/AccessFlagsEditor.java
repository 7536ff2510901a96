import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Method editing / creating form: access flags, name and descriptor
 */
final class AccessFlagsEditor extends Form implements CommandListener{
	/**
	 * Method flag bits in the order of the choice entries
	 */
	private static final int[] flagBits = {0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x100, 0x400, 0x800};
	
	private Main main;
	
	private ChoiceGroup accessFlagsGroup;
	private TextField nameField;
	private TextField descriptorField;
	
	private Command okCommand;
	private Command backCommand;
	/**
	 * 0 creates a method, 1 edits the method selected in the class view, 2 the method open in the
	 * method editor
	 */
	private byte mode;
	
	/**
	 * Constructor for editing existing methods
	 * @param main Main class
	 * @param accessFlags Access flags
	 * @param name Name
	 * @param descriptor Descriptor
	 * @param mode 1 from the class view's methods list, 2 from the method editor
	 */
	AccessFlagsEditor(Main main, int accessFlags, String name, String descriptor, byte mode){
		super(Main.strings.getString(mode == 0 ? 68 : 63));
		
		this.main = main;
		this.mode = mode;
		this.accessFlagsGroup = new ChoiceGroup("AccessFlags", Choice.MULTIPLE, new String[]{"public","private","protected","static","final","synchronized","native","abstract","strict"}, null);
		this.backCommand = new Command(Main.strings.getString(29), Command.BACK, 0);
		this.okCommand = new Command(Main.strings.getString(27), Command.OK, 0);
		
		for(int i = 0; i < flagBits.length; i++){
			this.accessFlagsGroup.setSelectedIndex(i, (accessFlags & flagBits[i]) != 0);
		}
		
		this.nameField = new TextField("Name", name, 500, TextField.ANY);
		this.descriptorField = new TextField("Descriptor", descriptor, 500, TextField.ANY);
		
		this.append(this.accessFlagsGroup);
		this.append(this.nameField);
		this.append(this.descriptorField);
		
		this.addCommand(this.okCommand);
		this.addCommand(this.backCommand);
		
		this.setCommandListener(this);
	}
	
	/**
	 * Constructor for creating new methods
	 */
	AccessFlagsEditor(Main main){
		this(main, 0, "myMethod", "()V", (byte) 0);
	}
	
	private int getAccessFlags(){
		int accessFlags = 0;
		for(int i = 0; i < flagBits.length; i++){
			if(this.accessFlagsGroup.isSelected(i)){
				accessFlags |= flagBits[i];
			}
		}
		return accessFlags;
	}
	
	/**
	 * The Code attribute of a new method: return, or a zero or null constant and the matching return.
	 * max_locals covers this (unless static) and the parameters, long and double taking two slots.
	 */
	private static CodeAttribute newCode(ClassFile classFile, int accessFlags, String descriptor){
		int end = descriptor.indexOf(')');
		int maxLocals = (accessFlags & 0x8) == 0 ? 1 : 0;
		for(int i = descriptor.indexOf('(') + 1; i < end; i++, maxLocals++){
			char c = descriptor.charAt(i);
			if(c == 'J' || c == 'D'){
				maxLocals++;
			}
			while(c == '['){
				c = descriptor.charAt(++i);
			}
			if(c == 'L'){
				i = descriptor.indexOf(';', i);
			}
		}
		int[] code;
		int maxStack = 1;
		switch(descriptor.charAt(end + 1)){
			case 'V': code = new int[]{0xb1}; maxStack = 0; break; // return
			case 'J': code = new int[]{0x09, 0xad}; maxStack = 2; break; // lconst_0, lreturn
			case 'D': code = new int[]{0x0e, 0xaf}; maxStack = 2; break; // dconst_0, dreturn
			case 'F': code = new int[]{0x0b, 0xae}; break; // fconst_0, freturn
			case 'L': case '[': code = new int[]{0x01, 0xb0}; break; // aconst_null, areturn
			default: code = new int[]{0x03, 0xac}; // iconst_0, ireturn
		}
		return new CodeAttribute(classFile.addConstant(new Utf8Constant("Code")), maxStack, maxLocals, code);
	}
	
	public final void commandAction(Command command, Displayable display) {
		if(command == this.okCommand){
			String name = this.nameField.getString();
			String descriptor = this.descriptorField.getString();
			int accessFlags = this.getAccessFlags();
			AssemblyEditor doc = this.main.controller.editor.currentPage;
			// The method open in the editor may belong to another class than the class view's.
			if(this.mode == 2 && !doc.filePath.equals(this.main.filePath)){
				this.main.openClassFile(doc.filePath);
				this.main.fillMethodList();
			}
			ClassFile classFile = this.main.classFile;
			int nameIndex = classFile.addConstant(new Utf8Constant(name));
			int descriptorIndex = classFile.addConstant(new Utf8Constant(descriptor));
			if(this.mode == 0){
				// A new method gets an empty Exceptions attribute and, unless it is abstract or native, a Code
				// attribute with the shortest body that returns its type.
				Attribute exceptions = new ExceptionsAttribute(classFile.addConstant(new Utf8Constant("Exceptions")), (byte) 0);
				Attribute[] attributes = (accessFlags & 0x500) == 0 ? new Attribute[]{exceptions, newCode(classFile, accessFlags, descriptor)} : new Attribute[]{exceptions};
				classFile.addMethod(new MemberInfo(accessFlags, nameIndex, descriptorIndex, attributes.length, attributes));
				int row = this.main.methodList.append(name + descriptor, this.main.icons[5]);
				this.main.methodList.setSelectedIndex(row, true);
				// Keeps mapped rows aligned with method indexes
				if(this.main.useMapping){
					this.main.mapping.push(classFile.getMethodCount() - 1);
				}
			}
			else{
				// Mode 1: Main resolved the selected row to a method index before opening this form.
				int method = this.mode == 1 ? Main.getSelectedIndex(this.main) : doc.methodIndex;
				classFile.setMethodInfo(method, accessFlags, nameIndex, descriptorIndex);
				this.main.methodList.set(this.mode == 1 ? this.main.methodList.getSelectedIndex() : this.main.useMapping ? this.main.mapping.indexOf(method) : method, name + descriptor, this.main.icons[5]);
				if(this.mode == 2){
					// The document keeps the new path, or assembleMethod would no longer accept it.
					doc.accessFlags = accessFlags;
					doc.methodName = name;
					doc.descriptor = descriptor;
				}
			}
			this.main.saved = false;
		}
		// Back leaves the class file untouched.
		if(this.mode == 2){
			this.main.controller.showScreen(0);
		}
		else{
			this.main.display.setCurrent(this.main.methodList);
		}
	}
}
