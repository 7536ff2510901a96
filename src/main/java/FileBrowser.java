/*
 * A J2ME file browser that lists device roots or one directory and lets the user navigate, manage
 * files and open class, ".i", archive or text files. Navigation always runs changeDirectory, which
 * moves currentPath, and then refreshList, which rebuilds the list with directories first and
 * files filtered by isListed. commandAction handles every command. Any action that needs input
 * first calls showForm, which records the form kind in mode; OK and Cancel then switch on that
 * mode. The forms share inputField, searchField and optionsGroup, so the search and unpack steps
 * read the values the user entered in the form shown before them. When main.pendingSave is set,
 * the browser only picks a ".i" file for the controller.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class FileBrowser extends ChoiceList implements CommandListener {

  /**
   * The command fields are compared in commandAction by identity, or by equals on the same
   * objects, so each must be created once in the constructor and never replaced.
   */
  private Command openCommand;

  private Command upCommand;

  private Command exitCommand;

  private Command editCommand;

  private Command editorCommand;

  private Command copyCommand;

  private Command pasteCommand;

  private Command newCommand;

  private Command renameCommand;

  private Command deleteCommand;

  private Command propertiesCommand;

  private Command settingsCommand;

  /**
   * okCommand and cancelCommand are shared by every form, the delete alert and the search screen;
   * what they do depends only on mode.
   */
  private Command okCommand;

  private Command cancelCommand;

  public String currentPath;

  /**
   * Lowercase name suffixes taken from Settings.archiveExtensions; isArchive matches names against
   * them.
   */
  private String[] extensions;

  /**
   * Set only when changeDirectory goes up. It is not cleared by refreshList, so later refreshes in
   * the same directory reselect the same entry.
   */
  private String previousName;

  /**
   * The full path of the copied entry. It is empty when nothing is copied, and it ends in "/" when
   * a directory was copied. Each paste empties it.
   */
  private String clipboardPath;

  private String targetPath;

  /**
   * Tells which form is open: 0 new, 1 rename, 2 delete, 3 properties, 4 settings, 5 search path,
   * 6 class search screen, 7 unpack. showForm sets it before showing anything.
   */
  private int mode;

  private Alert alert;

  /**
   * Each form that shows this field makes a new one. Modes 6 and 7 read the path text still held
   * here from form 5.
   */
  private TextField inputField;

  private TextField searchField;

  /**
   * Holds a different group for each form. The OK handler reads it by index, so the order of its
   * entries must match the order in which showForm appends them.
   */
  private ChoiceGroup optionsGroup;

  private ClassSearchScreen searchScreen;

  private UnpackForm unpackForm;

  private Main main;

  /**
   * Builds the commands, adds them in menu priority order and lists the starting directory at
   * once, so the browser is filled before it is first shown.
   */
  public FileBrowser(Main main) {
    super(Main.strings.getString(76));
    this.main = main;
    openCommand             = new Command(Main.strings.getString(27), Command.OK,0);
    upCommand               = new Command(Main.strings.getString(29), Command.BACK,0);
    exitCommand             = new Command(new StringBuffer(String.valueOf(Main.strings.getString(6))).append("[#]").toString(), Command.EXIT,1);
    editCommand             = new Command(Main.strings.getString(74), Command.SCREEN, 0);
    editorCommand           = new Command(Main.strings.getString(117), Command.SCREEN, 1);
    copyCommand             = new Command(Main.strings.getString(126), Command.ITEM,2);
    pasteCommand            = new Command(Main.strings.getString(127),Command.ITEM,3);
    newCommand              = new Command(Main.strings.getString(128), Command.ITEM, 4);
    renameCommand           = new Command(Main.strings.getString(129), Command.ITEM, 5);
    deleteCommand           = new Command(Main.strings.getString(130), Command.ITEM, 6);
    propertiesCommand       = new Command(Main.strings.getString(131), Command.ITEM, 7);
    settingsCommand         = new Command(Main.strings.getString(132), Command.ITEM, 8);
    okCommand               = new Command(Main.strings.getString(125), Command.OK, 0);
    cancelCommand           = new Command(Main.strings.getString(91), Command.BACK, 0);
    clipboardPath           = "";
    targetPath              = "";
    setTitleImage(Main.loadImageAsset("/res/ico.png"));
    setDefaultCommand(openCommand);
    // In pendingSave mode the browser only picks a ".i" file, so the archive or class search entry
    // is left out.
    if(!main.pendingSave) {
      addCommand(editCommand);
    }
    addCommand(copyCommand);
    addCommand(pasteCommand);
    addCommand(newCommand);
    addCommand(renameCommand);
    addCommand(deleteCommand);
    addCommand(propertiesCommand);
    addCommand(settingsCommand);
    addCommand(setKeyCommand(10, editorCommand));
    addCommand(setKeyCommand(11, exitCommand));
    addCommand(upCommand);
    setCommandListener(this);
    setCounterMode(1);
    // Starts in the last saved directory, and the archive extensions are split on single spaces
    // before the first listing.
    currentPath = Settings.lastPath;
    extensions = Util.split(Settings.archiveExtensions, " ");
    refreshList();
  }

  /**
   * Moves currentPath by one step: into a child entry, or up for "..". When going up, previousName
   * keeps the directory that was left so refreshList can reselect it.
   */
  private void changeDirectory(String name) {
    // Clear the old value so that going down never reselects a stale name.
    previousName = null;
    // At the root each entry is a root name such as "SD/", which becomes the whole path.
    if(currentPath.equals("/") && !name.equals("..")) {
      currentPath = name;
      return;
    }
    int i;
    if(name.equals("..")) {
      // 47 is '/'. The search starts before the trailing slash. For "SD/a/b/" it finds index 4, so
      // previousName is "b/" and the path becomes "SD/a/". For "SD/" it finds -1, so previousName
      // is "SD/" and the path returns to "/".
      i 		= currentPath.lastIndexOf(47, currentPath.length() - 2);
      previousName  = currentPath.substring(i + 1);
      if(i != -1) {
        currentPath = currentPath.substring(0, i + 1);
        return;
      }
      currentPath = "/";
      return;
    }
    // Directory names from the listing already end in "/", so plain concatenation keeps the path's
    // trailing-slash form.
    currentPath = new StringBuffer(String.valueOf(currentPath)).append(name).toString();
  }

  /**
   * Rebuilds the list for currentPath. At "/" it shows the filesystem roots with icon 1. Otherwise
   * it sort-inserts the directory listing and then restores the selection when previousName is
   * set.
   */
  private void refreshList() {
    FileConnection fileconnection = null;
    try {
      setTitle(currentPath.equals("/") ? Main.strings.getString(76) : currentPath);
      setTitleImage(currentPath.equals("/") ? Main.loadImageAsset("/res/ico.png") : main.icons[0]);
      clear();
      if ("/".equals(currentPath)) {
        for (Enumeration enumeration = FileSystemRegistry.listRoots(); enumeration.hasMoreElements(); ) {
          append((String)enumeration.nextElement(), main.icons[1]);
        }
      } else {
        // The listing is taken and the connection closed before the entries are read. The finally
        // block closes it again in case list throws.
        fileconnection  = (FileConnection)Connector.open(new StringBuffer("file:///").append(currentPath).toString());
        Enumeration entries = Settings.showHidden ? fileconnection.list("*", true) : fileconnection.list();
        fileconnection.close();
        // directories come first, both directories and files sorted by name
        int i = 0;
        // i counts the directories placed so far. They fill slots 0..i-1 and the files follow
        // them. For example, "b.class", "A/", "a.class" gives [b.class], then [A/, b.class], then
        // [A/, a.class, b.class].
        while (entries.hasMoreElements()) {
          String name = (String)entries.nextElement();
          if (name.endsWith("/")) {
            if (i != 0) {
              insertDir:
              {
                for (int j = 0; j < i; j++) {
                  // A directory goes before the first directory that sorts equal or higher,
                  // ignoring case. If there is none, it goes at i, just before the first file.
                  if (name.toLowerCase().compareTo(getString(j).toLowerCase()) <= 0) {
                    insert(j, name, main.icons[2]);
                    break insertDir;
                  }
                  if (j == i - 1) {
                    insert(i, name, main.icons[2]);
                    break;
                  }
                }                                                
              }
            } else {
              insert(i, name, main.icons[2]);  
            }
            i++;
          }
          else 
          if (i == getSize()) {
            if (isListed(name.toLowerCase())) {
              append(name,main.icons[getIconIndex(name)]);
            }
          }
          else {
            insertFile:
            {
              // Only the file region from i onward is searched, so a file never lands among the
              // directories.
              for (int k = i; k < getSize(); k++) {
                if (name.toLowerCase().compareTo(getString(k).toLowerCase()) <= 0) {
                  if (isListed(name.toLowerCase())) {
                    insert(k, name, main.icons[getIconIndex(name)]);
                  }
                  break insertFile;
                }
                if (k == getSize() - 1) {
                  if (isListed(name.toLowerCase())) {
                    append(name, main.icons[getIconIndex(name)]);
                  }
                  break;
                }
              }            
            }
          }
        }
      }
     
    } catch(Throwable throwable) {
      // Any failure, including errors, is reported and leaves whatever entries were already added.
      showMessage(throwable.toString());
    }
    finally {
      FileUtil.close(fileconnection);
    }
    // If the directory that was left is not found, the first entry is selected instead.
    if(previousName != null && !previousName.equals("")) {
      int l = 0;
      for(int i = 0;i < getSize();i++) {
        if(previousName.equalsIgnoreCase(getString(i))) {
          l = i;
          break;
        }
      }
      setSelectedIndex(l, false);
    }
  }

  /**
   * Expects a lowercased name. In save-target mode only ".i" files are listed. Otherwise it lists
   * class files, ".i" files and archives, or every file when showAllFiles is set.
   */
  private boolean isListed(String name) {
    if(main.pendingSave) {
      if(name.endsWith(".i")) {
        return true;
      }
    } else {
      if(name.endsWith(".class")) {
        return true;
      }
      if(name.endsWith(".i")) {
        return true;
      }
      if(isArchive(name.toLowerCase())) {
        return true;
      }
      if(Settings.showAllFiles) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns an index into main.icons: 3 class, 7 ".i", 8 archive, 9 anything else. Index 1 is used
   * for roots, 2 for directories, and 0 for the title inside a directory.
   */
  private int getIconIndex(String name) {
    String lower = name.toLowerCase();
    if(lower.endsWith(".class")) {
      return 3;
    }
    if(lower.endsWith(".i")) {
      return 7;
    }
    if(isArchive(lower)) {
      return 8;
    }
    return 9;
  }

  /**
   * Records mode_ and shows the matching screen. Modes 6 and 7 must be called only after form 5,
   * because they read its inputField, searchField and optionsGroup.
   */
  private void showForm(int mode_) {
    Form form;
    mode = mode_;
    switch(mode) {
      case 0:
    	form  = new Form(Main.strings.getString(128));
        inputField  = new TextField(Main.strings.getString(134), "", 256, TextField.ANY);
        form.append(inputField);
        // The entry order fixes what OK creates: indices 0 to 3 load class templates through
        // Main.loadResource, 4 makes an empty file and 5 makes a directory.
        optionsGroup = new ChoiceGroup("", Choice.EXCLUSIVE);
        optionsGroup.append(Main.strings.getString(32), null);
        optionsGroup.append(Main.strings.getString(33), null);
        optionsGroup.append(Main.strings.getString(34), null);
        optionsGroup.append(Main.strings.getString(35), null);
        optionsGroup.append(Main.strings.getString(137), null);
        optionsGroup.append(Main.strings.getString(138), null);
        optionsGroup.setSelectedIndex(0, true);
        form.append(optionsGroup);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        main.display.setCurrent(form);
        return;

      case 1:
        form = new Form(Main.strings.getString(129));
        String oldName = getSelectedName();
        // A directory name is edited without its trailing slash, so "lib/" appears as "lib".
        inputField = new TextField(Main.strings.getString(134), oldName.charAt(oldName.length() - 1) == '/' ? oldName.substring(0, oldName.length() - 1) : oldName, 256, TextField.ANY);
        form.append(inputField);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        main.display.setCurrent(form);
        return;

      case 2:
        String name = getSelectedName();
        String message = new StringBuffer(String.valueOf(Main.strings.getString(136))).append(name.endsWith("/") ? Main.strings.getString(138) : Main.strings.getString(137)).append(":").append(name).append("?").toString();
        alert = new Alert(Main.strings.getString(133), message, null, AlertType.WARNING);
        // With a FOREVER timeout the alert stays until OK or Cancel is chosen, and those handle
        // mode 2.
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(okCommand);
        alert.addCommand(cancelCommand);
        alert.setCommandListener(this);
        main.display.setCurrent(alert);
        return;

      case 3:
    	form = new Form(Main.strings.getString(131));
        FileConnection fileconnection = null;
        try {
          // Opened read-only to gather name, type, date, sizes and attributes. If any query
          // throws, the message is shown and the form is dropped.
          fileconnection = (FileConnection)Connector.open(new StringBuffer("file:///").append(currentPath).append(getSelectedName()).toString(), Connector.READ);
          form.append(new StringBuffer(String.valueOf(Main.strings.getString(139))).append(fileconnection.getName()).toString());
          form.append(new StringBuffer("\n").append(Main.strings.getString(140)).append(fileconnection.isDirectory() ? Main.strings.getString(141) : Main.strings.getString(137)).toString());
          form.append(new StringBuffer("\n").append(Main.strings.getString(142)).append(StringUtils.formatDate(fileconnection.lastModified())).toString());
          // For a directory the size includes its subdirectories, because directorySize is called
          // with true.
          form.append(new StringBuffer("\n").append(Main.strings.getString(143)).append(StringUtils.formatSize(fileconnection.isDirectory() ? fileconnection.directorySize(true) : fileconnection.fileSize())).toString());
          form.append(new StringBuffer("\n").append(Main.strings.getString(144)).append(StringUtils.formatSize(fileconnection.availableSize())).toString());
          optionsGroup = new ChoiceGroup("", Choice.MULTIPLE);
          optionsGroup.append(Main.strings.getString(145), null);
          optionsGroup.append(Main.strings.getString(146), null);
          optionsGroup.append(Main.strings.getString(147), null);
          // The three flags are read, writable and hidden, in that order. OK mode 3 writes them
          // back in the same order.
          optionsGroup.setSelectedIndex(0, fileconnection.canRead());
          optionsGroup.setSelectedIndex(1, fileconnection.canWrite());
          optionsGroup.setSelectedIndex(2,  fileconnection.isHidden());
          form.append(optionsGroup);
          form.addCommand(okCommand);
        }
        catch(Exception exception1) {
          // A query that fails is shown as a message in the browser, and no form is shown.
          showMessage(exception1.toString());
          return;
        }
        finally {
          FileUtil.close(fileconnection);
        }
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        main.display.setCurrent(form);
        return;

      case 4:
    	form = new Form(Main.strings.getString(132));
        optionsGroup   = new ChoiceGroup(Main.strings.getString(148), Choice.MULTIPLE);
        optionsGroup.append(Main.strings.getString(149), null);
        // Entry 0 mirrors showAllFiles and entry 1 mirrors showHidden. OK mode 4 reads them back
        // by those indices.
        optionsGroup.setSelectedIndex(0, Settings.showAllFiles);
        optionsGroup.append(Main.strings.getString(150), null);
        optionsGroup.setSelectedIndex(1, Settings.showHidden);
        form.append(optionsGroup);
        inputField = new TextField(Main.strings.getString(241), Settings.archiveExtensions, 500, TextField.ANY);
        form.append(inputField);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        main.controller.display.setCurrent(form);
        return;

      case 5:
        form = new Form(Main.strings.getString(123));
        // The selected entry's full path decides what the form offers as the search root.
        targetPath = new StringBuffer(String.valueOf(currentPath)).append(getSelectedName()).toString();
        // Directories and archives keep their full path. Any other file is replaced by its
        // parent directory, for example "r/a/X.class" becomes "r/a/".
        if(targetPath.endsWith("/") || isArchive(targetPath.toLowerCase())) {
          inputField = new TextField(Main.strings.getString(77), targetPath, 256, TextField.ANY);
        } else {
          // The slash is kept, so the root ends in "/" and class names can be appended to it in OK
          // mode 6.
          inputField = new TextField(Main.strings.getString(77), targetPath.substring(0, targetPath.lastIndexOf(47) + 1), 256, TextField.ANY);
        }
        searchField = new TextField(Main.strings.getString(36), Settings.lastSearch, 5000, TextField.ANY);
        form.append(inputField);
        form.append(searchField);
        // Only whether entry 1 is selected matters. It is passed as the last argument to
        // ClassSearchScreen or UnpackForm.
        optionsGroup   = new ChoiceGroup("", Choice.EXCLUSIVE);
        optionsGroup.append(Main.strings.getString(226), null);
        optionsGroup.append(Main.strings.getString(227), null);
        optionsGroup.setSelectedIndex(0, true);
        form.append(optionsGroup);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        main.display.setCurrent(form);
        return;

      case 6:
    	// useAltHome stays true until this search screen is cancelled. The search text is saved so
    	// the next form 5 starts with it.
    	main.useAltHome    = true;
        Settings.lastSearch     = searchField.getString();
        searchScreen  = new ClassSearchScreen(inputField.getString(), searchField.getString(), main.icons[3], optionsGroup.isSelected(1));
        searchScreen.setTitleImage(main.icons[6]);
        searchScreen.setDefaultCommand(okCommand);
        searchScreen.addCommand(cancelCommand);
        searchScreen.setCommandListener(this);
        main.display.setCurrent(searchScreen);
        return;

      case 7:
        // The unpack form has only Cancel. Cancelling stops it and refreshes the list, so the
        // unpacked files appear.
        unpackForm  = new UnpackForm(inputField.getString(), searchField.getString(), optionsGroup.isSelected(1));
        Settings.lastSearch   = searchField.getString();
        unpackForm.addCommand(cancelCommand);
        unpackForm.setCommandListener(this);
        main.display.setCurrent(unpackForm);
        return;
    }
  }

  /**
   * Handles every command from the list, the forms, the alert and the search screen. OK and Cancel
   * are decided by mode; all the others act on the list selection and currentPath.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if(command.equals(openCommand)) {
      String path,sSelectedName  = getSelectedName();
      // Entries ending in "/" and ".." only navigate, and nothing is opened.
      if (sSelectedName.endsWith("/") || sSelectedName.endsWith("..")) {
         changeDirectory(sSelectedName);
         refreshList();
         return;
      }
      // As a picker, only a ".i" file is accepted. The path is built before currentPath returns to
      // Settings.lastPath, so the next browse starts from the saved place. Any other file is
      // ignored.
      if(main.pendingSave) {
        if(sSelectedName.toLowerCase().endsWith(".i")) {
          path = new StringBuffer(String.valueOf(currentPath)).append(sSelectedName).toString();
          currentPath = Settings.lastPath;
          main.controller.loadMethodFile(path);
          main.pendingSave = false;
        }
        return;
      } else {
        if(!sSelectedName.toLowerCase().endsWith(".class")) {
          // Archives go to the search/edit form. Any other non-class file is read whole into the
          // editor.
          if(isArchive(sSelectedName.toLowerCase())) {
            showForm(5);
            return;
          }
          try {
            // Any other file opens as text in the editor under its full path, and the editor's
            // page is reset with selectPage(-1).
            byte data[] = FileUtil.readBytes(new StringBuffer(String.valueOf(currentPath)).append(sSelectedName).toString());
            String text = "";
            // An empty or unreadable file loads as empty text. The detected charset is tried
            // first, and fromGbkBytes is the fallback when the platform lacks that charset.
            if(data != null && data.length != 0) {
              try {
                text = new String(data, CharsetDetector.detect(data));
              }
              catch(UnsupportedEncodingException unsupportedencodingexception) {
                text = StringUtils.fromGbkBytes(data);
              }
            }
            main.controller.editor.setTemplate(new StringBuffer(String.valueOf(currentPath)).append(sSelectedName).toString(), sSelectedName, text); 
            main.controller.editor.selectPage(-1);
            main.controller.showScreen(0);
            return;
          }
          catch(OutOfMemoryError outofmemoryerror) {
            // A file too large for memory is reported, and the browser stays shown.
            main.showAlert(Main.strings.getString(154), outofmemoryerror.toString(), AlertType.ERROR);
          }
          return;
        }
        // A class file is opened, and the main list is shown only if openClassFile reports
        // success.
        targetPath = new StringBuffer(String.valueOf(currentPath)).append(sSelectedName).toString();
        if(main.openClassFile(targetPath)) {
          main.showMainList();
        }
      }
      return;
    }
    if(command.equals(upCommand)) {
      changeDirectory("..");
      refreshList();
      return;
    }
    if(command.equals(editCommand)) {
      showForm(5);
      return;
    } 
    // Both branches store the full path, and a directory path keeps its trailing "/". A ".." entry
    // is never copied.
    if (command == copyCommand) {
      String name = getSelectedName();
      if(name.endsWith("/")) {
        clipboardPath = new StringBuffer(String.valueOf(currentPath)).append(name).toString();
        main.showAlert(Main.strings.getString(133), Main.strings.getString(151), AlertType.INFO);
      }
      else 
      if(!name.equals("..")) {
        clipboardPath = new StringBuffer(String.valueOf(currentPath)).append(name).toString();
        main.showAlert(Main.strings.getString(133), Main.strings.getString(151), AlertType.INFO);
      }
      return;
    }
    if(command == pasteCommand) {
      if(clipboardPath.endsWith("/")) {
        // The last segment of the copied path, slash included, is added to the current directory.
        // For example, "SD/a/lib/" pasted into "SD/b/" becomes "SD/b/lib/".
        String target = new StringBuffer(String.valueOf(currentPath)).append(clipboardPath.substring(clipboardPath.substring(0, clipboardPath.length() - 1).lastIndexOf(47) + 1)).toString();
        if(clipboardPath.equals(target)) {
          // Pasting into the same parent would copy onto itself, so string 152 is put before the
          // name to make a separate copy.
          target  = new StringBuffer(String.valueOf(currentPath)).append(Main.strings.getString(152)).append(clipboardPath.substring(clipboardPath.substring(0, clipboardPath.length() - 1).lastIndexOf(47) + 1)).toString();
        }
        // A folder that can no longer be listed, such as one deleted since the copy, is reported.
        if(!FileUtil.copyDirectory(clipboardPath, target)) {
          showMessage(new StringBuffer(String.valueOf(Main.strings.getString(154))).append(": ").append(clipboardPath).toString());
        }
      }
      else 
      if(clipboardPath.length() > 0 && !clipboardPath.equals("..")) {
        // A copied file keeps its name. "SD/a/X.class" pasted into "SD/b/" becomes "SD/b/X.class",
        // and in its own directory the name gets string 153 put before it.
        String target = new StringBuffer(String.valueOf(currentPath)).append(clipboardPath.substring(clipboardPath.lastIndexOf(47) + 1)).toString();
        if(clipboardPath.equals(target)) {
          target = new StringBuffer(String.valueOf(currentPath)).append(Main.strings.getString(153)).append(clipboardPath.substring(clipboardPath.lastIndexOf(47) + 1)).toString();
        }
        FileUtil.copyFile(clipboardPath, target);
      }
      // The clipboard is emptied after every paste, so a second paste copies nothing and only
      // refreshes the list.
      clipboardPath = "";
      refreshList();
      return;
    }
    if(command == newCommand) {
      showForm(0);
      return;
    }
    if(command == renameCommand) {
      // Rename, delete and properties act on the selection, so they do nothing when no entry is
      // selected.
      if(getSelectedIndex() >= 0) {
        showForm(1);
      }
      return;
    }
    if(command == deleteCommand) {
      if(getSelectedIndex() >= 0) {
        showForm(2);
      }
      return;
    }
    if(command == propertiesCommand) {
      if(getSelectedIndex() >= 0 && !getSelectedName().equals("..")) {
        showForm(3);
      }
      return;
    }
    if(command == settingsCommand) {
      showForm(4);
      return;
    }
    if(command.equals(editorCommand)) {
      main.controller.showScreen(0);
      return;
    }
    if(command.equals(exitCommand)) {
      // As a picker, exit only cancels the pick and returns to the editor, restoring currentPath
      // and leaving the saved path unchanged.
      if(main.pendingSave) {
        main.pendingSave = false;
        currentPath   = Settings.lastPath;
        main.display.setCurrent(main.controller.editor);
        return;
      }
      else {
        // The current directory is stored as the starting path before the application is
        // destroyed.
        Settings.lastPath = currentPath;
        main.destroyApp(true);
        main.notifyDestroyed();
      }
    }
    else
    if(command == okCommand) {
      // Acts on the form named by mode. Modes 0 to 4 return to the list, 5 opens the next screen,
      // and 6 opens the selected class.
      switch(mode) {
        case 0: 
          // With an empty name nothing happens and the form stays open.
          if(inputField.getString().length() != 0) {
            try {
              // The name is trimmed. For templates ".class" is added, so "Foo" in "SD/" is written
              // to "SD/Foo.class".
              String path = new StringBuffer(String.valueOf(currentPath)).append(inputField.getString().trim()).toString();
              boolean made = false;
              switch(optionsGroup.getSelectedIndex()) {
                case 0: 
                case 1: 
                case 2: 
                case 3: 
                  ClassFile classFile = new ClassFile();
                  // The template bytes chosen by the selected index are parsed, renamed to the
                  // entered name and serialized again before they are written.
                  ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(Main.loadResource(optionsGroup.getSelectedIndex()));
                  DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                  classFile.read(datainputstream);
                  datainputstream.close();
                  bytearrayinputstream.close();
                  classFile.setClassName(inputField.getString().trim());
                  ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                  DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                  classFile.write(dataoutputstream);
                  made = FileUtil.writeBytes(new StringBuffer(String.valueOf(path)).append(".class").toString(), bytearrayoutputstream.toByteArray());
                  dataoutputstream.close();
                  bytearrayoutputstream.close();
                  break;

                case 4: 
                  made = FileUtil.createFile(path);
                  break;

                case 5: 
                  made = FileUtil.createDir(path);
                  break;
              }
              refreshList();
              // What could not be made is reported, as a failed paste is.
              if(!made) {
                showMessage(new StringBuffer(String.valueOf(Main.strings.getString(154))).append(": ").append(path).toString());
              }
            }
            catch(IOException ioexception) {
              // A template that fails to parse skips the refresh, but the browser is still shown
              // again.
              showMessage(ioexception.toString());
            }
            main.display.setCurrent(this);
          }
          break;

        case 1: 
          if(inputField.getString().length() != 0) {
            // getSelectedName still gives the old entry, because the list is not rebuilt while the
            // form is open. The new name is used as typed, without trimming.
            FileUtil.renameFile(new StringBuffer(String.valueOf(currentPath)).append(getSelectedName()).toString(), inputField.getString());
            refreshList();
            main.display.setCurrent(this);
          }
          break;

        case 2: 
          String path=  new StringBuffer(String.valueOf(currentPath)).append(getSelectedName()).toString();
          // Directory entries end in "/" and are removed with their contents; all other entries
          // are deleted as single files.
          if(path.endsWith("/")) {
            FileUtil.deleteRecursive(path);
          }
          else {
            FileUtil.deleteFile(path);
          }
          refreshList();
          main.display.setCurrent(this);
          break;

        case 3: 
          FileConnection fileconnection = null;
          try {
            // A failure to apply attributes is shown as a message.
            fileconnection = (FileConnection)Connector.open(new StringBuffer("file:///").append(currentPath).append(getSelectedName()).toString(), Connector.READ_WRITE);
            // The flags are applied in the order that showForm(3) built them.
            fileconnection.setReadable(optionsGroup.isSelected(0));
            fileconnection.setWritable(optionsGroup.isSelected(1));
            fileconnection.setHidden(optionsGroup.isSelected(2));
          }
          catch(Exception exception) {
            showMessage(exception.toString());
          }
          finally {
            FileUtil.close(fileconnection);
          }
          refreshList();
          main.display.setCurrent(this);
          break;

        case 4:
          Settings.showAllFiles = optionsGroup.isSelected(0);
          Settings.showHidden = optionsGroup.isSelected(1);
          // The extension list is split again before refreshList, so the new suffixes affect both
          // filtering and icons in the rebuilt list.
          Settings.archiveExtensions  = inputField.getString().trim();
          Settings.save();
          extensions = Util.split(Settings.archiveExtensions, " ");
          refreshList();
          main.display.setCurrent(this);
          break;

        case 5:
          // Archives open the unpack form. Anything else opens the class search.
          if(isArchive(inputField.getString().toLowerCase()))
            showForm(7);
          else
            showForm(6);
          break;

        case 6:
          if(searchScreen.getSelectedIndex() != -1) {
            // The chosen class name is appended to the root path typed in form 5, which ends in
            // "/" when it came from a plain file.
            targetPath = new StringBuffer(String.valueOf(inputField.getString())).append(searchScreen.getString(searchScreen.getSelectedIndex())).toString();
            if(main.openClassFile(targetPath)) {
              main.showMainList();
            }
          }
          break;
      }
    }
    else
    if(command == cancelCommand) {
      // Mode 6 and mode 7 raise a flag on their worker screen so it can stop. Modes 5 and 6 also
      // drop the form fields.
      switch(mode) {
        case 6: 
          inputField      = null;
          searchField  = null;
          main.useAltHome    = false;
          // The flag is set before the screen is replaced, and the reference is then released;
          // getSearchScreen returns null afterward.
          searchScreen.cancelled   = true;
          main.display.setCurrent(this);
          searchScreen = null;
          break;

        case 0: 
        case 1: 
        case 2: 
        case 3: 
        case 4: 
          main.display.setCurrent(this);
          break;

        case 5: 
          inputField      = null;
          searchField  = null;
          main.display.setCurrent(this);
          break;

        case 7: 
          unpackForm.stopped = true;
          refreshList();
          main.display.setCurrent(this);
          unpackForm  = null;
          break;
      }
    }
  }

  /**
   * Returns the text of the selected list entry; the callers in commandAction check
   * getSelectedIndex first only for rename, delete and properties.
   */
  private String getSelectedName() {
    return getString(getSelectedIndex());
  }

  /**
   * Plain suffix test. The extensions are not lowercased here, so callers pass lowercase names.
   */
  private boolean isArchive(String name) {
    for (int i = 0; i < extensions.length; i++) {
      if (name.endsWith(extensions[i]))
        return true;
    }

    return false;
  }

  /**
   * Gives code outside this class access to the current search screen, which is null when no
   * search is open.
   */
  static ClassSearchScreen getSearchScreen(FileBrowser browser) {
    return browser.searchScreen;
  }
}
