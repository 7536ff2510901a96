/*
 * Drives every screen and menu action around the method text editor held in `editor`. `showScreen`
 * records a numeric screen id and builds the matching form, list, text box or viewer.
 * `commandAction` then reads that id and the widget fields to apply the user's input, so a screen
 * must be shown before its commands arrive. `onItemSelected` maps menu action numbers to screens
 * or direct edits. The class also assembles pages into the open class file through
 * `assembleMethods`/`assembleMethod`, and reads and writes method text files whose first line is a
 * `Key:value|` header.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Menu actions arrive through `onItemSelected` as plain numbers, and commands from the forms built
 * here come back to `commandAction`, because every screen registers this object as its command
 * listener.
 */
public final class MethodEditor implements ItemListener, CommandListener {

   /**
    * The editor canvas with its pages, created in the constructor with this object as owner;
    * showScreen(0) returns the display to it.
    */
   public IconResources editor;
   // id of the screen currently shown
   public int screenId;
   public int searchDirection;
   /**
    * Same meaning as `searchDirection` but kept separately, so the replace form reopens with its
    * own last choice.
    */
   private int replaceDirection;
   /**
    * Cleared at the start of a search or replace and set again on a hit; showScreen(0) reports a
    * miss once, using `Settings.lastSearch`, and then resets it to true.
    */
   private boolean searchFound = true; // is text present or not
   /**
    * Set together with `searchFound` by `searchFrom`, but showScreen(0) never resets it, so the
    * outcome of the last `searchFrom` call stays readable afterwards.
    */
   public boolean matchFound = false; // is text present or not
   /**
    * Shared by screens 5, 10, 15 and 16. Screen 16 and the OK and Back handling for 16 read the
    * list that screen 15 left here, so 15 must have been shown first.
    */
   private ChoiceList listScreen;
   /**
    * The text field of whichever form is current. Search, replace, jump, opcode find, byte jump
    * and display settings all reuse it, and `commandAction` knows which one it holds only through
    * `screenId`.
    */
   private TextField inputField;
   private TextField valueField;
   /**
    * Created only on screen 14 and only when the editor reports pointer events; the OK handling
    * reads it under the same check.
    */
   private TextField keyboardHeightField;
   private TextBox textBox;
   private ChoiceGroup choiceGroup;
   /**
    * Both commands are built once so `commandAction` can recognise them by identity on any screen.
    */
   private Command okCommand;
   private Command backCommand;

   public Display display;
   public Main app;

   /**
    * Back gets priority 999 and OK priority 0; because `commandAction` matches these two by
    * identity before its priority switch, their priorities never reach that switch.
    */
   public MethodEditor(Main p) {
      app = p;
      display = app.display;
      editor = new IconResources(this);
      backCommand = new Command(Main.strings.getString(29), Command.BACK, 999);
      okCommand = new Command(Main.strings.getString(27), Command.OK, 0);
   }

