/*
 * Presents a translation form on a canvas with four stacked fields (input text, source language,
 * target language, result) and sends the input to a remote translation service on a worker thread.
 * Key and pointer input move a selection, held in mode, among the fields; fire opens a TextBox or
 * ChoiceList for the selected field, and commandAction applies the edited value when OK arrives.
 * run builds an XML request from the language codes and input, posts it, and hands the extracted
 * reply to setResult, which wraps it into lines that drawContent pages through. The translating
 * flag blocks a second request while one runs, and the left softkey on the result field writes the
 * result into the owner editor's current line.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class TranslateScreen extends BaseCanvas implements Runnable, CommandListener {
	/**
	 * Editor this screen returns to; also supplies the Display used to swap in the TextBox and
	 * ChoiceList dialogs.
	 */
	private EditorScreen owner;
	
    /**
     * Request codes, matched index for index with the display names in languageNames; 61 entries,
     * so valid indices are 0..60. The source may use index 0, the target only 1..60.
     */
    private final String[] languageCodes = {
            "", "tr", "th", "fj", "sr-Latn", "ht", "fil", "sr-Cyrl", "et", "mg", "cy",
            "sv", "sm", "yua", "mww", "ty", "he", "lt", "to", "el", "zh-CHS", "da",
            "de", "yue", "uk", "it", "zh-CHT", "ur", "lv", "ro", "ru", "no", "fi",
            "bg", "cs", "en", "tlh", "sk", "nl", "tlh-Qaak", "sl", "pt", "hr", "sw",
            "es", "otq", "ja", "vi", "ca", "ko", "ar", "hu", "fr", "ms", "af", "pl",
            "mt", "hi", "bs-Latn", "id", "fa"
        };
    
	/**
	 * Display names shown in the fields and lists, indexed the same way as languageCodes.
	 */
	private String[] languageNames;
    
    /**
     * Shown at the left of the title bar and as the title image of the language list.
     */
    private final Image logo;
    private int canvasWidth;
    
    private int fontHeight, rowHeight;
    
    /**
     * Indices into languageCodes and languageNames; the source wraps over 0..60, the target over
     * 1..60.
     */
    private int sourceIndex, targetIndex;
    
    /**
     * Selected field: 0 input, 1 source language, 2 target language, 3 result; it also tells
     * commandAction which dialog an OK came from.
     */
    private int mode;
    private String inputText;
    /**
     * Horizontal pixel shift of the single-row input text, changed in steps of canvasWidth - 20 by
     * left and right.
     */
    private int scrollOffset;
    /**
     * Screen height minus the top and bottom bars, used as the clip height for the form.
     */
    private int textAreaHeight;
    
    private String resultText;
    /**
     * Result wrapped to the result box width; replaced as a whole by setResult rather than edited
     * in place.
     */
    private Vector resultLines;
    /**
     * Index of the first result line drawn; paging keeps it between 0 and resultLines.size() -
     * visibleRows.
     */
    private int lineOffset;
    /**
     * Computed on each paint from the result box height, so paging uses the value from the last
     * paint and sees 0 before the first one.
     */
    private int visibleRows;
    
    private Command okCommand, backCommand;
    private ChoiceList languageList;
    private TextBox textBox;
    
    /**
     * Set before the worker thread starts and cleared at the end of run, so at most one request
     * runs at a time.
     */
    private boolean translating;
    
    /**
     * Builds the dialogs once and reuses them for every field; the languages start from the saved
     * Settings values.
     */
    public TranslateScreen(EditorScreen owner, String text) {
        this.owner = owner;
		this.languageNames = new String[0];
        logo = Image.createImage(Main.loadResource(22), 0, 610);
        inputText = "";

        resultText = "";
        
        setTitle(Main.strings.getString(96));
        setFullScreenMode(true);
        
        languageNames = Util.split(Main.strings.getString(106), "|");
        // The loaded names must cover every code index, otherwise drawing languageNames[60] would
        // overflow; the raw codes are shown instead.
        if (languageNames == null || languageNames.length < 61)
        	languageNames = languageCodes;
        sourceIndex = Settings.sourceLanguage;
        targetIndex = Settings.targetLanguage;

        inputText = text;
        canvasWidth = getWidth();
        // Two bars (title and softkey row) are taken off the screen height; the result box height
        // is derived from this in drawContent.
        textAreaHeight = getHeight() - 2 * getRowHeight();
        fontHeight = font.getHeight();
        rowHeight = fontHeight + 2;
        // Must run after canvasWidth is set, since the result is wrapped to that width.
        setResult("");
        
        okCommand = new Command(Main.strings.getString(27), Command.OK, 0);
        backCommand = new Command(Main.strings.getString(29), Command.BACK, 1);
        
        // Shared by the input and result fields; the title and text are set each time it is
        // opened, with input capped at 5000 characters.
        textBox = new TextBox("", "", 5000, TextField.ANY);
        textBox.addCommand(okCommand);
        textBox.addCommand(backCommand);
        textBox.setCommandListener(this);
        
        languageList = new ChoiceList("");
        languageList.setTitleImage(logo);
        // Making OK the default command means selecting an item sends OK to commandAction
        // directly.
        languageList.setDefaultCommand(okCommand);
        languageList.addCommand(backCommand);
        languageList.setCommandListener(this);
    }

    /**
     * Lays out seven rows (four labels and three one-row boxes) below the title bar, then gives
     * the result box whatever height is left above the softkey bar.
     */
    protected final void drawContent(Graphics g) {
        int canvasHeight = getHeight();
        
        // background
        g.setColor(0xffffff);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        
        // labels
        g.setFont(font);
        // Height of the title and softkey bars, which may differ from rowHeight.
        int barHeight = getRowHeight();
        int y = barHeight;
        Util.drawGradient(g, 0, 0, canvasWidth, y, 0x127fd0, y, true);
        g.drawImage(logo, y >> 1, y >> 1, Graphics.VCENTER | Graphics.HCENTER);

        g.setColor(0xffffff);
        g.drawString(ellipsize(getTitle(), y), y, 2, Graphics.LEFT | Graphics.TOP);
        
        g.setColor(0xed1603);
        g.drawString(Main.strings.getString(97), 2, y, Graphics.LEFT | Graphics.TOP);
        y += rowHeight;
        g.setColor(0x666666);
        g.drawRect(2, y, canvasWidth - 5, rowHeight - 1);
        g.setClip(5, y, canvasWidth - 10, rowHeight);
        // The box is one row tall, so line breaks and tabs are shown as spaces; scrollOffset
        // shifts the text left to reveal its hidden part.
        g.drawString(inputText.replace('\r', ' ').replace('\n', ' ').replace('\t', ' '), 5 + scrollOffset, y, Graphics.LEFT | Graphics.TOP);
        // Restores the clip to the form area so later labels cannot draw over the title or softkey
        // bars.
        g.setClip(0, barHeight, canvasWidth, textAreaHeight);
        y += rowHeight;
        
        g.setColor(0x449f03);
        g.drawString(Main.strings.getString(99), 2, y, Graphics.LEFT | Graphics.TOP);
        y += rowHeight;
        g.setColor(0xa0a0a0);
        g.drawRect(2, y, canvasWidth - 5, rowHeight - 1);
        // The down arrow marking a language field is drawn at x, and the name clip below stops 20
        // pixels short of the right edge so long names do not cover it.
        int x = canvasWidth - 10;
        int ay = y + (rowHeight >> 1);
        g.fillTriangle(x, ay + 2, x - 4, ay - 2, x + 4, ay - 2);
        g.setClip(5, y, canvasWidth - 20, rowHeight);
        g.drawString(languageNames[sourceIndex], 5, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, barHeight, canvasWidth, textAreaHeight);
        y += rowHeight;
        
        g.setColor(0x0b6ccc);
        g.drawString(Main.strings.getString(100), 2, y, Graphics.LEFT | Graphics.TOP);
        y += rowHeight;
        g.setColor(0xa0a0a0);
        g.drawRect(2, y, canvasWidth - 5, rowHeight - 1);
        ay = y + (rowHeight >> 1);
        g.fillTriangle(x, ay + 2, x - 4, ay - 2, x + 4, ay - 2);
        g.setClip(5, y, canvasWidth - 20, rowHeight);
        g.drawString(languageNames[targetIndex], 5, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, barHeight, canvasWidth, textAreaHeight);
        y += rowHeight;
        
        g.setColor(0xf2d01f);
        g.drawString(Main.strings.getString(101), 2, y, Graphics.LEFT | Graphics.TOP);
        y += rowHeight;
        g.setColor(0x666666);
        // Example: a 320-pixel screen with 20-pixel bars gives textAreaHeight 280; with fontHeight
        // 16, rowHeight is 18, so h = 280 - 126 - 2 = 152 and visibleRows = 152 / 16 = 9.
        int h = textAreaHeight - 7 * rowHeight - 2;
        visibleRows = h / fontHeight;
        g.drawRect(2, y, canvasWidth - 5, h - 1);
        g.setClip(5, y, canvasWidth - 10, h);
        // one list throughout, as the worker thread may put a new one in place meanwhile
        Vector lines = resultLines;
        for (int i = 0; i < visibleRows && (lineOffset + i) < lines.size(); ++i) {
            g.drawString(lines.elementAt(lineOffset + i).toString(), 5, y + i * fontHeight, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, canvasWidth, getHeight());
        
        // translucent highlight over the selected field
        g.drawImage(Util.createFilledImage(canvasWidth - 6, (mode != 3 ? rowHeight : h) - 2, 0x32127fd0), 3, barHeight + ((mode << 1) * rowHeight) + rowHeight + 1, Graphics.TOP | Graphics.LEFT);
        
        // Softkey bar: the left label changes in the result field, where the left softkey copies
        // instead of translating, and the middle label follows the selected field.
        Util.drawGradient(g, 0, getHeight() - barHeight, canvasWidth, barHeight, 0x127fd0, 0x0, true);
        g.setColor(0xffffff);
        g.drawString(mode == 3 ? Main.strings.getString(102) : Main.strings.getString(98), 1, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
        String middleLabel = "";
        switch (mode) {
            case 0:
                middleLabel = Main.strings.getString(1);
                break;
            case 1:
            case 2:
                middleLabel = Main.strings.getString(25);
                break;
            case 3:
                middleLabel = Main.strings.getString(1);
                break;
        }
        g.drawString(middleLabel, canvasWidth >> 1, getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(Main.strings.getString(91), canvasWidth - 1, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
    
    /**
     * Handles softkeys, fire and arrows with their keypad equivalents; the negative codes are the
     * device key values these cases expect.
     */
    protected final void onKeyAction(int keyCode) {
        switch (keyCode) {
            // Leaves without touching the editor text.
            case -7: // right softkey
            case KEY_POUND:
            	owner.showScreen(4);
                break;
            case -6: // left softkey
            case KEY_STAR:
            	// In the result field the left softkey copies instead of translating; an empty
            	// result leaves the editor unchanged.
            	if (mode == 3) {
            		if (resultText.length() != 0) {
            			// Replaces the editor's current line with the result, then puts the cursor
            			// at the end of that line, measured from the line as stored after the
            			// edit.
            			EditorScreen.editEntry(owner, EditorScreen.getBrowser(owner).listState.getCurrentLine(),
            					resultText);
            			EditorScreen.getBrowser(owner).listState.setCursorPosition(
            					EditorScreen.getBrowser(owner).listState.lines.elementAt(
            							EditorScreen.getBrowser(owner).listState.getCurrentLine()).toString().length(),
            							EditorScreen.getBrowser(owner).listState.getCurrentLine());
            		}
            		
            		owner.showScreen(4);
            		break;
            	}
            	else if (!translating) {
            		translating = true;
            		new Thread(this).start();
            		Settings.lastInput = inputText;
            	}
                break;
            case -5: // fire
            case KEY_NUM5:
                switch (mode) {
                    case 0:
                        textBox.setTitle(Main.strings.getString(97));
                        textBox.setString(inputText);
                        EditorScreen.getDisplay(owner).setCurrent(textBox);
                        break;
                    case 1:
                    	languageList.setTitle(Main.strings.getString(99));
                        languageList.clear();
                        // The source list includes index 0, so a list position equals sourceIndex.
                        for (int i = 0; i < languageNames.length; ++i) {
                            languageList.append(languageNames[i], null);
                        }
                        languageList.setCounterMode(2);
                        languageList.setSelectedIndex(sourceIndex, true);
                        EditorScreen.getDisplay(owner).setCurrent(languageList);
                        break;
                    case 2:
                    	languageList.setTitle(Main.strings.getString(100));
                        languageList.clear();
                        // The target list skips index 0, so list position p means targetIndex p +
                        // 1; for example targetIndex 5 is selected at position 4.
                        for (int i = 1; i < languageNames.length; ++i) {
                            languageList.append(languageNames[i], null);
                        }
                        languageList.setCounterMode(1);
                        languageList.setSelectedIndex(targetIndex - 1, true);
                        EditorScreen.getDisplay(owner).setCurrent(languageList);
                        break;
                    default:
                        textBox.setTitle(Main.strings.getString(101));
                        textBox.setString(resultText);
                        EditorScreen.getDisplay(owner).setCurrent(textBox);
                }
                break;
            case -4: // right
            case KEY_NUM6:
                switch (mode) {
                    case 0:
                        // Moving right scrolls the text left by nearly a box width; no limit is
                        // applied in either direction.
                        scrollOffset -= canvasWidth - 20;
                        break;
                    case 1:
                        // Cycles past 60 back to 0 and saves at once, with no OK needed.
                        sourceIndex += 1;
                        if (sourceIndex > 60)
                            sourceIndex = 0;
                        Settings.sourceLanguage = sourceIndex;
                        break;
                    case 2:
                        targetIndex += 1;
                        if (targetIndex > 60)
                            targetIndex = 1;
                        Settings.targetLanguage = targetIndex;
                        break;
                    case 3:
                        // Pages only when the result is longer than the box; the step is
                        // visibleRows - 1, so one line stays visible across pages. Example: 20
                        // lines with 9 visible go from offset 0 to 8, then 16 is clamped to 11.
                        if (visibleRows < resultLines.size()) {
                            lineOffset += visibleRows - 1;
                            if ((lineOffset + visibleRows) > resultLines.size())
                                lineOffset = resultLines.size() - visibleRows;
                        }
                        break;
                }
                break;
            case -3: // left
            case KEY_NUM4:
                switch (mode) {
                    case 0:
                        scrollOffset += canvasWidth - 20;
                        break;
                    case 1:
                        sourceIndex -= 1;
                        if (sourceIndex < 0)
                            sourceIndex = 60;
                        Settings.sourceLanguage = sourceIndex;
                        break;
                    case 2:
                        targetIndex -= 1;
                        if (targetIndex < 1)
                            targetIndex = 60;
                        Settings.targetLanguage = targetIndex;
                        break;
                    case 3: 
                        // Pages back by the same step, stopping at the first line.
                        lineOffset -= visibleRows - 1;
                        if (lineOffset < 0)
                            lineOffset = 0;
                        break;
                }
                break;
            case -2: // down
            case KEY_NUM8:
                // Up and down cycle through the four fields, wrapping from 3 to 0 and from 0 to 3.
                if (mode < 3)
                    mode += 1;
                else
                    mode = 0;
                break;
            case -1: // up
            case KEY_NUM2:
                if (mode > 0)
                    mode -= 1;
                else
                    mode = 3;
                break;
        }
    }

    /**
     * Back returns to the canvas and drops whatever was typed or picked in the dialog.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            EditorScreen.getDisplay(owner).setCurrent(this);
            return;
        }
        if (command == okCommand) {
            switch (mode) {
                case 0:
                    // New input is shown from its start, so any earlier scroll is cleared.
                    scrollOffset = 0;
                    inputText = textBox.getString();
                    EditorScreen.getDisplay(owner).setCurrent(this);
                    break;
                case 1:
                    Settings.sourceLanguage = sourceIndex = languageList.getSelectedIndex();
                    EditorScreen.getDisplay(owner).setCurrent(this);
                    break;
                case 2:
                    // Adds back the entry left out of the target list.
                    Settings.targetLanguage = targetIndex = languageList.getSelectedIndex() + 1;
                    EditorScreen.getDisplay(owner).setCurrent(this);
                    break;
                case 3:
                    // An edited result is wrapped again and shown from its first line.
                    setResult(textBox.getString());
                    EditorScreen.getDisplay(owner).setCurrent(this);
                    break;
            }
        }
    }
    
    /**
     * Taps on the bars are ignored; each field spans two rows (label and box), so the field is the
     * tap's offset below the title bar divided by 2 * rowHeight, capped at 3 so anywhere in the
     * result box selects it.
     */
    protected final void onPointerPressed(int x, int y) {
    	if (y < getRowHeight() || y > (getHeight() - getRowHeight()))
    		return;
    	mode = (y - getRowHeight()) / (rowHeight << 1);
    	if (mode > 3)
    		mode = 3;
    }

    /**
     * Releasing on the same field that was pressed acts as fire, opening that field's dialog; a
     * release elsewhere only changes the selection made on press.
     */
    protected final void onPointerReleased(int x, int y) {
    	if (y < getRowHeight() || y > (getHeight() - getRowHeight()))
    		return;
    	int newMode = (y - getRowHeight()) / (rowHeight << 1);
    	if (newMode > 3)
    		newMode = 3;
    	if (mode == newMode)
    		onKeyAction(-5);
    }

    /**
     * Runs on its own thread; any exception from connecting, writing, reading or parsing clears
     * the result and shows a failure message.
     */
    public final void run() {
    	HttpConnection http = null;
    	OutputStream os = null;
    	DataInputStream dis = null;
    	try {
    		// Progress message shown while the request runs; it is replaced by the success or
    		// failure message below.
    		showMessageTimed(Main.strings.getString(103), 0);
			
			// build request
    		http = (HttpConnection)Connector.open("http://api.microsofttranslator.com/V2/Http.svc/TranslateArray", Connector.READ_WRITE);
    		http.setRequestMethod(HttpConnection.POST);
			http.setRequestProperty("If-Modified-Since", "29 Oct 1999 19:43:31 GMT");
			http.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
			http.setRequestProperty("Accept", "*/*");
			http.setRequestProperty("Connection", "Keep-Alive");
			http.setRequestProperty("Content-Language", "en-US");
			http.setRequestProperty("Content-Type", "text/xml");
			StringBuffer buffer = new StringBuffer();
			buffer.append("<TranslateArrayRequest>");
			// The app id comes from Settings; the input is escaped so its markup characters cannot
			// break the request XML.
			buffer.append("<AppId>" + Settings.translatorAppId + "</AppId>");
			buffer.append("<From>" + languageCodes[sourceIndex] + "</From>");
			buffer.append("<Texts><string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">" + escapeXml(inputText) + "</string></Texts>");
			buffer.append("<To>" + languageCodes[targetIndex] + "</To>");
			buffer.append("</TranslateArrayRequest>");
			// Content-Length counts UTF-8 bytes, not characters, so each non-ASCII character adds
			// more than one to it.
			byte[] requestData = buffer.toString().getBytes("UTF-8");
			http.setRequestProperty("Content-Length", Integer.toString(requestData.length));

			// send request
			os = http.openOutputStream();
			os.write(requestData);
			if (os != null) 
				os.close();
			
			// receive response
			dis = http.openDataInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int c;
			byte[] b = new byte[1024];
			// Reads the reply in 1 KB chunks until the end of the stream, so a reply of any length
			// is kept whole.
			while ((c = dis.read(b)) != -1) {
				baos.write(b, 0, c);
			}
			byte[] responseData = baos.toByteArray();
			baos.close();
			dis.close();
			http.close();
			
			// read response
			String response = new String(responseData, "UTF-8");
			// Adding 16 skips the opening tag itself; when either tag is missing, indexOf returns
			// -1 and substring throws, which ends in the failure branch.
			int left = response.indexOf("<TranslatedText>") + 16;
	        int right = response.indexOf("</TranslatedText>");
	        // The reply escapes markup in the text; &amp; goes last, so "&amp;lt;" gives "&lt;".
	        setResult(StringUtils.replace(StringUtils.replace(StringUtils.replace(StringUtils.replace(StringUtils.replace(
	        		response.substring(left, right), "&lt;", "<"), "&gt;", ">"), "&quot;", "\""), "&apos;", "'"), "&amp;", "&"));
	        showMessage(Main.strings.getString(104));
    	} catch (Exception e) {
    		setResult("");
    		showMessage(Main.strings.getString(105));
    		// what the failure left open is closed; errors from closing are ignored
    		FileUtil.close(dis);
    		FileUtil.close(os);
    		FileUtil.close(http);
    	}
    	// Cleared after both success and failure, so the left softkey can start another request.
    	translating = false;
    }

    // escapes XML markup characters in user text placed into the request body
    private static String escapeXml(String text) {
    	// Replaces only ampersand, less-than and greater-than, one character at a time, so an
    	// entity it writes is never escaped again; "a<b&c" becomes "a&lt;b&amp;c".
    	if (text == null)
    		return null;
    	StringBuffer sb = new StringBuffer();
    	for (int i = 0; i < text.length(); ++i) {
    		char ch = text.charAt(i);
    		switch (ch) {
    			case '&':
    				sb.append("&amp;");
    				break;
    			case '<':
    				sb.append("&lt;");
    				break;
    			case '>':
    				sb.append("&gt;");
    				break;
    			default:
    				sb.append(ch);
    		}
    	}
    	return sb.toString();
    }

    /**
     * Resets paging so a new result is shown from its top, and wraps the text to the box's inner
     * width, which starts 5 pixels in and ends 5 pixels before the right edge.
     */
    private void setResult(String text) {
    	lineOffset = 0;
    	resultText = text;
        // Assigned whole, so drawContent, which reads one reference per paint, never sees a
        // half-built list.
        resultLines = Util.wrapText(font, resultText, canvasWidth - 10);
    }
}
