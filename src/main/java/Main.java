/*
 * A MIDlet that opens a Java class file from device storage and shows it on a main list with five
 * entries: constant pool, interfaces, fields, methods and a code search. The user can edit or
 * delete members, search the field and method lists, open a method's disassembled bytecode in the
 * editor, and write the class back to the same path. One `commandAction` handles every screen by
 * checking which displayable sent the command. The handlers share `classFile`, `filePath`, the
 * `saved` flag and, for the method list, the `useMapping`/`mapping` pair. `openClassFile` must
 * succeed before any list screen is used, because each of them reads `classFile`.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and the one command listener for the main, interface, field, method, search and
 * code-search screens.
 */
public class Main extends MIDlet implements CommandListener {

	/** Device locale */
	public static final String locale = System.getProperty("microedition.locale");
	/** Language strings */
	public static LanguageFile strings = new LanguageFile("/res/"+locale+".lang");

	/** Application display */
	public Display display = Display.getDisplay(this);

	/**
	 * Rebuilt each time a search starts, and only ever compared by identity in `commandAction`.
	 */
	private Form searchForm;
	/**
	 * Set to null after OK or Back, so a later command can't be matched to a form that is no
	 * longer shown.
	 */
	private Form codeSearchForm;
	private TextField searchField;
	private TextField codeSearchField;
	/**
	 * Row order matters: `commandAction` uses rows 0 to 4 for the constant pool, interfaces,
	 * fields, methods and code search. The search form also reads the selected row to know which
	 * list it serves.
	 */
	private ChoiceList mainList;
	/**
	 * Command labels come from the language file by index. The priority argument orders commands
	 * of the same type in the menu.
	 */
	private Command cmdOk = new Command(strings.getString(27), Command.OK, 0);
	private Command cmdSave = new Command(strings.getString(67), Command.SCREEN, 0);
	private Command cmdInfo = new Command(strings.getString(63), Command.SCREEN, 1);
	private Command cmdDump = new Command(strings.getString(131), Command.SCREEN, 2);
	private Command cmdHome = new Command(strings.getString(117), Command.SCREEN, 3);
	private Command cmdHelp = new Command(strings.getString(66), Command.SCREEN, 4);
	private Command cmdBack = new Command(strings.getString(29), Command.BACK, 0);

	/** Interfaces list */
	public ChoiceList interfacesList;
	/**
	 * The interface list's commands. Edit is its default command, so selecting a row opens the
	 * interface editor.
	 */
	private Command cmdEditInterface = new Command(strings.getString(243), Command.OK, 0);
	private Command cmdAddInterface = new Command(strings.getString(244), Command.SCREEN, 1);
	private Command cmdDeleteInterface = new Command(strings.getString(245), Command.SCREEN, 2);

	/** Fields list */
	public ChoiceList fieldList;
	private Command cmdEditField = new Command(strings.getString(63), Command.OK, 0);
	private Command cmdAddField = new Command(strings.getString(70), Command.SCREEN, 1);
	private Command cmdDeleteField = new Command(strings.getString(71), Command.SCREEN, 2);

	/** Methods list */
	public ChoiceList methodList;
	/**
	 * Open is the default command of the method list, so selecting a row opens the method's code.
	 */
	private Command cmdOpenMethod = new Command(strings.getString(62), Command.OK, 0);
	private Command cmdEditMethod = new Command(strings.getString(63), Command.SCREEN, 1);
	private Command cmdAddMethod = new Command(strings.getString(68), Command.SCREEN, 2);
	private Command cmdDeleteMethod = new Command(strings.getString(69), Command.SCREEN, 3);
	private Command cmdFind = new Command(strings.getString(118), Command.SCREEN, 4);
	private Command cmdFindNext = new Command(strings.getString(119), Command.SCREEN, 5);

	/** Icons */
	public Image[] icons;

	public String clipboard = "";

	/** Startup screen */
	public FileBrowser startScreen;

	/** Method editor */
	public MethodEditor controller;

	/** Whether the methods list shows search results through the mapping */
	public boolean useMapping;

	/** Save flag */
	public boolean saved = true;

	/**
	 * Built by the code search. While `useMapping` is true, `valueAt(row)` turns a method list row
	 * into a method index, and `removeAt(row)` keeps it aligned when a row is deleted.
	 */
	public StackSearchTask mapping;

	/**
	 * Replaced on each successful `openClassFile`. Every list, the dump and `saveClassFile` read
	 * it.
	 */
	public ClassFile classFile;