   /**
    * Stores the id before building anything, so later commands are routed by it. Case 13 can
    * switch to 15, which overwrites the id again. An unknown id changes only `screenId` and leaves
    * the display as it is.
    */
   public final void showScreen(int screenId) {
      this.screenId = screenId;
      switch (screenId) {
         case 0:
            // With no pages or no selection, page -1 is selected; elsewhere index -1 marks the
            // page that is saved as plain text instead of being assembled.
            if ((editor.pages.size() == 0) || (editor.currentIndex == -1)) {
               editor.selectPage(-1);
            }
            // Each pending notice from an earlier action is shown once and its flag is cleared, so
            // the next return to the editor shows nothing new.
            if (editor.notFound) {
               editor.notFound = false;
               editor.showMessage(Main.strings.getString(159));
            }
            if (!searchFound) {
               searchFound = true;
               editor.showMessage(Main.strings.getString(116) + Settings.lastSearch);
            }
            // For example, a replace that changed 3 occurrences leaves `lastReplaceCount` at 3;
            // the message shows 3 and the count drops back to 0.
            if (editor.lastReplaceCount > 0) {
               editor.showMessage(Main.strings.getString(114) + editor.lastReplaceCount + Main.strings.getString(115));
               editor.lastReplaceCount = 0;
            }
            display.setCurrent(editor);
            // The widget references of the previous screen are dropped; every other screen creates
            // again the widgets it uses.
            listScreen = null;
            inputField = null;
            valueField = null;
            keyboardHeightField = null;
            textBox = null;
            choiceGroup = null;
            break;

         case 1:
            Form searchForm = new Form(Main.strings.getString(15));
            // Prefilled with the last search string and limited to 100 characters.
            inputField = new TextField(Main.strings.getString(36), Settings.lastSearch, 100, TextField.ANY);
            searchForm.append(inputField);
            choiceGroup = new ChoiceGroup(Main.strings.getString(37), Choice.EXCLUSIVE);
            choiceGroup.append(Main.strings.getString(38), null);
            choiceGroup.append(Main.strings.getString(39), null);
            choiceGroup.append(Main.strings.getString(40), null);
            // Restores the last direction; the value must be 0, 1 or 2 to match the three entries
            // just appended.
            choiceGroup.setSelectedIndex(searchDirection, true);
            searchForm.append(choiceGroup);
            searchForm.addCommand(okCommand);
            searchForm.addCommand(backCommand);
            searchForm.setCommandListener(this);
            display.setCurrent(searchForm);
            break;

         case 2:
            Form replaceForm = new Form(Main.strings.getString(16));
            // The replace form shares the search string with the search form through
            // `Settings.lastSearch`, so either form shows the text last entered in the other.
            inputField = new TextField(Main.strings.getString(36), Settings.lastSearch, 100, TextField.ANY);
            replaceForm.append(inputField);
            valueField = new TextField(Main.strings.getString(41), Settings.lastReplace, 100, TextField.ANY);
            replaceForm.append(valueField);
            choiceGroup = new ChoiceGroup(Main.strings.getString(37), Choice.EXCLUSIVE);
            choiceGroup.append(Main.strings.getString(38), null);
            choiceGroup.append(Main.strings.getString(39), null);
            choiceGroup.append(Main.strings.getString(40), null);
            choiceGroup.setSelectedIndex(replaceDirection, true);
            replaceForm.append(choiceGroup);
            replaceForm.addCommand(okCommand);
            replaceForm.addCommand(backCommand);
            replaceForm.setCommandListener(this);
            display.setCurrent(replaceForm);
            break;

         case 3:
            // The current line is edited in a TextBox limited to 5000 characters. The MIDP TextBox
            // constructor throws for longer text. Priority 31 pastes app.clipboard at the caret.
            textBox = new TextBox(Main.strings.getString(42), editor.currentPage.lines.elementAt(editor.currentPage.getCurrentLine()).toString(), 5000, TextField.ANY);
            textBox.addCommand(okCommand);
            textBox.addCommand(new Command(Main.strings.getString(14), Command.SCREEN, 31));
            textBox.addCommand(backCommand);
            textBox.setCommandListener(this);
            display.setCurrent(textBox);
            break;

         case 4:
            Form jumpForm = new Form(Main.strings.getString(30));
            // The label includes the highest valid line index, size minus one; for a 40-line page
            // it shows 39.
            inputField = new TextField(Main.strings.getString(43)
                                       + (editor.currentPage.lines.size() - 1)
                                       + Main.strings.getString(44), "", 10,
                                       TextField.NUMERIC);
            jumpForm.append(inputField);
            // The byte field's label shows the last entry of `lineAddresses` as it was last
            // computed.
            valueField = new TextField(Main.strings.getString(161)
                                       + editor.currentPage.lineAddresses[editor.currentPage.lineAddresses.length - 1]
                                       + Main.strings.getString(44), "", 10,
                                       TextField.NUMERIC);
            jumpForm.append(valueField);
            jumpForm.addCommand(okCommand);
            jumpForm.addCommand(backCommand);
            jumpForm.setCommandListener(this);
            display.setCurrent(jumpForm);
            break;

         case 5:
            listScreen = new ChoiceList(Main.strings.getString(28));
            // One entry for each of the 256 opcode values, named through `OpcodeTable`, so the
            // list position equals the opcode number used by `Settings.opcodeIndex`.
            for (int i = 0; i < 256; i++) {
               listScreen.append(OpcodeTable.getName(i), app.icons[7]);
            }
            // Reopens on the last opcode looked at; command 51 inserts the selected name and
            // command 52 opens the find-by-name form.
            listScreen.setSelectedIndex(Settings.opcodeIndex, true);
            listScreen.setCounterMode(2);
            listScreen.addCommand(new Command(Main.strings.getString(176), Command.SCREEN, 51));
            listScreen.addCommand(new Command(Main.strings.getString(123), Command.SCREEN, 52));
            listScreen.addCommand(backCommand);
            listScreen.setCommandListener(this);
            display.setCurrent(listScreen);
            break;

         case 6:
            // The help lookup uses the first space-separated token of the trimmed cursor line as
            // the mnemonic, and `readHelpText` reads the opcode index from `Settings`.
            Settings.opcodeIndex = OpcodeTable.getOpcode(Util.split(editor.currentPage.lines.elementAt(editor.currentPage.getCurrentLine()).toString().trim(), " ")[0]);
            StringBuffer sb = new StringBuffer(readHelpText());
            // handle the prefix operator 'wide' and display its help text in addition
            if (Settings.opcodeIndex == 196) {
               // For a token such as `a&b` the part after '&' is looked up, giving `b`. Without a
               // '&', indexOf returns -1 and substring(0) returns the whole token.
               Settings.opcodeIndex = OpcodeTable.getOpcode(Util.split(editor.currentPage.lines.elementAt(editor.currentPage.getCurrentLine()).toString().trim(), " ")[0].substring(
                     Util.split(editor.currentPage.lines.elementAt(editor.currentPage.getCurrentLine()).toString().trim(), " ")[0].indexOf('&') + 1));
               sb.append('\n');
               sb.append(readHelpText());
            }
            // The viewer gets this object and shows the first opcode's help, a newline, then the
            // wrapped opcode's help.
            display.setCurrent(new TextViewer(this, Main.strings.getString(196), sb.toString()));
            break;

         case 7:
            Form findForm = new Form(Main.strings.getString(90));
            // Prefilled with the name of the current opcode and limited to 30 characters.
            inputField = new TextField(Main.strings.getString(5), OpcodeTable.getName(Settings.opcodeIndex), 30, TextField.ANY);
            findForm.append(inputField);
            findForm.addCommand(okCommand);
            findForm.addCommand(backCommand);
            findForm.setCommandListener(this);
            display.setCurrent(findForm);
            break;

         case 8:
            Form optionsForm = new Form(Main.strings.getString(248));
            // Four checkboxes whose indexes 0 to 3 are the order in which the OK handling for
            // screen 8 reads them back into the import settings.
            choiceGroup = new ChoiceGroup(Main.strings.getString(249), Choice.MULTIPLE);
            choiceGroup.append(Main.strings.getString(250), null);
            choiceGroup.setSelectedIndex(0, Settings.importMethodPath);
            choiceGroup.append(Main.strings.getString(63), null);
            choiceGroup.setSelectedIndex(1, Settings.importAccessFlags);
            choiceGroup.append(Main.strings.getString(65), null);
            choiceGroup.setSelectedIndex(2, Settings.importLimits);
            choiceGroup.append(Main.strings.getString(64), null);
            choiceGroup.setSelectedIndex(3, Settings.importExceptions);
            optionsForm.append(choiceGroup);
            optionsForm.addCommand(okCommand);
            optionsForm.addCommand(backCommand);
            optionsForm.setCommandListener(this);
            display.setCurrent(optionsForm);
            break;

         case 9:
            // Addresses are recomputed first so the current-line and last offsets shown below
            // match the current text.
            editor.currentPage.computeLineAddresses();
            Form byteJumpForm = new Form(Main.strings.getString(22));
            // Prefilled with the last offset that parsed and was jumped to successfully.
            inputField = new TextField(Main.strings.getString(87), Settings.lastByteJump, 10, TextField.NUMERIC);
            byteJumpForm.append(inputField);
            // Byte offset of the cursor line, taken from the freshly computed table.
            byteJumpForm.append(Main.strings.getString(88) + new Integer(editor.currentPage.lineAddresses[editor.currentPage.getCurrentLine()]
                                                               ).toString() + "\n");
            // Last entry of the table, shown as the highest offset the page reaches.
            byteJumpForm.append(Main.strings.getString(89) + editor.currentPage.lineAddresses[editor.currentPage.lineAddresses.length - 1] + "\n");
            byteJumpForm.addCommand(okCommand);
            byteJumpForm.addCommand(backCommand);
            byteJumpForm.setCommandListener(this);
            display.setCurrent(byteJumpForm);
            break;

         case 10:
            listScreen = new ChoiceList(Main.strings.getString(162));
            // One row per page, in page order, so a row index is also the page index passed to
            // `selectPage` and `deletePage`.
            for (int i = 0; i < editor.pages.size(); i++) {
               listScreen.append(editor.getPageText(i),
                                  app.icons[5]);
            }
            listScreen.addCommand(new Command(Main.strings.getString(158), Command.SCREEN, 101));
            listScreen.addCommand(backCommand);
            listScreen.setCommandListener(this);
            listScreen.setCounterMode(1);
            // Index -1 is not a list position, so the selection is set only when a real page is
            // current.
            if (editor.currentIndex >= 0) {
               listScreen.setSelectedIndex(editor.currentIndex, true);
            }
            display.setCurrent(listScreen);
            break;

         case 11:
            // Resource 5 is shown when the locale starts with "zh", and resource 6 otherwise.
            display.setCurrent(new TextViewer(this,
                                              Main.strings.getString(163),
                                              StringUtils.fromBytes(Main.loadResource(Main.locale.startsWith("zh") ? 5 : 6)
                                                              )));
            break;

         case 12:
            StringBuffer infoBuff = new StringBuffer();
            // Lists the method path, method index, base directory, the page's class file, the open
            // class file, then the free and total memory.
            infoBuff.append(Main.strings.getString(164) + "\n  " + editor.currentPage.getMethodPath() + "\n");
            infoBuff.append(Main.strings.getString(165) + "\n  " + editor.currentPage.methodIndex + "\n");
            infoBuff.append(Main.strings.getString(166) + "\n  " + app.baseDir + "\n");
            infoBuff.append(Main.strings.getString(167) + "\n  " + editor.currentPage.filePath + "\n");
            infoBuff.append(Main.strings.getString(168) + "\n  " + app.filePath + "\n");
            // A collection is requested first, so the free-memory figure includes less uncollected
            // garbage.
            System.gc();
            infoBuff.append(Main.strings.getString(169) + StringUtils.toKB(Runtime.getRuntime().freeMemory()) + "\n");
            infoBuff.append(Main.strings.getString(170) + StringUtils.toKB(Runtime.getRuntime().totalMemory()) + "\n");
            display.setCurrent(new TextViewer(this, Main.strings.getString(171), infoBuff.toString()));
            break;

         case 13:
            String currentLine = editor.currentPage.lines.elementAt(editor.currentPage.getCurrentLine()).toString();
            // opcode 'tableswitch' (170) or 'lookupswitch' (171) detected
            if ( (currentLine.indexOf(OpcodeTable.getName(170)) >= 0) ||
                (currentLine.indexOf(OpcodeTable.getName(171)) >= 0)) {
               showScreen(15);
               return;
            }
            display.setCurrent(new TextViewer(this,
                                              Main.strings.getString(160) +
                                              "[" + editor.currentPage.getCurrentLine() + "]",
                                              currentLine));
            break;

         case 14:
            Form displayForm = new Form(Main.strings.getString(172));
            // The fourth checkbox exists only on pointer devices, so index 3 is read back only
            // under the same `hasPointerEvents` check.
            choiceGroup = new ChoiceGroup("", Choice.MULTIPLE);
            choiceGroup.append(Main.strings.getString(52), null);
            choiceGroup.setSelectedIndex(0, Settings.syntaxHighlighting);
            choiceGroup.append(Main.strings.getString(173), null);
            choiceGroup.setSelectedIndex(1, Settings.useBackground);
            choiceGroup.append(Main.strings.getString(224), null);
            choiceGroup.setSelectedIndex(2, Settings.showByteOffsets);
            if (editor.hasPointerEvents()) {
               choiceGroup.append(Main.strings.getString(228), null);
               choiceGroup.setSelectedIndex(3, Settings.touchPanel);
            }
            displayForm.append(choiceGroup);
            // Up to three digits; on OK only values from 0 to 255 are stored.
            inputField = new TextField(Main.strings.getString(174), String.valueOf(Settings.backgroundAlpha), 3, TextField.NUMERIC);
            displayForm.append(inputField);
            // `toHexString` drops leading zeros, for example 0x00FF00 gives "ff00", which the loop
            // pads to "00ff00". The field holds six characters, so the colour is expected to fit
            // in 24 bits.
            String colorHex = Integer.toHexString(Settings.backgroundColor);
            // pad the color value to six hex digits
            while (colorHex.length() < 6) {
               colorHex = "0" + colorHex;
            }
            valueField = new TextField(Main.strings.getString(175), colorHex, 6, TextField.ANY);
            displayForm.append(valueField);
            if (editor.hasPointerEvents()) {
               keyboardHeightField = new TextField(Main.strings.getString(225), String.valueOf(Settings.touchPanelHeight), 3, TextField.NUMERIC);
               displayForm.append(keyboardHeightField);
            }
            displayForm.addCommand(okCommand);
            displayForm.addCommand(backCommand);
            displayForm.setCommandListener(this);
            display.setCurrent(displayForm);
            break;

         case 15:
            // The title is the first token of the trimmed line, the first entry is the second
            // token, and the remaining entries are the third token split on commas. For example,
            // "op Label1 0:Label2,1:Label3" gives title "op" with entries "Label1", "0:Label2" and
            // "1:Label3". The line is expected to have at least three tokens.
            listScreen = new ChoiceList(Util.split(editor.currentPage.lines.elementAt(editor.currentPage.getCurrentLine()).toString().trim(), " ")[0]);
            String[] entries = Util.split(editor.currentPage.lines.elementAt(editor.currentPage.getCurrentLine()).toString().trim(), " ");
            listScreen.append(entries[1], null);
            String[] labels = Util.split(entries[2], ",");
            for (int i = 0; i < labels.length; i++) {
               listScreen.append(labels[i], null);
            }
            listScreen.setTitleImage(app.icons[7]);
            listScreen.setCounterMode(1);
            // Priorities 151, 152 and 153 edit, add and delete entries; `commandAction` tells them
            // apart by priority.
            listScreen.addCommand(new Command(Main.strings.getString(1), Command.SCREEN, 151));
            listScreen.addCommand(new Command(Main.strings.getString(246), Command.SCREEN, 152));
            listScreen.addCommand(new Command(Main.strings.getString(130), Command.SCREEN, 153));
            listScreen.addCommand(backCommand);
            listScreen.setCommandListener(this);
            display.setCurrent(listScreen);
            break;

         case 16:
            // Edits the entry selected in the list left by screen 15; on OK, the entry is replaced
            // and the source line is rebuilt.
            textBox = new TextBox(Main.strings.getString(247),
                                  listScreen.getString(listScreen.getSelectedIndex()), 5000, TextField.ANY);
            textBox.addCommand(okCommand);
            textBox.addCommand(backCommand);
            textBox.setCommandListener(this);
            display.setCurrent(textBox);
            break;

         default:
            break;
      }
   }

