/*
 * Drives the editing screens over a ListingScreen of class-file rows. The constructor creates the
 * listing and shows it, showScreen(mode) builds one form or text box per mode and records that
 * mode, and commandAction reads the recorded mode to decide what OK means. Modes 0 to 3 and 6 edit
 * a constant, search, jump to a row, replace text and set the translator id. Mode 4 returns to the
 * listing and shows any pending result message, and mode 5 opens a TranslateScreen. Rows are
 * strings of a type word, a space and a value, and edits go through applyEdit into both the class
 * file and the row text.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class EditorScreen implements CommandListener {
    /**
     * Set on each showScreen call and read by commandAction, so OK always acts on the screen shown
     * last.
     */
    private int screenMode;
    /**
     * Kept apart from searchDirection so the replace form reopens with its own last choice; 1
     * steps backwards, 2 starts from row 0 going forward, and any other value goes forward from
     * the current row.
     */
    private int replaceDirection = 0;
    /**
     * Also read by search(), where 1 steps backwards and any other value steps forwards.
     */
    public int searchDirection = 0;
    /**
     * Shared by the search, replace, go-to and settings forms; whichever form was built last owns
     * it.
     */
    private TextField searchField;
    private TextField replaceField;
    private TextBox editBox;
    private ChoiceGroup optionsChoice;
    private Command backCommand;
    private Command okCommand;
    private Display display;
    private ListingScreen browser;
    Main midlet;
    /**
     * Type word of the row being changed, trailing colon included, set by showScreen(0),
     * showScreen(5) and the replace loop and read by applyEdit to pick the constant kind.
     */
    private String entryType = "";
    /**
     * Starts true so the first return to the listing shows no not-found message; search and
     * replace set it false before scanning.
     */
    private boolean matchFound = true;

    /**
     * Builds the shared OK and Back commands once, wraps classInfo in the listing, and opens on
     * the listing (mode 4).
     */
    public EditorScreen(Main midlet, Vector classInfo) {
        this.midlet = midlet;
        this.display = midlet.display;
        this.backCommand = new Command(Main.strings.getString(91), Command.BACK, 999);
        this.okCommand = new Command(Main.strings.getString(92), Command.OK, 0);
        this.browser = new ListingScreen(this, classInfo);
        this.showScreen(4);
    }

    public final void showScreen(int mode) {
        this.screenMode = mode;
        switch(mode) {
            case 0:
                String line;
                // Splits the current row at its first space; for "Integer_Info: 42" the type is
                // "Integer_Info:" and the box starts with "42".
                int colonPos = (line = this.browser.listState.lines.elementAt(this.browser.listState.getCurrentLine()).toString()).indexOf(" ");
                this.entryType = line.substring(0, colonPos);
                if (this.entryType.equals("Utf8_Info:")) {
                    // Utf8 values get the larger limit and free text (0). Integer uses NUMERIC (2),
                    // which the host checks as an int, so Long and every other type use DECIMAL (5).
                    this.editBox = new TextBox(Main.strings.getString(95), line.substring(colonPos + 1), 50000, 0);
                } else if (!this.entryType.equals("Integer_Info:")) {
                    this.editBox = new TextBox(Main.strings.getString(95), line.substring(colonPos + 1), 5000, 5);
                } else {
                    this.editBox = new TextBox(Main.strings.getString(95), line.substring(colonPos + 1), 5000, 2);
                }

                this.editBox.addCommand(this.okCommand);
                this.editBox.addCommand(this.backCommand);
                this.editBox.setCommandListener(this);
                this.display.setCurrent(this.editBox);
                break;
            case 1:
                Form searchForm = new Form(Main.strings.getString(15));
                this.searchField = new TextField(Main.strings.getString(36), Settings.lastSearch, 100, 0);
                searchForm.append(this.searchField);
                // Choice type 1 is EXCLUSIVE, so one direction is selected at a time, and its
                // index becomes searchDirection on OK.
                this.optionsChoice = new ChoiceGroup(Main.strings.getString(37), 1);
                this.optionsChoice.append(Main.strings.getString(38), null);
                this.optionsChoice.append(Main.strings.getString(39), null);
                this.optionsChoice.append(Main.strings.getString(40), null);
                this.optionsChoice.setSelectedIndex(this.searchDirection, true);
                searchForm.append(this.optionsChoice);
                searchForm.addCommand(this.okCommand);
                searchForm.addCommand(this.backCommand);
                searchForm.setCommandListener(this);
                this.display.setCurrent(searchForm);
                break;
            case 2:
                Form gotoForm = new Form(Main.strings.getString(30));
                // The label shows the highest valid row index, e.g. "(9)" for ten rows; the field
                // takes up to 10 numeric characters.
                this.searchField = new TextField(new StringBuffer(String.valueOf(Main.strings.getString(94))).append("(").append((new Integer(this.browser.listState.lines.size() - 1)).toString()).append(")").toString(), "", 10, 2);
                gotoForm.append(this.searchField);
                gotoForm.addCommand(this.okCommand);
                gotoForm.addCommand(this.backCommand);
                gotoForm.setCommandListener(this);
                this.display.setCurrent(gotoForm);
                break;
            case 3:
                Form replaceForm = new Form(Main.strings.getString(16));
                this.searchField = new TextField(Main.strings.getString(36), Settings.lastSearch, 100, 0);
                replaceForm.append(this.searchField);
                this.replaceField = new TextField(Main.strings.getString(41), Settings.lastReplace, 100, 0);
                replaceForm.append(this.replaceField);
                this.optionsChoice = new ChoiceGroup(Main.strings.getString(37), 1);
                this.optionsChoice.append(Main.strings.getString(38), null);
                this.optionsChoice.append(Main.strings.getString(39), null);
                this.optionsChoice.append(Main.strings.getString(40), null);
                // Preselects the replace form's own remembered direction rather than the search
                // one.
                this.optionsChoice.setSelectedIndex(this.replaceDirection, true);
                replaceForm.append(this.optionsChoice);
                replaceForm.addCommand(this.okCommand);
                replaceForm.addCommand(this.backCommand);
                replaceForm.setCommandListener(this);
                this.display.setCurrent(replaceForm);
                break;
            case 4:
                // The replace count is shown once and then cleared, so a later return to the
                // listing does not repeat it.
                if (this.browser.lastReplaceCount > 0) {
                    this.browser.showMessage((new StringBuffer(String.valueOf(Main.strings.getString(114)))).append(this.browser.lastReplaceCount).append(Main.strings.getString(115)).toString());
                    this.browser.lastReplaceCount = 0;
                }

                // Resetting matchFound here keeps the not-found message to a single showing.
                if (!this.matchFound) {
                    this.matchFound = true;
                    this.browser.showMessage((new StringBuffer(String.valueOf(Main.strings.getString(116)))).append(Settings.lastSearch).toString());
                }

                this.display.setCurrent(this.browser);
                break;
            case 5:
                String currentText = this.browser.listState.lines.elementAt(this.browser.listState.getCurrentLine()).toString();
                // entryType falls back to empty when the row has no space after its first
                // character, and applyEdit then changes nothing for that row.
                this.entryType = currentText.indexOf(' ') > 0 ? currentText.substring(0, currentText.indexOf(' ')) : "";
                String translatedText;
                // Row 0 in browser mode 0 gets text loaded from resource 9, a Utf8 row gets its
                // value after the first space, and any other row gets the last translator input.
                if (this.browser.listState.getCurrentLine() == 0 && this.browser.mode == 0) {
                    translatedText = StringUtils.fromBytes(Main.loadResource(9));
                } else {
                    // 32 is the space character, the same split point used for the type word
                    // above.
                    int pos = currentText.indexOf(32);
                    if (pos > 0 && currentText.startsWith("Utf8_Info:")) {
                        translatedText = currentText.substring(pos + 1);
                    } else {
                        translatedText = Settings.lastInput;
                    }
                }

                this.display.setCurrent(new TranslateScreen(this, translatedText));
                break;
            case 6:
                Form settingsForm = new Form(Main.strings.getString(132));
                this.searchField = new TextField(Main.strings.getString(107), Settings.translatorAppId, 256, 0);
                settingsForm.append(this.searchField);
                settingsForm.addCommand(this.okCommand);
                settingsForm.addCommand(this.backCommand);
                settingsForm.setCommandListener(this);
                this.display.setCurrent(settingsForm);
        }

    }

    /**
     * Marks the document unsaved before checking anything, so a rejected value still clears the
     * saved flag. Numeric kinds are parsed first; if parsing or the class-file setter throws,
     * neither the constant nor the row changes. The row keeps the value as typed, so "1.50" for a
     * Float stays "1.50" rather than the parsed form. An entryType outside the five handled kinds
     * leaves everything as it is.
     */
    private void applyEdit(int cpIndex, String value) {
        this.midlet.saved = false;
        if (this.entryType.equals("Utf8_Info:")) {
            // cpIndex is a list row, and lineAddresses maps it to the constant pool slot. The row is
            // rebuilt as type, space, value so a later first-space split still recovers the value.
            this.midlet.classFile.setUtf8Constant(this.browser.listState.lineAddresses[cpIndex], value);
            this.browser.listState.lines.setElementAt((new StringBuffer(String.valueOf(this.entryType))).append(" ").append(value).toString(), cpIndex);
        } else if (this.entryType.equals("Integer_Info:")) {
            try {
                int intValue = Integer.parseInt(value);
                this.midlet.classFile.setIntegerConstant(this.browser.listState.lineAddresses[cpIndex], intValue);
                this.browser.listState.lines.setElementAt((new StringBuffer(String.valueOf(this.entryType))).append(" ").append(value).toString(), cpIndex);
            } catch (Exception e) {
                // invalid input - ignore
            }
        } else if (this.entryType.equals("Float_Info:")) {
            try {
                float floatValue = Float.parseFloat(value);
                this.midlet.classFile.setFloatConstant(this.browser.listState.lineAddresses[cpIndex], floatValue);
                this.browser.listState.lines.setElementAt((new StringBuffer(String.valueOf(this.entryType))).append(" ").append(value).toString(), cpIndex);
            } catch (Exception e) {
                // invalid input - ignore
            }
        } else if (this.entryType.equals("Long_Info:")) {
            try {
                long longValue = Long.parseLong(value);
                this.midlet.classFile.setLongConstant(this.browser.listState.lineAddresses[cpIndex], longValue);
                this.browser.listState.lines.setElementAt((new StringBuffer(String.valueOf(this.entryType))).append(" ").append(value).toString(), cpIndex);
            } catch (Exception e) {
                // invalid input - ignore
            }
        } else if (this.entryType.equals("Double_Info:")) {
            try {
                double doubleValue = Double.parseDouble(value);
                this.midlet.classFile.setDoubleConstant(this.browser.listState.lineAddresses[cpIndex], doubleValue);
                this.browser.listState.lines.setElementAt((new StringBuffer(String.valueOf(this.entryType))).append(" ").append(value).toString(), cpIndex);
            } catch (Exception e) {
                // invalid input - ignore
            }
        }

    }

    /**
     * Scans one row per step from startIndex, backwards when searchDirection is 1 and forwards
     * otherwise, stopping at the first row containing searchTerm or at either end. Rows are
     * lowercased before the test but searchTerm is used as given. An empty term or an out-of-range
     * start leaves matchFound false, so the listing shown at the end carries the not-found
     * message.
     */
    public final void search(int startIndex, String searchTerm) {
        this.matchFound = false;
        int index = startIndex;

        while(true) {
            if (index >= 0 && index < this.browser.listState.lines.size()) {
                String entry = this.browser.listState.lines.elementAt(index).toString().toLowerCase();
                if (searchTerm.length() == 0) {
                    break;
                }

                if (entry.indexOf(searchTerm) >= 0) {
                    this.matchFound = true;
                    // A match puts the cursor at column 0 of the matching row.
                    this.browser.listState.setCursorPosition(0, index);
                    break;
                }

                if (this.searchDirection == 1) {
                    --index;
                } else {
                    ++index;
                }
                continue;
            }
            break;
        }

        this.showScreen(4);
    }

    public final void commandAction(Command command, Displayable cmdSource) {
        int entryIndex;
        int index;
        String entry;
        if (command == this.okCommand) {
            switch(this.screenMode) {
                case 0:
                    this.applyEdit(this.browser.listState.getCurrentLine(), this.editBox.getString());
                    // Column is the rewritten row's length, placing the cursor after its last
                    // character.
                    this.browser.listState.setCursorPosition(this.browser.listState.lines.elementAt(this.browser.listState.getCurrentLine()).toString().length(), this.browser.listState.getCurrentLine());
                    this.showScreen(4);
                    this.editBox = null;
                    return;
                case 1:
                    this.matchFound = false;
                    this.searchDirection = this.optionsChoice.getSelectedIndex();
                    // Direction 2 restarts from row 0; otherwise the scan includes the current row
                    // itself, e.g. current row 5 with direction 1 checks rows 5, 4, down to 0.
                    entryIndex = this.searchDirection == 2 ? 0 : this.browser.listState.getCurrentLine();

                    // An empty term skips the scan, leaving matchFound false so the listing
                    // reports no match.
                    while(entryIndex < this.browser.listState.lines.size() && entryIndex >= 0 && this.searchField.getString().length() != 0) {
                        entry = this.browser.listState.lines.elementAt(entryIndex).toString().toLowerCase();
                        // Both the row and the term are lowercased, so this search ignores case.
                        if (entry.indexOf(this.searchField.getString().toLowerCase()) >= 0) {
                            this.matchFound = true;
                            this.browser.listState.setCursorPosition(0, entryIndex);
                            break;
                        }

                        if (this.searchDirection == 1) {
                            --entryIndex;
                        } else {
                            ++entryIndex;
                        }
                    }

                    // Stored even when empty or not found, so the next search or replace form
                    // starts with it.
                    Settings.lastSearch = this.searchField.getString();
                    this.showScreen(4);
                    this.searchField = null;
                    return;
                case 2:
                    try {
                        // An index outside 0 to size-1 is ignored but still remembered;
                        // non-numeric text throws before it is remembered, and the listing is
                        // shown either way.
                        if ((entryIndex = Integer.parseInt(this.searchField.getString())) >= 0 && entryIndex < this.browser.listState.lines.size()) {
                            this.browser.listState.setCursorPosition(0, entryIndex);
                        }

                        Settings.lastGotoIndex = this.searchField.getString();
                    } catch (Exception ex) {
                        // invalid index - ignore
                    }

                    this.showScreen(4);
                    this.searchField = null;
                    return;
                case 3:
                    index = 0;
                    this.matchFound = false;
                    this.replaceDirection = this.optionsChoice.getSelectedIndex();
                    // Same starting rule as the search form: direction 2 begins at row 0,
                    // otherwise at the current row.
                    entryIndex = this.replaceDirection == 2 ? 0 : this.browser.listState.getCurrentLine();

                    // Unlike search, replace keeps going to the end in the chosen direction and
                    // rewrites every matching row, not just the first.
                    while(entryIndex < this.browser.listState.lines.size() && entryIndex >= 0 && this.searchField.getString().length() != 0) {
                        entry = this.browser.listState.lines.elementAt(entryIndex).toString();
                        String typePart = entry;
                        String value = entry.substring(entry.indexOf(" ") + 1);
                        // Matching is case-sensitive and looks only at the text after the first
                        // space, so the type word is never replaced.
                        if (value.indexOf(this.searchField.getString()) >= 0) {
                            this.matchFound = true;
                            this.entryType = typePart.substring(0, typePart.indexOf(" "));
                            String replaced = StringUtils.replace(value, this.searchField.getString(), this.replaceField.getString());
                            this.applyEdit(entryIndex, replaced);
                            // Adds the count that StringUtils.replace left in replaceCount, only for
                            // a row that applyEdit rewrote. The cursor ends on the last row matched.
                            if (this.browser.listState.lines.elementAt(entryIndex).equals(this.entryType + " " + replaced)) {
                                index += StringUtils.replaceCount;
                            }
                            this.browser.listState.setCursorPosition(0, entryIndex);
                        }

                        if (this.replaceDirection == 1) {
                            --entryIndex;
                        } else {
                            ++entryIndex;
                        }
                    }

                    // Total substitutions, shown and then cleared by showScreen(4).
                    this.browser.lastReplaceCount = index;
                    Settings.lastSearch = this.searchField.getString();
                    Settings.lastReplace = this.replaceField.getString();
                    this.showScreen(4);
                    this.searchField = null;
                    this.replaceField = null;
                    return;
                case 6:
                    // The translator id is stored as typed, with no check on its content.
                    Settings.translatorAppId = this.searchField.getString();
                    this.showScreen(4);
            }
        } else if (command == this.backCommand) {
            // Back from any screen returns to the listing and drops the input widgets; the next
            // showScreen rebuilds them.
            this.showScreen(4);
            this.searchField = null;
            this.replaceField = null;
            this.editBox = null;
        }

    }

    /**
     * Lets code outside this instance reach the private display, with no other work done.
     */
    static Display getDisplay(EditorScreen screen) {
        return screen.display;
    }

    /**
     * Lets code outside this instance reach the private listing, e.g. to read its rows.
     */
    static ListingScreen getBrowser(EditorScreen screen) {
        return screen.browser;
    }

    /**
     * Uses the entryType that showScreen(5) set from the selected row, so cpIndex must be that
     * row.
     */
    static void editEntry(EditorScreen screen, int cpIndex, String value) {
        screen.applyEdit(cpIndex, value);
    }
}