	/** Utility variable */
	private int selectedIndex;
	/** File size (for quick check during overwrite) */
	private int fileSize;
	/** Path to current filename */
	public String filePath = "";
	/** Base folder of the class package */
	public String baseDir = "";

	/**
	 * Kept between Find and Find Next. Mode 1 scans backwards, any other mode scans forwards, and
	 * mode 2 also restarts the first scan at row 0.
	 */
	private String searchText = "";
	private ChoiceGroup searchModeGroup;
	private int searchMode = 0;

	public boolean pendingSave;
	/** Return to the file browser's editor screen on back */
	public boolean useAltHome;

	/**
	 * Midlet constructor. Loads settings and icons, creates lists and main
	 * screen.
	 */
	public Main() {
		Settings.load();

		// Loading the icons
		icons = new Image[12];
		// Icon `i` is resource record `i + 10` of `main.res`, so `icons[3]` is record 13 and
		// `icons[11]` is record 21.
		for (int i = 0; i < icons.length; i++) {
			byte[] img = loadResource(i + 10);
			icons[i] = Image.createImage(img, 0, img.length);
		}

		// Creating the screens
		startScreen = new FileBrowser(this);
		controller = new MethodEditor(this);

		// Each of the five rows gets its own icon. Row 1 (interfaces) uses `icons[11]`, the same
		// image as the interface list's rows.
		mainList = new ChoiceList("Main", new String[] { strings.getString(120), strings.getString(242), strings.getString(121), strings.getString(122), strings.getString(123) }, new Image[] { icons[3], icons[11], icons[4], icons[5], icons[6] });
		mainList.setDefaultCommand(cmdOk);
		mainList.addCommand(cmdSave);
		mainList.addCommand(cmdInfo);
		mainList.addCommand(cmdDump);
		// `setKeyCommand` returns the command it was given, so one call both binds the key code
		// and adds the command to the menu.
		mainList.addCommand(mainList.setKeyCommand(10, cmdHome));
		mainList.addCommand(cmdHelp);
		mainList.addCommand(cmdBack);
		mainList.setCommandListener(this);

		interfacesList = new ChoiceList(strings.getString(242));
		interfacesList.setDefaultCommand(cmdEditInterface);
		interfacesList.addCommand(cmdSave);
		interfacesList.addCommand(cmdAddInterface);
		interfacesList.addCommand(cmdDeleteInterface);
		interfacesList.addCommand(interfacesList.setKeyCommand(10, cmdHome));
		interfacesList.addCommand(cmdBack);
		interfacesList.setCommandListener(this);
		interfacesList.setCounterMode(1);
		interfacesList.setTitleImage(icons[3]);

		fieldList = new ChoiceList(strings.getString(61));
		fieldList.setDefaultCommand(cmdEditField);
		fieldList.addCommand(cmdSave);
		fieldList.addCommand(cmdAddField);
		fieldList.addCommand(cmdDeleteField);
		fieldList.addCommand(fieldList.setKeyCommand(10, cmdHome));
		// Find and Find Next also get key bindings on the field list, and the same pair is
		// repeated on the method list.
		fieldList.addCommand(fieldList.setKeyCommand(8, cmdFind));
		fieldList.addCommand(fieldList.setKeyCommand(0, cmdFindNext));
		fieldList.addCommand(cmdBack);
		fieldList.setCommandListener(this);
		fieldList.setCounterMode(1);
		fieldList.setTitleImage(icons[3]);

		methodList = new ChoiceList(strings.getString(60));
		methodList.setDefaultCommand(cmdOpenMethod);
		methodList.addCommand(cmdSave);
		methodList.addCommand(cmdEditMethod);
		methodList.addCommand(cmdAddMethod);
		methodList.addCommand(cmdDeleteMethod);
		methodList.addCommand(methodList.setKeyCommand(10, cmdHome));
		methodList.addCommand(methodList.setKeyCommand(8, cmdFind));
		methodList.addCommand(methodList.setKeyCommand(0, cmdFindNext));
		methodList.addCommand(cmdBack);
		methodList.setCommandListener(this);
		methodList.setCounterMode(1);
	}

	/**
	 * Refreshes the unsaved-changes star before showing the list, so edits made on other screens
	 * show up on return.
	 */
	public final void showMainList() {
		updateTitle();
		display.setCurrent(mainList);
	}

	/**
	 * Add or remove star in front of the title depending on unsaved changes.
	 */
	private void updateTitle() {
		// The `startsWith` checks keep at most one star. For example, "A.class" becomes "*A.class"
		// while unsaved and goes back to "A.class" after a save.
		String title = mainList.getTitle();
		if (saved) {
			if (title.startsWith("*"))
				mainList.setTitle(title.substring(1));
		} else {
			if (!title.startsWith("*"))
				mainList.setTitle("*" + title);
		}
	}