   /**
    * Reads the localized jvm instructions file and returns the help text of the
    * currently selected opcode
    */
   private String readHelpText() {
      // Stays null if the resource is missing or any step fails, and the caller then gets an empty
      // string.
      String jvmText = null;
      try {
         // read help text from localized resource file
         InputStream resIS = getClass().getResourceAsStream("/res/" + Main.locale + ".jvm");
         // When no file exists for the current locale, the English file is used.
         if (resIS == null) {
            resIS = getClass().getResourceAsStream("/res/en.jvm");
         }
         // `available()` is taken as the whole resource size, and a single `read` fills the
         // buffer.
         byte[] b = new byte[resIS.available()];
         resIS.read(b);
         resIS.close();
         jvmText = new String(b, "UTF-8");
      } catch (Throwable t) {}
      if (jvmText == null) {
         return "";
      }
      // Help lines are split on CRLF, and line n of the resource holds the help for opcode n.
      String[] lines = Util.split(jvmText, "\r\n");
      int index = Settings.opcodeIndex;
      // An index past the last line yields an empty string instead of an exception.
      if (index >= lines.length) {
         return "";
      }
      // display content
      StringBuffer infoBuff = new StringBuffer();
      // Each help line holds at least three '|' fields, and string 7 holds three '|' labels. For
      // example, "x|y|z" becomes "L1: x", "L2: y" and "L3: z", each on its own line.
      String[] labels = Util.split(Main.strings.getString(7), "|");
      String[] values = Util.split(lines[index], "|");
      for (int i = 0; i < 3; i++) {
         infoBuff.append(labels[i] + ": " + values[i] + "\n");
      }
      return infoBuff.toString();
   }

