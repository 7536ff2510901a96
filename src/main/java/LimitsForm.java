import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Edits the current method's max stack and max locals, then returns to editor screen 0.
 */
final class LimitsForm extends Form implements CommandListener {

    private Command cancelCommand;
    private Command applyCommand;
    private TextField maxStackField;
    private TextField maxLocalsField;
    private MethodEditor owner;

    /**
     * values must hold at least two entries: max stack first, max locals second.
     */
    LimitsForm(MethodEditor editorOwner, int[] values) {
        super(Main.strings.getString(85));

        // Create commands for saving and canceling the edit operation
        cancelCommand = new Command(Main.strings.getString(29), Command.BACK, 0);
        applyCommand = new Command(Main.strings.getString(27), Command.OK, 0);
        
        // Create input fields for the user (max stack and max locals)
        maxStackField = new TextField("MaxStack", ""+values[0], 500, 2);
        maxLocalsField = new TextField("MaxLocals", ""+values[1], 500, 2);
        
        owner = editorOwner;        
        append(maxStackField);
        append(maxLocalsField);
        addCommand(applyCommand);
        addCommand(cancelCommand);
        
        // Set this class as the input handler for user actions
        setCommandListener(this);
    }

    // Process user actions on the form
    public final void commandAction(Command command, Displayable displayable) {
        // If the user wants to save the new values
        if(command == applyCommand) {
            // Both fields are parsed before either is stored, so a bad field changes nothing.
            try {
                // Convert the input back to integers and update the method's limits
                int maxStack = Integer.parseInt(maxStackField.getString());
                this.owner.editor.currentPage.maxLocals = Integer.parseInt(maxLocalsField.getString());
                this.owner.editor.currentPage.maxStack = maxStack;
                
                // Go back to the previous screen
                this.owner.showScreen(0);
            } catch(Exception e) {
                // A parse failure, such as an empty field, keeps the form open with no message.
                return;
            }
        } 
        // If the user wants to cancel the edit operation
        else if(command == cancelCommand) {
            this.owner.showScreen(0);
        }
    }
}