	/**
	 * Load resource from the bundled resource file.
	 * 
	 * @param index
	 *            resource index
	 * @return file content as byte array
	 */
	public static byte[] loadResource(int index) {
		// `main.res` is read as a run of records, each a 16-bit length followed by that many
		// bytes. For index 2, records 0 and 1 are skipped by their lengths and record 2 is read.
		// An index past the last record ends the loop with `data` still null.
		byte[] data = null;
		InputStream inputStream = null;
		DataInputStream input = null;
		try {
			inputStream = Class.forName("Main").getResourceAsStream("/res/main.res");
			input = new DataInputStream(inputStream);
			int i = 0;
			// `available()` is used as the end-of-file test. If the stream runs out first, null is
			// returned.
			while (input.available() > 0) {
				if (i == index) {
					data = new byte[input.readShort()];
					input.readFully(data);
					break;
				}
				input.skipBytes(input.readShort());
				i++;
			}
			inputStream.close();
			input.close();
		} catch (Exception e) {
			// Any failure is swallowed after closing what was opened, so callers only see the
			// returned value.
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
			if (input != null)
				try {
					input.close();
				} catch (IOException e1) {
				}
		}
		return data;
	}

	/**
	 * The form is rebuilt and prefilled with the last text and mode each time. Its OK and Back are
	 * handled in the `searchForm` branch of `commandAction`.
	 */
	private void showSearch() {
		searchForm = new Form(strings.getString(124));
		searchField = new TextField("", searchText, 500, TextField.ANY);
		searchForm.append(searchField);
		searchModeGroup = new ChoiceGroup(strings.getString(37), ChoiceGroup.EXCLUSIVE);
		searchModeGroup.append(strings.getString(38), null);
		searchModeGroup.append(strings.getString(39), null);
		searchModeGroup.append(strings.getString(40), null);
		searchModeGroup.setSelectedIndex(searchMode, true);
		searchForm.append(searchModeGroup);
		searchForm.addCommand(cmdOk);
		searchForm.addCommand(cmdBack);
		searchForm.setCommandListener(this);
		display.setCurrent(searchForm);
	}

	/**
	 * Scans from `index` one row at a time until a row contains `text` as a case-sensitive
	 * substring, then selects it. For example, with rows "a", "b", "ab", text "b", index 0 and
	 * direction 0, row 0 fails and row 1 is selected. Find Next then starts at row 2 and selects
	 * it. If nothing matches, the selection stays where it was.
	 */
	private void findInList(ChoiceList list, String text, int index, int direction) {
		// An empty search returns without scanning or changing the screen.
		if (text.length() == 0)
			return;
		while (index >= 0 && index < list.getSize()) {
			if (list.getString(index).indexOf(text) >= 0) {
				list.setSelectedIndex(index, true);
				break;
			}
			if (direction == 1) {
				index--;
			} else {
				index++;
			}
		}
		// The list is shown whether or not a match was found.
		display.setCurrent(list);
	}

	// Standard MIDlet methods

	/**
	 * Entry point.
	 */
	protected void startApp() {
		// Also runs when the MIDlet resumes, so a resume always returns to the file browser.
		display.setCurrent(startScreen);
	}

	/**
	 * Pause is a no-op.
	 */
	protected void pauseApp() {
	}

	/**
	 * Exit handler. Stores the last editor text and saves settings.
	 * 
	 * @param unconditional
	 *            not used
	 */
	protected void destroyApp(boolean unconditional) {
		// Only the page returned for -1 with an empty filePath has its text kept in Settings.templateText.
		if (controller.editor.getPage(-1).filePath.equals("")) {
			Settings.templateText = controller.editor.getPage(-1).getText();
		}
		Settings.save();
	}