   /**
    * Handle a menu action of the method editor
    */
   public final void onItemSelected(int command) {
      switch (command) {
         case 8:
            showClassView();
            break;

         case 11:
            // With page -1 current, the page text is written to its own path. The message and the
            // confirmation sound appear only when the path is non-empty and the write reports
            // success.
            if (editor.currentIndex == -1) {
               // no method selected: save the plain text file
               if (!editor.currentPage.filePath.equals("") &&
                   FileUtil.writeBytes(editor.currentPage.filePath, StringUtils.toBytes(editor.currentPage.getText()))) {
                  editor.showMessage(Main.strings.getString(178));
                  AlertType.CONFIRMATION.playSound(display);
               }
               break;
            }
            // A method page is assembled on a background thread as a one-element index list.
            assembleMethods(new int[] {editor.currentIndex});
            break;

         case 12:
            if (editor.currentIndex != -1) {
               // The target name keeps the class file path up to its last '.' and appends "&", the
               // method index and ".i". For example, "/a/B.class" with method 3 gives "/a/B&3.i".
               // The path must contain a '.'.
               saveMethodFile(editor.currentPage.filePath.substring(0, editor.currentPage.filePath.lastIndexOf('.')) + "&" + editor.currentPage.methodIndex + ".i");
            }
            break;

         case 13:
            if (editor.currentIndex != -1) {
               // Marks a pending save and remembers the start screen's current path before opening
               // the file browser on the app.
               app.pendingSave = true;
               Settings.lastPath = app.startScreen.currentPath;
               display.setCurrent(new FileBrowser(app));
            }
            break;

         case 21:
            // The template page's text is saved first, then every open document (index 0 to n-1)
            // is assembled.
            if (!editor.templatePage.filePath.equals("") &&
                FileUtil.writeBytes(editor.templatePage.filePath, StringUtils.toBytes(editor.templatePage.getText()))) {
               editor.showMessage(Main.strings.getString(178));
            }
            // assemble all open methods
            int[] all = new int[editor.pages.size()];
            for (int i = 0; i < all.length; i++) {
               all[i] = i;
            }
            assembleMethods(all);
            break;

         case 22:
            // When the template page is current, it is reset before `deletePage` is called with
            // index -1.
            if (editor.currentIndex == -1) {
               editor.resetTemplate();
            }
            editor.deletePage(editor.currentIndex);
            showScreen(0);
            break;

         case 23:
            // Here the template is reset only when a method page is current, before all other
            // pages are deleted.
            if (editor.currentIndex != -1) {
               editor.resetTemplate();
            }
            editor.deleteOtherPages();
            showScreen(0);
            break;

         case 24:
            // `showClassView` falls back to the start screen when no page or no selection remains.
            editor.resetTemplate();
            editor.clearPages();
            showClassView();
            break;

         case 25:
            showScreen(10);
            break;

         case 26:
            editor.selectPage(-1);
            showScreen(0);
            break;

         case 31:
            // Clears the editor's flag and starts a selection at the cursor of the current page.
            editor.noSelectionStarted = false;
            editor.currentPage.startSelection();
            showScreen(0);
            break;

         case 32:
            // The cut text replaces the clipboard, and selection mode ends.
            app.clipboard = editor.currentPage.cut();
            editor.currentPage.selecting = false;
            showScreen(0);
            break;

         case 33:
            // Copies without changing the page or leaving selection mode.
            app.clipboard = editor.currentPage.getSelectedText();
            showScreen(0);
            break;

         case 34:
            // Inserts the clipboard at the cursor; the same text can be pasted again.
            editor.currentPage.insertText(app.clipboard);
            showScreen(0);
            break;

         case 35:
            showScreen(1);
            break;

         case 36:
            showScreen(2);
            break;

         case 37:
            showScreen(3);
            break;

         case 38:
            editor.symbolsShown = true;
            showScreen(0);
            break;

         case 41:
            // The first argument is the column and the second the line, so this goes to the start
            // of the document.
            editor.currentPage.setCursorPosition(0, 0);
            showScreen(0);
            break;

         case 42:
            // Moves to the last line at a column equal to its length, that is, past its last
            // character.
            editor.currentPage.setCursorPosition(editor.currentPage.lines.elementAt(editor.currentPage.lines.size() - 1).toString().length(),
                                      editor.currentPage.lines.size() - 1);
            showScreen(0);
            break;

         case 43:
            // Start of the cursor line.
            editor.currentPage.setCursorPosition(0, editor.currentPage.getCurrentLine());
            showScreen(0);
            break;

         case 44:
            // End of the cursor line.
            editor.currentPage.setCursorPosition(editor.currentPage.lines.elementAt(editor.currentPage.getCurrentLine()).toString().length(),
                                      editor.currentPage.getCurrentLine());
            showScreen(0);
            break;

         case 45:
            showScreen(4);
            break;

         case 46:
            showScreen(9);
            break;

         case 51:
            // Exceptions, limits and access flags are offered only for pages tied to a method,
            // where `methodIndex` is not -1.
            if (editor.currentPage.methodIndex != -1) {
               showExceptionEntries();
            }
            break;

         case 52:
            if (editor.currentPage.methodIndex != -1) {
               try {
                  // The form gets the page's {maxStack, maxLocals} pair; a failure while building
                  // it is shown as a message instead of changing screen.
                  display.setCurrent(new LimitsForm(this, new int[] {editor.currentPage.maxStack, editor.currentPage.maxLocals}));
               } catch (Exception e) {
                  editor.showMessage(e.toString());
               }
            }
            break;

         case 53:
            if (editor.currentPage.methodIndex != -1) {
               try {
                  // The flags editor gets the page's flags, name and descriptor; a construction
                  // failure is reported as a message.
                  AccessFlagsEditor flagsEditor = new AccessFlagsEditor(app, editor.currentPage.accessFlags,
                        editor.currentPage.methodName, editor.currentPage.descriptor, (byte) 2);
                  display.setCurrent(flagsEditor);
               } catch (Exception e) {
                  editor.showMessage(e.toString());
               }
            }
            break;

         case 54:
            showScreen(8);
            break;

         case 61:
            openReference();
            break;

         case 62:
            showScreen(13);
            break;

         case 63:
            showScreen(6);
            break;

         case 64:
            display.setCurrent(new ColorPickerCanvas(this));
            break;

         case 65:
            showScreen(12);
            break;

         case 71:
            showScreen(5);
            break;

         case 72:
            // The notice is shown first, the saver runs on its own thread, and the editor is shown
            // again without waiting for it.
            editor.showMessageTimed(Main.strings.getString(188), 0);
            new Thread(new ScreenshotSaver(this)).start();
            showScreen(0);
            break;

         case 73:
            showScreen(11);
            break;

         case 74:
            try {
               // The request target is read from resource 4; if the platform cannot handle it, the
               // action ends silently.
               app.platformRequest(StringUtils.fromBytes(Main.loadResource(4)));
            } catch (ConnectionNotFoundException ex) {
               return;
            }
            break;

         case 75:
            showScreen(14);
            break;

         default:
            break;
      }
   }

