import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Application settings, kept in record 1 of the "settings" record store.
 */
public class Settings {

	/** Folder the file browser opens; "/" is the list of roots */
	public static String lastPath = "/";
	/** Space-separated lower-case extensions that open the search form */
	public static String archiveExtensions = ".jar .zip";
	public static boolean showAllFiles = false;
	public static boolean showHidden = false;
	/** Last search and replace texts */
	public static String lastSearch = "";
	public static String lastReplace = "";
	/** Last code-search text */
	public static String lastCodeSearch = "";
	/** Opcode shown in the opcode list, 0..255 */
	public static int opcodeIndex = 0;
	/** Initial text of the numeric byte-jump field: digits only */
	public static String lastByteJump = "2";
	/** Which headers of an .i file are imported */
	public static boolean importMethodPath = false;
	public static boolean importAccessFlags = false;
	public static boolean importLimits = false;
	public static boolean importExceptions = false;
	/** Syntax highlighting */
	public static boolean syntaxHighlighting = false;
	/** Byte offsets in the gutter */
	public static boolean showByteOffsets = false;
	public static boolean useBackground = false;
	public static int backgroundAlpha = 0x32;
	public static int backgroundColor = 0x127FD0;
	public static boolean touchPanel = false;
	public static int touchPanelHeight = 160;
	/** Translator languages: 0 = auto-detect; the target is 1..60 (35 = "en") */
	public static int sourceLanguage = 0;
	public static int targetLanguage = 35;
	/** Translator AppId */
	public static String translatorAppId = "";
	/** Last translator input */
	public static String lastInput = "";
	/** Text of the notepad page */
	public static String templateText = "";
	/** Last goto text; not saved */
	public static String lastGotoIndex = "";

	/**
	 * Reads the saved settings. If reading stops part-way, the rest keep their values.
	 */
	public static void load() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("settings", true);
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				lastPath = in.readUTF();
				archiveExtensions = in.readUTF();
				showAllFiles = in.readBoolean();
				showHidden = in.readBoolean();
				lastSearch = in.readUTF();
				lastReplace = in.readUTF();
				lastCodeSearch = in.readUTF();
				opcodeIndex = in.readInt();
				lastByteJump = in.readUTF();
				importMethodPath = in.readBoolean();
				importAccessFlags = in.readBoolean();
				importLimits = in.readBoolean();
				importExceptions = in.readBoolean();
				syntaxHighlighting = in.readBoolean();
				showByteOffsets = in.readBoolean();
				useBackground = in.readBoolean();
				backgroundAlpha = in.readInt();
				backgroundColor = in.readInt();
				touchPanel = in.readBoolean();
				touchPanelHeight = in.readInt();
				sourceLanguage = in.readInt();
				targetLanguage = in.readInt();
				translatorAppId = in.readUTF();
				lastInput = in.readUTF();
				// The notepad text may pass writeUTF's 65535-byte limit.
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				templateText = StringUtils.fromBytes(b);
			}
		} catch (Exception e) {
		}
		close(rs);
	}

	/**
	 * Writes the settings to record 1, in the order load reads them.
	 */
	public static void save() {
		RecordStore rs = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(lastPath);
			out.writeUTF(archiveExtensions);
			out.writeBoolean(showAllFiles);
			out.writeBoolean(showHidden);
			out.writeUTF(lastSearch);
			out.writeUTF(lastReplace);
			out.writeUTF(lastCodeSearch);
			out.writeInt(opcodeIndex);
			out.writeUTF(lastByteJump);
			out.writeBoolean(importMethodPath);
			out.writeBoolean(importAccessFlags);
			out.writeBoolean(importLimits);
			out.writeBoolean(importExceptions);
			out.writeBoolean(syntaxHighlighting);
			out.writeBoolean(showByteOffsets);
			out.writeBoolean(useBackground);
			out.writeInt(backgroundAlpha);
			out.writeInt(backgroundColor);
			out.writeBoolean(touchPanel);
			out.writeInt(touchPanelHeight);
			out.writeInt(sourceLanguage);
			out.writeInt(targetLanguage);
			out.writeUTF(translatorAppId);
			out.writeUTF(lastInput);
			byte[] b = StringUtils.toBytes(templateText);
			out.writeInt(b.length);
			out.write(b);
			byte[] data = bytes.toByteArray();
			rs = RecordStore.openRecordStore("settings", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
		}
		close(rs);
	}

	/** Closes the store, if it was opened */
	private static void close(RecordStore rs) {
		try {
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