	/**
	 * Screen event handler. Controls all user interaction.
	 * 
	 * @param command
	 *            command selected by user from GUI
	 * @param displayable
	 *            source displayable
	 */
	public void commandAction(Command command, Displayable displayable) {
		// Save and Home are checked before the per-screen branches, so they work from every list
		// that carries them.
		if (command == cmdSave) {
			saveClassFile(filePath);
			updateTitle();
			// saved is true only when saveClassFile finished without an exception; on failure it
			// is cleared and its own error alert is shown instead.
			if (saved) {
				showAlert(strings.getString(133), strings.getString(75) + filePath, AlertType.CONFIRMATION);
			}
			return;
		}
		if (command == cmdHome) {
			controller.showScreen(0);
			return;
		}
		// Each branch below ends with `return`, except the code search OK and some search form
		// cases, which fall through to show `methodList`.
		if (displayable == mainList) {
			if (command == cmdOk) {
				int row = mainList.getSelectedIndex();
				// The row numbers must match the order of the labels given to `mainList` in the
				// constructor.
				if (row == 0) {
					new EditorScreen(this, classFile.getConstantPoolEntries());
				} else if (row == 1) {
					loadInterfaces();
					display.setCurrent(interfacesList);
				} else if (row == 2) {
					fillFieldList();
					display.setCurrent(fieldList);
				} else if (row == 3) {
					fillMethodList();
					display.setCurrent(methodList);
				} else if (row == 4) {
					codeSearchForm = new Form(strings.getString(74));
					// The field is prefilled with the last code search, which is stored back in
					// `Settings` on OK.
					codeSearchField = new TextField(strings.getString(36), Settings.lastCodeSearch, 500, TextField.ANY);
					codeSearchForm.append(codeSearchField);
					codeSearchForm.addCommand(cmdOk);
					codeSearchForm.addCommand(cmdBack);
					codeSearchForm.setCommandListener(this);
					display.setCurrent(codeSearchForm);
				}
			} else if (command == cmdHelp) {
				controller.screenId = 30;
				// Help text is resource record 7 for locales starting with "zh" and record 8
				// otherwise, turned into a string by `StringUtils.fromBytes`.
				display.setCurrent(new TextViewer(controller, strings.getString(163), StringUtils.fromBytes(loadResource(locale.startsWith("zh") ? 7 : 8))));
			} else if (command == cmdInfo) {
				display.setCurrent(new AccessFlagsForm(this));
			} else if (command == cmdDump) {
				controller.screenId = 30;
				// Builds a plain-text report: versions, constant pool count, class flags, class,
				// superclass and interface names in slash form, member and attribute counts, then
				// the details of some attribute types.
				StringBuffer buffer = new StringBuffer();
				buffer.append(strings.getString(232) + classFile.getMajorVersion() + "\n");
				buffer.append(strings.getString(231) + classFile.getMinorVersion() + "\n");
				buffer.append(strings.getString(233) + classFile.getConstantPoolCount() + "\n");
				buffer.append(strings.getString(234) + accessFlagsText(classFile.getAccessFlags()) + "\n");
				buffer.append(strings.getString(235) + classFile.getClassName().replace('.', '/') + "\n");
				buffer.append(strings.getString(236) + classFile.getSuperClassName().replace('.', '/') + "\n");
				String[] interfaces = classFile.getInterfaceNames();
				for (int i = 0; i < interfaces.length; i++) {
					interfaces[i] = interfaces[i].replace('.', '/');
				}
				buffer.append(strings.getString(237) + interfaces.length + "; " + StringUtils.join(interfaces) + "\n");
				buffer.append(strings.getString(238) + classFile.getFieldCount() + "\n");
				buffer.append(strings.getString(239) + classFile.getMethodCount() + "\n");
				buffer.append(strings.getString(240) + classFile.getAttributeCount() + "\n");
				// The header is appended once, before the first `ExceptionTableAttribute`, not
				// once per such attribute.
				boolean headerShown = false;
				Attribute[] attrs = classFile.getAttributes();
				for (int i = 0; i < attrs.length; i++) {
					Attribute attr = attrs[i];
					if (attr instanceof ConstantValueAttribute) {
						buffer.append(" " + strings.getString(251) + classFile.getUtf8(((ConstantValueAttribute) attr).sourceFileIndex) + "\n");
					} else if (attr instanceof ExceptionTableAttribute) {
						if (!headerShown) {
							headerShown = true;
							buffer.append(" " + strings.getString(252) + "\n");
						}
						ExceptionTableEntry[] entries = ((ExceptionTableAttribute) attr).entries;
						for (int j = 0; j < entries.length; j++) {
							ExceptionTableEntry entry = entries[j];
							// A zero index is printed as an empty string instead of being looked
							// up in the constant pool.
							buffer.append("  " + strings.getString(253) + (entry.innerClassIndex == 0 ? "" : classFile.getConstantClassName(entry.innerClassIndex)) + "\n");
							buffer.append("   " + strings.getString(254) + (entry.outerClassIndex == 0 ? "" : classFile.getConstantClassName(entry.outerClassIndex)) + "\n");
							buffer.append("   " + strings.getString(255) + (entry.innerNameIndex == 0 ? "" : classFile.getUtf8(entry.innerNameIndex)) + "\n");
							buffer.append("   " + strings.getString(256) + accessFlagsText(entry.innerClassAccessFlags) + "\n");
						}
					}
				}
				display.setCurrent(new TextViewer(controller, strings.getString(156), buffer.toString()));
			} else if (command == cmdBack) {
				// When `useAltHome` is set, Back goes to the file browser's search screen instead
				// of the start screen.
				if (useAltHome) {
					Displayable temp = FileBrowser.getSearchScreen(startScreen);
					display.setCurrent(temp);
				} else {
					display.setCurrent(startScreen);
				}
			}
			return;
		} else if (displayable == interfacesList) {
			if (command == cmdEditInterface) {
				display.setCurrent(new InterfaceEditor(this, interfacesList.getString(interfacesList.getSelectedIndex())));
			} else if (command == cmdAddInterface) {
				display.setCurrent(new InterfaceEditor(this));
			} else if (command == cmdDeleteInterface) {
				// The size check keeps Delete from acting on an empty list. The interface is
				// removed from the class and the list at the same index, so rows keep following
				// interface order.
				if (interfacesList.getSize() > 0) {
					saved = false;
					classFile.removeInterface(interfacesList.getSelectedIndex());
					interfacesList.delete(interfacesList.getSelectedIndex());
				}
			} else if (command == cmdBack) {
				showMainList();
			}
			return;
		} else if (displayable == fieldList) {
			if (command == cmdEditField) {
				int row = fieldList.getSelectedIndex();
				// Rows of this list follow field order, as filled by fillFieldList, so the row is
				// the field index.
				display.setCurrent(new MemberEditForm(this, classFile.getFieldAccessFlags(row), classFile.getFieldName(row), classFile.getFieldDescriptor(row)));
			} else if (command == cmdAddField) {
				display.setCurrent(new MemberEditForm(this));
			} else if (command == cmdDeleteField) {
				// The field is removed from the class and the row from the list at the same index,
				// so rows stay equal to field indexes for later edits.
				if (fieldList.getSize() > 0) {
					saved = false;
					classFile.removeField(fieldList.getSelectedIndex());
					fieldList.delete(fieldList.getSelectedIndex());
				}
			} else if (command == cmdBack) {
				showMainList();
			} else if (command == cmdFind) {
				if (fieldList.getSize() > 0)
					showSearch();
			} else if (command == cmdFindNext) {
				if (fieldList.getSize() > 0) {
					// Find Next starts one row past the current one in the search direction. For
					// example, with row 4 selected, mode 1 starts at row 3 and other modes start
					// at row 5.
					findInList(fieldList, searchText, fieldList.getSelectedIndex() + (searchMode == 1 ? -1 : 1), searchMode);
				}
			}
			return;
		} else if (displayable == methodList) {
			if (command == cmdBack) {
				showMainList();
			} else if (command == cmdOpenMethod) {
				// Rows are method indexes after `fillMethodList`, but search results after a code
				// search, so the row goes through `mapping` whenever `useMapping` is set.
				if (!useMapping) {
					selectedIndex = methodList.getSelectedIndex();
				} else {
					selectedIndex = mapping.valueAt(methodList.getSelectedIndex());
				}
				// A -1 index reaches `openMethod`, which then creates no new editor item and only
				// re-shows the current one.
				openMethod(selectedIndex);
				return;
			} else if (command == cmdEditMethod) {
				if (!useMapping) {
					selectedIndex = methodList.getSelectedIndex();
				} else {
					selectedIndex = mapping.valueAt(methodList.getSelectedIndex());
				}
				if (selectedIndex != -1) {
					display.setCurrent(new AccessFlagsEditor(this, classFile.getMethodAccessFlags(selectedIndex), classFile.getMethodName(selectedIndex), classFile.getMethodDescriptor(selectedIndex), (byte) 1));
				}
			} else if (command == cmdAddMethod) {
				display.setCurrent(new AccessFlagsEditor(this));
			} else if (command == cmdDeleteMethod) {
				if (!useMapping) {
					selectedIndex = methodList.getSelectedIndex();
				} else {
					selectedIndex = mapping.valueAt(methodList.getSelectedIndex());
				}
				if (selectedIndex != -1) {
					saved = false;
					classFile.removeMethod(selectedIndex);
					// `mapping.removeAt` takes the list row before `methodList.delete` removes it,
					// so the two stay aligned row for row.
					if (useMapping) {
						mapping.removeAt(methodList.getSelectedIndex());
					}
					methodList.delete(methodList.getSelectedIndex());
				}
			} else if (command == cmdFind) {
				if (methodList.getSize() > 0)
					showSearch();
			} else if (command == cmdFindNext) {
				if (methodList.getSize() > 0) {
					findInList(methodList, searchText, methodList.getSelectedIndex() + (searchMode == 1 ? -1 : 1), searchMode);
				}
			}
			return;
		} else if (displayable == codeSearchForm) {
			if (command == cmdOk) {
				methodList.clear();
				// useMapping is set before the mapping is built, so from now on methodList rows
				// are translated through mapping.valueAt instead of being used as method indexes.
				useMapping = true;
				mapping = new StackSearchTask(this, codeSearchField.getString());
				// Stored so the next code search form opens with this text.
				Settings.lastCodeSearch = codeSearchField.getString();
				codeSearchField = null;
				codeSearchForm = null;
				// The list title is changed so the user can tell search results from the full
				// method list.
				methodList.setTitle(strings.getString(44));
			} else if (command == cmdBack) {
				showMainList();
				codeSearchField = null;
				codeSearchForm = null;
				return;
			} else
				return;
		} else if (displayable == searchForm) {
			if (command == cmdOk) {
				// The search form keeps no owner, so the main list's selected row tells which list
				// started the search: row 2 is fieldList, while rows 3 and 4 both show their
				// entries in methodList.
				if (mainList.getSelectedIndex() == 2) {
					// Unlike Find Next, the first search starts at the selected row itself, or at
					// row 0 in mode 2. The field case shows `fieldList` and returns, so only
					// method searches fall through.
					searchMode = searchModeGroup.getSelectedIndex();
					searchText = searchField.getString();
					findInList(fieldList, searchText, (searchModeGroup.getSelectedIndex() == 2 ? 0 : fieldList.getSelectedIndex()), searchMode);
					display.setCurrent(fieldList);
					return;
				} else if (mainList.getSelectedIndex() == 3 || mainList.getSelectedIndex() == 4) {
					searchMode = searchModeGroup.getSelectedIndex();
					searchText = searchField.getString();
					findInList(methodList, searchText, (searchModeGroup.getSelectedIndex() == 2 ? 0 : methodList.getSelectedIndex()), searchMode);
				} else
					return;
			} else if (command == cmdBack) {
				// Back returns to the list that started the search. For main list rows other than
				// 2, 3 and 4, the search form stays on screen.
				if (mainList.getSelectedIndex() == 2) {
					display.setCurrent(fieldList);
					return;
				} else if (mainList.getSelectedIndex() != 3 && mainList.getSelectedIndex() != 4) {
					return;
				}
			} else
				return;
		} else
			return;
		// The OK of codeSearchForm and the search form for rows 3 and 4 fall through to here to show
		// methodList.
		display.setCurrent(methodList);
	}