   // Command Listener
   public final void commandAction(Command c, Displayable d) {
      if (c == ChoiceList.defaultSelect) {
         switch (screenId) {
            case 5:
               // `screenId` becomes 7 so that Back, handled below, treats the help viewer like the
               // find screen and reopens the opcode list.
               screenId = 7;
               Settings.opcodeIndex =
                     listScreen.getSelectedIndex();
               display.setCurrent(new TextViewer(this, Main.strings.getString(196), readHelpText()));
               break;
            case 10:
               // An empty list reports -1, and then nothing happens.
               if (listScreen.getSelectedIndex() >= 0) {
                  editor.selectPage(listScreen.getSelectedIndex());
                  showScreen(0);
               }
               break;
            case 15:
               // first position the cursor
               String selectedEntry = listScreen.getString(listScreen.getSelectedIndex());
               // An entry such as "3:Label7" yields "Label7:", and the cursor goes to the first
               // line containing that text. Entries without "Label" only return to the editor.
               int index = selectedEntry.indexOf("Label");
               if (index >= 0) {
                  String labelRef = selectedEntry.substring(index) + ":";
                  for (int i = 0; i < editor.currentPage.lines.size(); i++) {
                     if (editor.currentPage.lines.elementAt(i).toString().indexOf(labelRef) >= 0) {
                        editor.currentPage.setCursorPosition(0, i);
                        break;
                     }
                  }
               }
               // then show method editor so user can edit the label string if desired
               showScreen(0);
               break;
            default:
               break;
         }
         return;
      }

      // handle ok command
      if (c == okCommand) {
         switch (screenId) {
            case 1:
               searchDirection = choiceGroup.getSelectedIndex();
               Settings.lastSearch = inputField.getString();
               searchFrom( (searchDirection == 2) ? 0 : editor.currentPage.getCurrentLine(),
                          inputField.getString());
               // A miss left in `searchFound` by `searchFrom` is reported once the editor is
               // shown.
               showScreen(0);
               break;

            case 2:
               // `searchFound` starts false and becomes true on the first changed line, so an
               // empty search string or no match leads to a miss message on return.
               searchFound = false;
               replaceDirection = choiceGroup.getSelectedIndex();
               Settings.lastSearch = inputField.getString();
               Settings.lastReplace = valueField.getString();
               int replaced = 0;
               int line = (replaceDirection == 2) ? 0 : editor.currentPage.getCurrentLine();
               // Every line from the start in the chosen direction is rewritten, not just the
               // first hit, and the cursor ends on the last changed line. An empty search string
               // skips the loop entirely.
               while ((line < editor.currentPage.lines.size()) && (line >= 0) && (inputField.getString().length() != 0)) {
                  // Matching here is case-sensitive, unlike `searchFrom`, which lowercases both
                  // sides.
                  if (editor.currentPage.lines.elementAt(line).toString().indexOf(inputField.getString()) >= 0) {
                     editor.currentPage.lines.setElementAt(StringUtils.replace(editor.currentPage.lines.elementAt(line).toString(),
                           inputField.getString(), valueField.getString()), line);
                     editor.currentPage.setCursorPosition(0, line);
                     searchFound = true;
                     // `StringUtils.replaceCount` holds the count of the replace just done. Lines
                     // with 2 and 1 occurrences give a total of 3, which showScreen(0) reports.
                     replaced += StringUtils.replaceCount;
                  }
                  if (replaceDirection == 1) {
                     line--;
                  } else {
                     line++;
                  }
               }
               editor.lastReplaceCount = replaced;
               showScreen(0);
               break;

            case 3:
               // The line is emptied and the cursor set to column 0, so the edited text replaces
               // the whole line through the same insert path as paste.
               editor.currentPage.lines.setElementAt("", editor.currentPage.getCurrentLine());
               editor.currentPage.setCursorPosition(0, editor.currentPage.getCurrentLine());
               editor.currentPage.insertText(textBox.getString());
               showScreen(0);
               break;

            case 4:
               // Input is used only when at most one field is filled. If both are, the cursor
               // stays where it is.
               if ( (inputField.getString().length() > 0) &&
                   (valueField.getString().length() > 0)) {
                  // both fields filled: the input is ignored
               } else {
                  // fetch LineNumber
                  try {
                     // An empty or non-numeric entry fails to parse and is skipped; a number
                     // outside 0 to size-1 is ignored.
                     int toLine = Integer.parseInt(inputField.getString());
                     if ((toLine >= 0) && (toLine < editor.currentPage.lines.size())) {
                        editor.currentPage.setCursorPosition(0, toLine);
                     }
                  } catch (Exception e) {}
                  // fetch ByteNumber
                  try {
                     int toLine;
                     int byteNumber = Integer.parseInt(valueField.getString());
                     toLine = editor.currentPage.getCurrentLine();
                     if (StringUtils.indexOf(editor.currentPage.lineAddresses,
                                             byteNumber) != -1) {
                        toLine = StringUtils.indexOf(editor.currentPage.lineAddresses,
                                                     byteNumber);
                     }
                     if ((toLine >= 0) && (toLine < editor.currentPage.lines.size())) {
                        editor.currentPage.setCursorPosition(0, toLine);
                     }
                  } catch (Exception e) {}
               }
               showScreen(0);
               break;

            case 7:
               // The typed name is turned into the opcode index that `readHelpText` reads;
               // `screenId` stays 7, so Back reopens the opcode list.
               Settings.opcodeIndex = OpcodeTable.getOpcode(inputField.
                                          getString());
               display.setCurrent(new TextViewer(this, Main.strings.getString(196), readHelpText()));
               break;

            case 8:
               // Indexes follow the order in which screen 8 appended the four checkboxes.
               Settings.importMethodPath = choiceGroup.isSelected(0);
               Settings.importAccessFlags = choiceGroup.isSelected(1);
               Settings.importLimits = choiceGroup.isSelected(2);
               Settings.importExceptions = choiceGroup.isSelected(3);

               showScreen(0);
               break;

            case 9:
               try {
                  int offset = Integer.parseInt(inputField.getString());
                  // The setting is stored only after the number parses and jumpBytes returns.
                  editor.jumpBytes(offset);
                  Settings.lastByteJump = inputField.getString();
               } catch (Exception e) {}
               showScreen(0);
               break;

            case 14:
               // The checkboxes are stored before the try, so they survive a parse failure in the
               // numeric fields below.
               Settings.syntaxHighlighting = choiceGroup.isSelected(0);
               Settings.useBackground = choiceGroup.isSelected(1);
               Settings.showByteOffsets = choiceGroup.isSelected(2);
               try {
                  // An alpha outside 0 to 255, such as 300, is ignored, but the steps after it
                  // still run.
                  int alpha = Integer.parseInt(inputField.getString());
                  if ((alpha >= 0) && (alpha <= 255)) {
                     Settings.backgroundAlpha = alpha;
                  }
                  // A colour that is not valid hex throws and skips the overlay and touch settings
                  // that follow.
                  Settings.backgroundColor = Integer.parseInt(valueField.getString(), 16);
                  // The fill is ARGB: alpha 128 with colour 0x0000FF gives 0x800000FF. Without a
                  // background the overlay image is removed.
                  BaseCanvas.overlayImage = Settings.useBackground
                        ? Util.createFilledImage(editor.getWidth(), editor.getHeight(),
                                                Settings.backgroundAlpha << 24 | Settings.backgroundColor)
                        : null;
                  if (editor.hasPointerEvents()) {
                     Settings.touchPanel = choiceGroup.isSelected(3);
                     // The panel height is parsed only on pointer devices. When the panel is
                     // enabled, the editor's geometry is set to the height minus the panel height,
                     // the width and the panel height, and the editor handles its own keys.
                     Settings.touchPanelHeight = Integer.parseInt(keyboardHeightField.getString());
                     if (Settings.touchPanel) {
                        editor.setGeometry(editor.getHeight() - Settings.touchPanelHeight,
                                            editor.getWidth(), Settings.touchPanelHeight);
                        editor.setKeyListener(editor);
                     }
                  }
               } catch (Exception e) {}
               showScreen(0);
               break;

            case 16:
               // The edited text replaces the selected entry, the source line is rebuilt from the
               // list, and the list is shown again as screen 15.
               listScreen
                  .set(listScreen.getSelectedIndex(),
                       textBox.getString(),
                       null);
               refreshEditedLine();
               screenId = 15;
               display.setCurrent(listScreen);
               break;

            default:
               break;
         }
         return;
      }

      // handle back command
      if (c == backCommand) {
         // From these screens Back returns to the editor. Screens not listed, such as the viewers,
         // are not handled here.
         switch (screenId) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 14:
            case 15:
               showScreen(0);
               break;

            case 7:
               showScreen(5);
               break;

            case 16:
               // Leaves the entry unchanged and returns to the list of screen 15.
               screenId = 15;
               display.setCurrent(listScreen);
               break;

            default:
               break;
         }
         return;
      }

