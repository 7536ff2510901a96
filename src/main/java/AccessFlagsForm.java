/*
 * Edits the loaded class's access flags, its name and its superclass name in a form whose save
 * command writes them back to owner.classFile and whose cancel command drops them. The constructor
 * maps each flag bit to one of seven checkboxes and fills the text fields with the names in slash
 * form. The save handler rebuilds the flag word from the same checkbox order, so the two mappings
 * must change together.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class AccessFlagsForm
extends Form
implements CommandListener
{
	private ChoiceGroup flagGroup;
	private Command saveCommand;
	private Command cancelCommand;
	private TextField nameField;
	private TextField superField;
	private Main owner;
	
	public AccessFlagsForm(Main owner)
	{
		super(Main.strings.getString(157));
		this.owner=owner;
		flagGroup=new ChoiceGroup("AccessFlags",
								  ChoiceGroup.MULTIPLE,
								  new String[] {
									  "public", "final", "super","interface",
									  "abstract", "annotation","enum"},
								  null);
		cancelCommand=new Command(Main.strings.getString(29),
								  Command.BACK,0);
		saveCommand=new Command(Main.strings.getString(27),
								Command.OK,0);
		int flags=owner.classFile.getAccessFlags();
		boolean[] sflags=new boolean[flagGroup.size()];
		// The masks are the JVM class access flags in checkbox order: public 0x1, final 0x10,
		// super 0x20, interface 0x200, abstract 0x400, annotation 0x2000, enum 0x4000; other bits
		// are not shown.
		if ((flags&0x1)>0)
		{
			sflags[0]=true;
		}
		if ((flags&0x10)>0)
		{
			sflags[1]=true;
		}
		if ((flags&0x20)>0)
		{
			sflags[2]=true;
		}
		if ((flags&0x200)>0)
		{
			sflags[3]=true;
		}
		if ((flags&0x400)>0)
		{
			sflags[4]=true;
		}
		if ((flags&0x2000)>0)
		{
			sflags[5]=true;
		}
		if ((flags&0x4000)>0)
		{
			sflags[6]=true;
		}
		flagGroup.setSelectedFlags(sflags);
		
		nameField=new TextField("Name",owner.
								classFile.getClassName().replace('.','/'),
								500,
								TextField.ANY);
		superField=new TextField("Super Class",owner.
								 classFile.getSuperClassName().replace('.','/'),
								 500,
								 TextField.ANY);
		
		
		append(flagGroup);
		append(nameField);
		append(superField);
		addCommand(saveCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}
	
	public void commandAction(Command cmd, Displayable disp)
	{
		if (cmd==saveCommand)
		{
			if (owner.saved)
			{
				owner.saved=false;
			}
			ClassFile cf=owner.classFile;
			// Starts from zero, so any bit with no checkbox is cleared on save; for example,
			// ticking public and super gives 0x21.
			int flags=0;
			boolean[] sflags=new boolean[flagGroup.size()];
			flagGroup.getSelectedFlags(sflags);
			for (int i=0;i<sflags.length;i++)
			{
				if (sflags[i])
				{
					switch (i)
					{
						case 0:
							flags|=0x1;
							break;
						case 1:
							flags|=0x10;
							break;
						case 2:
							flags|=0x20;
							break;
						case 3:
							flags|=0x200;
							break;
						case 4:
							flags|=0x400;
							break;
						case 5:
							flags|=0x2000;
							break;
						case 6:
							flags|=0x4000;
							break;
						default: break;
					}
				}
			}
			cf.setAccessFlags(flags);
			
			// Names are stored as typed, and slashes are not turned back into dots.
			owner.classFile.setClassName(nameField.getString());
			owner.classFile.setSuperClassName(superField.getString());
			
			owner.showMainList();
		}
		else if (cmd==cancelCommand)
		{
			owner.showMainList();
		}
	}
}