	/**
	 * Formats the access flags as four padded hex digits and then the names of the set bits. For
	 * example, 0x21 becomes "0x0021; [public, extends]", and 0 becomes "0x0000; []". The masks are
	 * the access-flag bits of the class file format.
	 */
	private static String accessFlagsText(int accessFlags) {
		StringBuffer sb = new StringBuffer();
		String hex = Integer.toHexString(accessFlags);
		while (hex.length() < 4) {
			hex = "0" + hex;
		}
		sb.append("0x" + hex);
		sb.append("; ");
		sb.append('[');
		if ((accessFlags & 0x0001) != 0) {
			sb.append("public");
			sb.append(", ");
		}
		if ((accessFlags & 0x0002) != 0) {
			sb.append("private");
			sb.append(", ");
		}
		if ((accessFlags & 0x0004) != 0) {
			sb.append("protected");
			sb.append(", ");
		}
		if ((accessFlags & 0x0008) != 0) {
			sb.append("static");
			sb.append(", ");
		}
		if ((accessFlags & 0x0010) != 0) {
			sb.append("final");
			sb.append(", ");
		}
		if ((accessFlags & 0x0020) != 0) {
			sb.append("extends");
			sb.append(", ");
		}
		if ((accessFlags & 0x0200) != 0) {
			sb.append("interface");
			sb.append(", ");
		}
		if ((accessFlags & 0x0400) != 0) {
			sb.append("abstract");
			sb.append(", ");
		}
		if ((accessFlags & 0x1000) != 0) {
			sb.append("synthetic");
			sb.append(", ");
		}
		if ((accessFlags & 0x2000) != 0) {
			sb.append("@interface");
			sb.append(", ");
		}
		if ((accessFlags & 0x4000) != 0) {
			sb.append("enum");
			sb.append(", ");
		}
		// Removes the trailing ", " left by the last name. With no names, the character two from
		// the end is a space, so nothing is removed.
		if (sb.charAt(sb.length() - 2) == ',') {
			sb.delete(sb.length() - 2, sb.length());
		}
		sb.append(']');
		return sb.toString();
	}