      // The remaining commands were created in `showScreen` with distinct priorities, which serve
      // as their identifiers.
      switch (c.getPriority()) {
         case 31:
            // Pastes the clipboard at the caret of the line text box from screen 3.
            int offset = textBox.getCaretPosition();
            textBox.insert(app.clipboard, offset);
            break;

         case 51:
            // Inserts the selected opcode name at the editor cursor.
            editor.currentPage.insertText(listScreen.getString(listScreen.getSelectedIndex()));
            showScreen(0);
            break;

         case 52:
            showScreen(7);
            break;

         case 101:
            // The selected page and its row are removed at the same index, so rows and pages stay
            // aligned.
            if (listScreen.getSelectedIndex() >= 0) {
               editor.deletePage(listScreen.getSelectedIndex());
               listScreen.delete(listScreen.getSelectedIndex());
            }
            break;

         case 151:
            showScreen(16);
            break;

         case 152:
            // The new entry's number is one more than the number before ':' in the last entry, or
            // 0 when the last entry has none. For example, last "4:Label9" with first entry
            // "Label2" appends "5:Label2" and selects it.
            String lastLabel = listScreen.getString(listScreen.getSize() - 1);
            int nextLabel = 0;
            if (lastLabel.indexOf(':') > 0) {
               nextLabel = Integer.parseInt(lastLabel.substring(0,
                     lastLabel.indexOf(':'))) + 1;
            }
            listScreen.setSelectedIndex(listScreen.append(
                  String.valueOf(nextLabel) + ":" + listScreen.getString(0), null), true);
            refreshEditedLine();
            break;

         case 153:
            int index = listScreen.getSelectedIndex();
            // The first entry can be edited but never deleted; only positions above 0 are removed.
            if (index > 0) {
               listScreen.delete(index);
               refreshEditedLine();
            }
            break;

         default:
            break;
      }
   }

   // update method editor line with navigation data
   private void refreshEditedLine() {
      // Rebuilds the line as two spaces, the title, the first entry, then the other entries joined
      // by commas. For example, title "op" with entries "L1", "0:L2" and "1:L3" gives "  op L1
      // 0:L2,1:L3". When only the first entry exists, `deleteCharAt` removes the space after it
      // instead of a comma.
      StringBuffer editLine = new StringBuffer();
      editLine.append("  ");
      editLine.append(listScreen.getTitle());
      editLine.append(" ");
      editLine.append(listScreen.getString(0));
      editLine.append(" ");
      for (int i = 1; i < listScreen.getSize(); i++) {
         editLine.append(listScreen.getString(i));
         editLine.append(",");
      }
      editLine.deleteCharAt(editLine.length() - 1);
      // The current line is replaced the same way as in the line text box, so the cursor ends on
      // the rebuilt line.
      editor.currentPage.lines.setElementAt("", editor.currentPage.getCurrentLine());
      editor.currentPage.setCursorPosition(0, editor.currentPage.getCurrentLine());
      editor.currentPage.insertText(editLine.toString());
   }

   /**
    * Assemble the given methods in a background thread
    */
   private synchronized void assembleMethods(final int[] methods) {
      // Returns at once; the thread receives this object and the page indexes to work through.
      new ResourceActionThread(this, methods).start();
   }

   /**
    * Assemble given method
    */
   synchronized void assembleMethod(int index) throws Exception {
      // switch to correct class file that holds the method to assemble
      if (!editor.getPage(index).filePath.equals(app.filePath)) {
         // `openClassFile` replaces the app's open class file, so pages from different files are
         // assembled against the right one in turn.
         app.openClassFile(editor.getPage(index).filePath);
      }
      // check if asm file still references method index
      int methodIndex = editor.getPage(index).methodIndex;
      // Built as the class name with '.' replaced by '/', then '/', the method name and the
      // descriptor. For example, "a.B", "f" and "(I)V" give "a/B/f(I)V". It stays null when the
      // lookup throws, which sends the page to the mismatch branch.
      String methodPath = null;
      try {
         methodPath = app.classFile.getClassName().replace('.', '/') +
                              "/" +
                              app.classFile.getMethodName(methodIndex) +
                              app.classFile.getMethodDescriptor(methodIndex);
      } catch (Exception x) {
         // method index reference in asm file refers to wrong method or no method, handled below
      }
      // The page is assembled only if its stored path still names the method found at its index in
      // the class file.
      if (editor.getPage(index).getMethodPath().equals(methodPath)) {
         editor.showMessageTimed(Main.strings.getString(177)
                                              + editor.getPage(index).getMethodPath(), 0);
         // update result
         Assembler asm = new Assembler(app.classFile);
         try {
            // On failure, `codeLength` is the byte offset the assembler had reached.
            asm.assemble(editor.getText(index));
         } catch (Exception x) {
            // set cursor to error position
            editor.showMessage(Main.strings.getString(155) + asm.codeLength);
            // Looks for the line whose stored address equals the failing offset; when none
            // matches, the cursor is left alone.
            int errorLine = StringUtils.indexOf(editor.getPage(index).lineAddresses, asm.codeLength);
            // label lines take no bytes: the failing line is the first one at the offset after them
            while (errorLine != -1 && AssemblyEditor.isLabel(editor.getPage(index).lines.elementAt(errorLine).toString())) {
               errorLine++;
            }
            if (errorLine != -1) {
               editor.getPage(index).setCursorPosition(0, errorLine);
            }
            // The thrown message carries the method path, the cause and the offset for whoever
            // runs the assembly.
            throw new Exception(Main.strings.getString(179) + "\n  " + editor.getPage(index).getMethodPath() +
                                "\n  " + x.toString() + "\n  " + Main.strings.getString(155) + asm.codeLength);
         }
         // The code, exception table and limits are all written before the class file is saved, so
         // one save carries every change. A null exceptions array is written with count 0.
         app.classFile.setCode(methodIndex, asm.getCode());
         if (editor.getPage(index).exceptions == null) {
            app.classFile.setExceptionTable(methodIndex, null, 0);
         } else {
            app.classFile.setExceptionTable(methodIndex, editor.getPage(index).exceptions, editor.getPage(index).exceptions.length);
         }
         app.classFile.setMaxStack(methodIndex, editor.getPage(index).maxStack);
         app.classFile.setMaxLocals(methodIndex, editor.getPage(index).maxLocals);
         // Saved to the page's own class file path, which the switch above made the open file.
         app.saveClassFile(editor.getPage(index).filePath);
         // read result and show the reverse engineered method in javap notation
         int[] code = app.classFile.getCode(methodIndex);
         if (code != null) {
            BytecodePrinter disasm = new BytecodePrinter(app.classFile);
            String methodAsString = disasm.disassemble(code);
            editor.setPageText(index, "  " + methodAsString.trim(), false);
            showScreen(0);
         }
         editor.showMessage(Main.strings.getString(178));
      } else {
         // error handling when the i file no longer matches the class file
         StringBuffer buff = new StringBuffer();
         buff.append(Main.strings.getString(179) + "\n  " + editor.getPage(index).getMethodPath() + "\n");
         buff.append(Main.strings.getString(180) + "\n  " + methodIndex + "\n");
         buff.append(Main.strings.getString(181) + methodIndex +
                     Main.strings.getString(182) + "\n  " + methodPath + "\n");
         buff.append(Main.strings.getString(183) + methodIndex +
                     Main.strings.getString(184) + "\n");
         buff.append(Main.strings.getString(185));
         throw new Exception(buff.toString());
      }
   }

   /**
    * Follows a reference on the cursor line only when its first token is one of
    * `InstructionPainter.invokeOpcodes`. A line containing '(' is taken as a method reference;
    * otherwise a three-token line is taken as a field reference.
    */
   private void openReference() {
      String currentLine = editor.currentPage.lines.elementAt(editor.currentPage.getCurrentLine()).toString().trim();
      String[] entries = Util.split(currentLine, " ");
      if (InstructionPainter.contains(entries[0],
                                      InstructionPainter.invokeOpcodes)) {
         // A method line such as "invokevirtual pkg/Foo/bar(I)V" (invokeinterface adds a count)
         // opens baseDir + "pkg/Foo.class" and selects "bar(I)V" in the method list.
         if (currentLine.indexOf('(') > 0) {
            String className = app.baseDir +
                               entries[1].substring(0, entries[1].indexOf('(')).substring(0, entries[1].substring(0, entries[1].indexOf('(')).lastIndexOf('/')) +
                               ".class";
            // if new class is selected reload the class attributes
            if (!className.equals(app.filePath)) {
               app.openClassFile(className);
               app.fillMethodList();
            } else if (app.useMapping) {
               // reload the mapping file
               app.fillMethodList();
            }
            String methodInfo = entries[1].substring(entries[1].substring(0, entries[1].indexOf('(')).lastIndexOf('/') + 1);
            // search for the method in the method list and select it
            for (int i = 0; i < app.methodList.getSize(); i++) {
               if (app.methodList.getString(i).equals(methodInfo)) {
                  app.openMethod(i);
                  break;
               }
            }
         } else if (entries.length == 3) {
            // For a line such as "op pkg/Foo/count I", the class file is baseDir plus
            // "pkg/Foo.class", and the field text is "count I".
            String className = app.baseDir +
                               entries[1].substring(0, entries[1].lastIndexOf('/')) +
                               ".class";
            // if new class is selected reload the class attributes
            if (!className.equals(app.filePath)) {
               app.openClassFile(className);
            }
            // The field list is refilled even when the class did not change.
            app.fillFieldList();
            String fieldInfo = entries[1].substring(entries[1].lastIndexOf('/') + 1) + " " + entries[2];
            // search for the field in the field list and select it
            for (int i = 0; i < app.fieldList.getSize(); i++) {
               // The first matching field is selected and the list shown; with no match, the
               // display stays as it is.
               if (app.fieldList.getString(i).equals(fieldInfo)) {
                  app.fieldList.setSelectedIndex(i, true);
                  display.setCurrent(app.fieldList);
                  break;
               }
            }
         }
      }
   }

   private void showClassView() {
      // With no pages or no selected page, the start screen is shown instead of a method list.
      if ( (editor.pages.size() <= 0) || (editor.currentIndex == -1)) {
         display.setCurrent(app.startScreen);
         return;
      }
      // jump to the selected method in the method list
      if (!editor.currentPage.filePath.equals(app.filePath)) {
         app.openClassFile(editor.currentPage.filePath);
         app.fillMethodList();
      }
      if (!app.useMapping) {
         // Without a mapping, the list row equals the method index; with one, `mapping.indexOf`
         // gives the row for that index.
         app.methodList.setSelectedIndex(editor.currentPage.methodIndex, true);
      } else {
         int idx = app.mapping.indexOf(editor.currentPage.methodIndex);
         app.methodList.setSelectedIndex(idx, true);
      }
      display.setCurrent(app.methodList);
   }

   // Search the lines case-insensitively, starting at the given line
   public final void searchFrom(int startIndex, String searchString) {
      // Both flags are cleared first, so an empty search string returns with a miss recorded.
      searchFound = false;
      matchFound = false;
      // abort in case of no user input
      if (searchString.length() == 0) {
         return;
      }
      // move the cursor to the first matching line in the search direction
      int toLine = startIndex;
      while ( (toLine < editor.currentPage.lines.size()) && (toLine >= 0)) {
         // Both sides are lowercased, so matching ignores case.
         String compare = editor.currentPage.lines.elementAt(toLine).toString().toLowerCase();
         if (compare.indexOf(searchString.toLowerCase()) >= 0) {
            searchFound = true;
            matchFound = true;
            editor.currentPage.setCursorPosition(0, toLine);
            break;
         }
         if (searchDirection == 1) {
            toLine--;
         } else {
            toLine++;
         }
      }
   }

   // Parse file
   public final void loadMethodFile(String sourceFile) {
      FileConnection connection = null;
      InputStream is = null;
      try {
         connection = (FileConnection) Connector.open(
            "file://" + "/" + sourceFile);
         is = connection.openInputStream();
         long size = connection.fileSize();
         // Only a size that fits an int is read; otherwise the page text and header are left
         // unchanged.
         if (size < Integer.MAX_VALUE) {
            byte[] b = new byte[(int) size];
            new DataInputStream(is).readFully(b);
            String content = StringUtils.fromBytes(b).trim();
            // The whole trimmed file becomes the current page's text before the header is parsed,
            // so a bad header still leaves the text loaded.
            editor.setPageText(editor.currentIndex, content, true);
            // handle header information
            try {
               // The header is the first line. A file without a newline throws here, and only the
               // header import is skipped.
               String header = content.substring(0, content.indexOf("\n")).trim();
               boolean saveFile = false;
               String key;
               int startIndex;
               String value;
               // the header values go into the class file of the method
               if (!editor.currentPage.filePath.equals(app.filePath)) {
                  app.openClassFile(editor.currentPage.filePath);
                  app.fillMethodList();
               }
               // Each import runs in order, and an exception ends the inner try. A failing key
               // skips the later keys and the final save, while earlier changes stay in memory
               // unsaved.
               if (Settings.importMethodPath) {
                  key = "MethodPath:";
                  startIndex = header.indexOf(key);
                  // Each value runs from just after its key to the next '|'.
                  value = header.substring(
                              startIndex + key.length(),
                              header.indexOf("|", startIndex)).trim();
                  // The signature starts after the last '/' before '('. For example,
                  // "pkg/Foo/bar(I)V" gives name "bar" and descriptor "(I)V".
                  String signature = value.substring(value.substring(0, value.indexOf('(')).lastIndexOf('/') + 1);
                  editor.currentPage.methodName = signature.substring(0, signature.indexOf('('));
                  editor.currentPage.descriptor = signature.substring(signature.indexOf('('));
                  app.classFile.setMethodInfo(editor.currentPage.methodIndex,
                                              editor.currentPage.accessFlags,
                                              app.classFile.addConstant(new Utf8Constant(editor.currentPage.methodName)),
                                              app.classFile.addConstant(new Utf8Constant(editor.currentPage.descriptor))
                                              );
                  // The method list row is renamed at the mapped position when a mapping is used,
                  // otherwise at the method index.
                  app.methodList.set( (app.useMapping) ? app.mapping.indexOf(editor.currentPage.methodIndex) : editor.currentPage.methodIndex,
                                     editor.currentPage.methodName + editor.currentPage.descriptor,
                                     app.icons[5]);
                  saveFile = true;
               }
               if (Settings.importAccessFlags) {
                  key = "AccessFlags:";
                  startIndex = header.indexOf(key);
                  value = header.substring(
                              startIndex + key.length(),
                              header.indexOf("|", startIndex)).trim();
                  // Flags are read as a decimal number and written with the page's current name
                  // and descriptor.
                  editor.currentPage.accessFlags = Integer.parseInt(value);
                  app.classFile.setMethodInfo(editor.currentPage.methodIndex,
                                              editor.currentPage.accessFlags,
                                              app.classFile.addConstant(new Utf8Constant(editor.currentPage.methodName)),
                                              app.classFile.addConstant(new Utf8Constant(editor.currentPage.descriptor))
                                              );
                  saveFile = true;
               }
               if (Settings.importLimits) {
                  key = "MaxStack:";
                  startIndex = header.indexOf(key);
                  value = header.substring(
                              startIndex + key.length(),
                              header.indexOf("|", startIndex)).trim();
                  // The limits are stored only on the page and do not set `saveFile`;
                  // `assembleMethod` writes them to the class file.
                  editor.currentPage.maxStack = Integer.parseInt(value);
                  key = "MaxLocals:";
                  startIndex = header.indexOf(key);
                  value = header.substring(
                              startIndex + key.length(),
                              header.indexOf("|", startIndex)).trim();
                  editor.currentPage.maxLocals = Integer.parseInt(value);
               }
               if (Settings.importExceptions) {
                  // groups of four values: start-end-handler-type, type "null" for any exception
                  key = "Exceptions:";
                  startIndex = header.indexOf(key);
                  // The Exceptions value runs to the end of the header, since it is the last key
                  // and has no '|' after it.
                  value = header.substring(
                              startIndex + key.length()).trim();
                  String types[] = Util.split(value, "-");
                  // The values must be non-empty and a multiple of four; otherwise the page's
                  // exceptions are left unchanged. For example, "0-10-12-null" gives one entry
                  // with catch type 0.
                  if ( (types.length > 0) && (types.length % 4 == 0)) {
                     // Entries are built in the order `saveMethodFile` writes them: start, end,
                     // handler, then catch type, where each class name is added as a new type
                     // constant.
                     Util[] tmp = new Util[types.length / 4];
                     for (int i = 0; i < tmp.length; i++) {
                        tmp[i] = new Util(Integer.parseInt(types[0 + (i << 2)]),
                                              Integer.parseInt(types[1 + (i << 2)]),
                                              Integer.parseInt(types[2 + (i << 2)]),
                                              types[3 + (i << 2)].equals("null") ? 0 :
                                              app.classFile.addConstant(new TypeRef(types[3 + (i << 2)])
                           ));
                     }
                     editor.currentPage.exceptions = tmp;
                     editor.currentPage.updateExceptions();
                     saveFile = true;
                  }
               }
               if (saveFile) {
                  app.saveClassFile(editor.currentPage.filePath);
               }
            } catch (Exception x) {
               // parse error ignore
            }
         }
         // Closed here on success; the finally block closes again, which the existing rule says is
         // ignored.
         is.close();
         connection.close();
      } catch (Exception x) {
         // connection error ignore
      } finally {
         // what an error left open is closed; closing twice or a null connection is ignored
         FileUtil.close(is);
         FileUtil.close(connection);
      }
      // The editor is repainted and shown even when reading failed.
      editor.repaint();
      display.setCurrent(editor);
   }

   // Save current method to file system
   private void saveMethodFile(String targetFile) {
      // The target file is recreated or emptied, and the header is written in the same key order
      // `loadMethodFile` reads, followed by each page line and "\n".
      FileConnection connection = null;
      OutputStream os = null;
      try {
         connection = (FileConnection) Connector.open(
               "file://" + "/" + targetFile);
         // A new file is created; an existing one is cut to zero length.
         if (!connection.exists()) {
            connection.create();
         } else {
            // drop old content so a shorter method leaves no trailing lines
            connection.truncate(0);
         }
         os = connection.openOutputStream();
         // append header information for re-importing
         StringBuffer content = new StringBuffer();
         // For example:
         // "MethodPath:a/B/f(I)V|MethodIndex:3|AccessFlags:9|MaxStack:2|MaxLocals:1|Exceptions:0-8-11-null".
         // `loadMethodFile` reads no MethodIndex key.
         content.append("MethodPath:" + editor.currentPage.getMethodPath() + "|");
         content.append("MethodIndex:" + editor.currentPage.methodIndex + "|");
         content.append("AccessFlags:" + editor.currentPage.accessFlags + "|");
         content.append("MaxStack:" + editor.currentPage.maxStack + "|");
         content.append("MaxLocals:" + editor.currentPage.maxLocals + "|");
         StringBuffer exceptionCodes = new StringBuffer();
         if (editor.currentPage.exceptions != null) {
            for (int i = 0; i < editor.currentPage.exceptions.length; i++) {
               exceptionCodes.append(editor.currentPage.exceptions[i].startPc);
               exceptionCodes.append("-");
               exceptionCodes.append(editor.currentPage.exceptions[i].endPc);
               exceptionCodes.append("-");
               exceptionCodes.append(editor.currentPage.exceptions[i].handlerPc);
               exceptionCodes.append("-");
               // A catch type of 0 is written as "null", which `loadMethodFile` turns back into 0.
               exceptionCodes.append( (editor.currentPage.exceptions[i].catchType > 0) ?
                                    app.classFile.getConstantClassName(editor.currentPage.exceptions[i].catchType) : "null");
               exceptionCodes.append("-");
            }
            // The trailing '-' after the last group is dropped, so the value splits into an exact
            // multiple of four parts.
            if (exceptionCodes.length() > 0) {
               exceptionCodes.deleteCharAt(exceptionCodes.length() - 1);
            }
         }
         content.append("Exceptions:" + exceptionCodes.toString());
         content.append("\n");
         for (int i = 0; i < editor.currentPage.lines.size(); i++) {
            content.append(editor.currentPage.lines.elementAt(i).toString());
            content.append("\n");
         }
         os.write(StringUtils.toBytes(content.toString()));
         os.close();
         connection.close();
         if (os != null) {
            editor.showMessage(Main.strings.getString(187));
         }
      } catch (Exception x) {
         // Any failure is shown as an error alert with the exception text.
         app.showAlert(Main.strings.getString(154), x.toString(), AlertType.ERROR);
      } finally {
         // what an error left open is closed; closing twice or a null connection is ignored
         FileUtil.close(os);
         FileUtil.close(connection);
      }
      // The editor is shown after both success and failure.
      display.setCurrent(editor);
   }

   /**
    * Show the list of exception classes for the current method
    */
   private void showExceptionEntries() {
      // Lists each exception entry of the current page by catch class name, or "null" for catch
      // type 0. A page without exceptions gets an empty list.
      ChoiceList list = new ExceptionHandlerList(this);
      if (editor.currentPage.exceptions != null) {
         // make sure that the class file of the method is opened
         if (!editor.currentPage.filePath.equals(app.filePath)) {
            app.openClassFile(editor.currentPage.filePath);
         }
         for (int i = 0; i < editor.currentPage.exceptions.length; i++) {
            list.append( (editor.currentPage.exceptions[i].catchType > 0) ?
                            app.classFile.getConstantClassName(editor.currentPage.exceptions[i].catchType) : "null",
                            app.icons[10]);
         }
      }
      display.setCurrent(list);
   }
}