	// Business logic

	public final void openMethod(int index) {
		// The editor keeps open methods as pages. `currentIndex` picks the page that `selectPage`
		// shows.
		IconResources editor = controller.editor;
		String file = filePath;
		int method = index;
		// Look for an already open editor item of this file and method
		int found = 0;
		int i;
		// An editor item is reused when both its filePath and its methodIndex match, so one
		// method never gets two items.
		for (i = 0; i < editor.pages.size(); ++i) {
			if (editor.getPage(i).filePath.equals(file) && editor.getPage(i).methodIndex == method) {
				editor.currentIndex = i;
				found = 1;
				break;
			}
		}
		// Otherwise create a new editor item
		if (found == 0 && index != -1) {
			// The code and the method details below are all read by method index from the class
			// loaded in `classFile`.
			int[] code = classFile.getCode(index);
			// Without code nothing is opened and the screen stays as it is.
			if (code == null)
				return;
			String className = classFile.getClassName().replace('.', '/') + "/";
			String methodName = classFile.getMethodName(index);
			String signature = classFile.getMethodDescriptor(index);
			// The editor page gets the bytecode as text from `BytecodePrinter`, along with the
			// exception table, stack and locals limits, and access flags.
			String text = new BytecodePrinter(classFile).disassemble(code);
			Util[] handlers = classFile.getExceptionTable(index);
			int maxStack = classFile.getMaxStack(index);
			int maxLocals = classFile.getMaxLocals(index);
			int accessFlags = classFile.getMethodAccessFlags(index);
			editor.pages.addElement(new AssemblyEditor(filePath, index, className, methodName, signature, text, handlers, maxStack, maxLocals, accessFlags, IconResources.visibleLines));
			// The new item becomes current so that selectPage below shows it.
			editor.currentIndex = editor.pages.size() - 1;
		}
		// If no page was found and `index` was -1, this shows whichever page was already current.
		controller.editor.selectPage(controller.editor.currentIndex);
		controller.showScreen(0);
	}

	/**
	 * Opening the path that is already loaded does not read the file again and returns true. That
	 * keeps unsaved edits in `classFile`.
	 */
	public final boolean openClassFile(String name) {
		if (!filePath.equals(name)) {
			FileConnection fconn = null;
			InputStream inputStream = null;
			DataInputStream input = null;
			try {
				fconn = (FileConnection) Connector.open("file:///" + name);
				// The size on disk is kept so that `saveClassFile` can tell when the new bytes are
				// shorter than the file.
				fileSize = (int) fconn.fileSize();
				inputStream = fconn.openInputStream();
				input = new DataInputStream(new MarkableBufferedStream(inputStream));
				filePath = name;
				classFile = new ClassFile();
				// Asks for garbage collection after the old class is released and before the new
				// one is read, to free memory on small devices.
				System.gc();
				classFile.read(input);
				inputStream.close();
				fconn.close();
				input.close();
				// A class in the default package uses its file's folder as `baseDir`. Otherwise
				// the package path is located in the file path. For example,
				// "sd/lib/com/a/B.class" with class "com.a.B" gives "sd/lib/". An index of 0 or
				// below leaves `baseDir` unchanged.
				if (classFile.getClassName().indexOf('.') < 0) {
					baseDir = name.substring(0, name.lastIndexOf('/') + 1);
				} else {
					int index = name.indexOf(classFile.getClassName().replace('.', '/'));
					if (index > 0)
						baseDir = name.substring(0, index);
				}
				// The title becomes the bare file name, and `saved` starts true for the newly
				// loaded class.
				mainList.setTitle(name.substring(name.lastIndexOf('/') + 1));
				saved = true;
				return true;
			} catch (Exception e) {
				// A read that failed after the path was taken leaves a partial class: the path is
				// dropped so that opening it again reads the file.
				if (filePath.equals(name))
					filePath = "";
				showAlert(strings.getString(154), e.getMessage(), AlertType.ERROR);
				return false;
			} finally {
				// Cleanup runs again after the closes in the try block. Any exception here,
				// including one from a null connection, is ignored.
				try {
					if (inputStream != null)
						inputStream.close();
					fconn.close();
				} catch (Exception e) {
				}
			}
		}
		return true;
	}

	/**
	 * Save class file to disk.
	 * 
	 * @param name
	 *            local disk filename
	 */
	public final void saveClassFile(String name) {
		// The whole class is serialized into memory before the file is touched, so a failure in
		// `classFile.write` leaves the file as it was.
		FileConnection fconn = null;
		OutputStream out = null;
		try {
			fconn = (FileConnection) Connector.open("file:///" + name);
			ByteArrayOutputStream buf = new ByteArrayOutputStream(16384);
			DataOutputStream output = new DataOutputStream(buf);
			classFile.write(output);
			output.flush();
			// `openOutputStream` writes over the file from its start. When the new bytes are
			// shorter than `fileSize`, the file is deleted and recreated so no old tail remains.
			// For example, a 2000-byte class saved as 1800 bytes is recreated.
			if (!fconn.exists()) {
				fconn.create();
			} else if (buf.size() < fileSize) {
				fconn.delete();
				fconn.create();
			}
			out = fconn.openOutputStream();
			out.write(buf.toByteArray(), 0, buf.size());
			out.close();
			output.close();
			fconn.close();
			// `saved` is true only after every write and close succeeded, and `commandAction`
			// relies on this to decide whether to confirm the save.
			saved = true;
		} catch (Exception e) {
			saved = false;
			showAlert(strings.getString(154), e.getMessage(), AlertType.ERROR);
		} finally {
			try {
				if (out != null)
					out.close();
				fconn.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Load list of implemeted interfaces.
	 */
	private void loadInterfaces() {
		// Rows follow interface order, which the interface delete command relies on.
		interfacesList.clear();
		interfacesList.setTitle(classFile.getClassName());
		String[] interfaces;
		interfaces = classFile.getInterfaceNames();
		for (int i = 0; i < interfaces.length; i++) {
			interfacesList.append(interfaces[i].replace('.', '/'), icons[11]);
		}
	}

	/**
	 * Load list of fields.
	 */
	public final void fillFieldList() {
		fieldList.clear();
		fieldList.setTitle(classFile.getClassName());
		String[] fields = classFile.getFieldNames();
		for (int i = 0; i < fields.length; i++) {
			// Each row is the field name, a space and its descriptor, and row `i` is field `i`.
			fieldList.append(fields[i] + " " + classFile.getFieldDescriptor(i), icons[4]);
		}
	}

	/**
	 * Load list of methods.
	 */
	public final void fillMethodList() {
		// Clearing `useMapping` here makes method list rows plain method indexes again after a
		// code search.
		useMapping = false;
		methodList.clear();
		methodList.setTitle(classFile.getClassName());
		// The title image is set on every fill, so the method list shows the class icon again when
		// its full contents are restored.
		methodList.setTitleImage(icons[3]);
		String[] methods = classFile.getMethodNames();
		for (int i = 0; i < methods.length; i++) {
			methodList.append(methods[i] + classFile.getMethodDescriptor(i), icons[5]);
		}
	}

	// Util

	/**
	 * Open alert screen. If an editor canvas is active, the text is shown
	 * there instead.
	 * 
	 * @param title
	 *            alert screen title
	 * @param text
	 *            alert screen text
	 * @param type
	 *            alert screen type
	 */
	public final void showAlert(String title, String text, AlertType type) {
		// On an editor canvas the text is shown inline, with the alert type's sound. If an alert
		// is already showing, the new message is dropped. Otherwise a new `Alert` with the default
		// timeout replaces the current screen.
		Displayable current = display.getCurrent();
		if (current instanceof BaseCanvas) {
			((BaseCanvas) current).showMessage(text);
			type.playSound(display);
		} else if (!(current instanceof Alert)) {
			display.setCurrent(new Alert(title, text, null, type));
		}
	}

	/**
	 * Load image resource. Returns null on failure.
	 * 
	 * @param name
	 *            image file name
	 * @return image description object
	 */
	private static Image loadImage(String name) {
		// Out-of-memory and I/O failures both leave the result null, so callers must check for
		// null.
		Image img = null;
		try {
			img = Image.createImage(name);
		} catch (OutOfMemoryError oome) {
		} catch (IOException ioe) {
		}
		return img;
	}

	/**
	 * Accessor for loadImage.
	 */
	static Image loadImageAsset(String name) {
		return loadImage(name);
	}

	/**
	 * Accessor for the selected index.
	 */
	static int getSelectedIndex(Main main) {
		// Returns the method index last chosen on the method list, already translated through
		// `mapping`. It may be -1 when the chosen row gave -1.
		return main.selectedIndex;
	}

}
